/*
 * Persists the first-launch choice between migrating old data and starting fresh, as a small
 * key=value file in the config directory. It also holds an in-memory flag saying whether this
 * launch detected an old layout. choiceFile resolves the path, hasChoiceFile treats a regular file
 * there as a choice already made, readDecision scans it for the decision line, and both record
 * methods funnel into writeChoice. Writes go to a sibling temporary file that is then moved over
 * the target, and read and write failures are logged rather than thrown.
 */
package org.cyrafen.Object;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.cyrafen.app.AppInfo;
import org.cyrafen.util.Log;

/**
 * 首次启动"迁移旧数据 / 全新使用"二选一的持久标记。
 *
 * <p>标记文件为 key=value 文本：{@code decision=migrated|fresh}、可选的 {@code source=旧源路径}、
 * {@code at=时间}。标记存在即视为已作出选择（见 {@link #hasChoiceFile()}）。
 */
public final class StartupChoice {

    private StartupChoice() {
    }

    /** 首次启动选择标记文件名。 */
    private static final String CHOICE_FILE_NAME = ".startup-choice";

    /** 决策取值：迁移旧数据。 */
    public static final String DECISION_MIGRATED = "migrated";
    /** 决策取值：直接全新使用。 */
    public static final String DECISION_FRESH = "fresh";

    /** 标记行时间戳格式。 */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** 本次启动是否检测到旧版本布局（纯内存标记）。 */
    private static volatile boolean migrationDetected = false;

    /** 记录本次启动是否检测到旧版本布局。 */
    public static void setMigrationDetected(boolean detected) {
        // volatile makes a value set on one thread visible to readers on other threads, and the
        // flag is never persisted.
        migrationDetected = detected;
    }

    /** 读本次启动是否检测到旧版本布局。 */
    public static boolean getMigrationDetected() {
        return migrationDetected;
    }

    /**
     * 首次启动选择标记文件路径（config 目录为空 → null）。
     */
    public static Path choiceFile() {
        Path configDir = AppInfo.getConfigDir();
        // A null config directory makes callers treat the choice as absent: hasChoiceFile returns
        // false, readDecision returns null and writeChoice skips writing.
        return configDir != null ? configDir.resolve(CHOICE_FILE_NAME) : null;
    }

    /** 标记是否已存在（= 已作出选择）。 */
    public static boolean hasChoiceFile() {
        Path f = choiceFile();
        // A directory at this path does not count as a made choice.
        return f != null && Files.isRegularFile(f);
    }

    /**
     * 读取已记录的决策（{@link #DECISION_MIGRATED} / {@link #DECISION_FRESH}）；标记不存在/缺 decision 返回 null。
     * 读失败记警告返回 null。
     */
    public static String readDecision() {
        Path f = choiceFile();
        if (f == null || !Files.isRegularFile(f)) {
            return null;
        }
        try {
            // Lines are trimmed and the first one starting with decision= wins, while source= and
            // at= lines are ignored. A bare decision= yields an empty string rather than null.
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.startsWith("decision=")) {
                    return trimmed.substring("decision=".length()).trim();
                }
            }
        } catch (IOException e) {
            Log.warn(() -> "[PV-MIG-FLAG] 读取决策标记失败：" + e.getMessage());
        }
        return null;
    }

    /** 全新启动调用：落决策标记 {@link #DECISION_FRESH}。 */
    public static void recordFreshChoice() {
        writeChoice(DECISION_FRESH, null);
    }

    /**
     * 迁移启动调用：落决策标记 {@link #DECISION_MIGRATED} 并记录旧源路径。
     */
    public static void recordMigratedChoice(Path legacySource) {
        writeChoice(DECISION_MIGRATED, legacySource);
    }

    /**
     * 落决策标记文件（legacySource 为 null 时不写 source 行）。
     */
    private static void writeChoice(String decision, Path legacySource) {
        Path f = choiceFile();
        if (f == null) {
            Log.warn(() -> "[PV-MIG-FLAG] config 目录不可用，决策标记未落盘（下次仍会提示二选一）");
            return;
        }
        StringBuilder content = new StringBuilder();
        content.append("# Cyrafen startup choice (see 软件升级方案 §9.1)\n");
        content.append("decision=").append(decision).append('\n');
        if (legacySource != null) {
            // The source path is made absolute and normalized, so the recorded value does not
            // depend on the working directory.
            content.append("source=").append(legacySource.toAbsolutePath().normalize()).append('\n');
        }
        content.append("at=").append(LocalDateTime.now().format(TIMESTAMP_FORMAT)).append('\n');
        try {
            // 确保父目录存在；先写临时件再原子移动，避免留下半截标记
            Files.createDirectories(f.getParent());
            // The temporary name is fixed, and writeString truncates any existing file of that
            // name before writing.
            Path tmp = f.resolveSibling(CHOICE_FILE_NAME + ".tmp");
            Files.writeString(tmp, content.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING); // 不支持原子移动时退回普通替换
            }
            Log.info(() -> "[PV-MIG-FLAG] 决策标记已写入：" + decision);
        } catch (IOException e) {
            // The exception is logged and not rethrown, so callers cannot tell whether the marker
            // was written, and a .tmp file may remain next to the target.
            Log.error(() -> "[PV-MIG-FLAG] 决策标记写入失败：" + e.getMessage(), e);
        }
    }
}
