/*
 * Keeps timestamped copies of the application's configuration files in a backup directory and can
 * restore them. checkBackup reads the newest backup's time from its folder name and calls
 * createBackup when a day has passed. createBackup copies into a ".tmp" folder, checks the
 * database copy with SQLite, renames the folder and prunes to the newest five. listBackups counts
 * only folders named exactly like the timestamp pattern, so partial ".tmp" folders are never taken
 * as backups. restoreBackup validates a backup in a staging folder, moves the live files aside,
 * moves staged files in, and undoes those moves on any exception.
 */
package org.cyrafen.backup;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.cyrafen.app.AppInfo;
import org.cyrafen.controller.PhotoDatabase;
import org.cyrafen.util.Log;

/**
 * 备份管理器
 * <p>
 * 按间隔自动备份配置目录中的文件，保留最近 5 个版本。
 * 备份目录：由 AppInfo 提供，未配置时为相对路径 backup/
 */
public final class BackupManager {

    /**
     * 保留最近备份个数
     */
    private static final int MAX_BACKUPS = 5;

    /**
     * 自动备份最小间隔（天）
     */
    private static final long MIN_INTERVAL_DAYS = 1;

    /**
     * Fixed width and zero-padded, so every name it produces matches the regex in listBackups, and
     * sorting names as strings gives chronological order because the year digits come first.
     */
    private static final DateTimeFormatter BACKUP_NAME_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * 需要备份的文件列表（相对于配置目录）
     */
    private static final String[] BACKUP_FILES = {
        "cyrafen.db",
        "cyrafen.db-wal",
        "cyrafen.properties",
        "app.properties",
        "license.dat",
        ".was-activated",
        ".mid",
        ".device-id",
        "notices-dismissed.txt"
    };

    /**
     * Every entry of BACKUP_FILES is resolved against this directory, and restore creates its
     * temporary folders inside it.
     */
    private final Path configDir;
    /**
     * Either the directory AppInfo supplies or "backup" resolved against the process working
     * directory.
     */
    private final Path backupDir;

    /**
     * 构造备份管理器
     *
     * @param configDir 配置目录（存放数据库的位置）
     */
    public BackupManager(Path configDir) {
        this.configDir = configDir;
        Path configured = org.cyrafen.app.AppInfo.getBackupDir();
        this.backupDir = configured != null ? configured : Path.of("backup");

        try {
            Files.createDirectories(backupDir);
        } catch (IOException e) {
            // Failure is only logged and construction still succeeds; listBackups later returns an
            // empty list for a missing directory.
            Log.error(() -> "[PV-BACKUP] 创建备份目录失败：" + e.getMessage(), e);
        }
    }

    /**
     * 检查并在需要时执行备份
     * <p>
     * 判断逻辑：距上次备份已满 1 天，或从未备份过。
     */
    public void checkBackup() {
        // Every exception is caught and logged, so callers never see a failure from this check.
        try {
            List<Path> backups = listBackups();
            if (backups.isEmpty()) {
                /* 尚无备份，立即备份 */
                createBackup();
                return;
            }

            // listBackups sorts oldest first, so the last entry is the newest backup.
            Path lastBackup = backups.getLast();
            long lastTime = parseBackupTime(lastBackup);
            long now = System.currentTimeMillis();
            // Integer division truncates. After 23 hours this is 0 and no backup is made; after 25
            // hours it is 1. If now is earlier than lastTime the result is zero or negative, so
            // the test below skips the backup.
            long elapsedDays = (now - lastTime) / (24 * 60 * 60 * 1000L);

            /* 当前时间早于最新备份时间，或间隔超过 3650 天时，疑似系统时钟异常，仅记录警告 */
            if (now < lastTime || elapsedDays > 3650L) {
                // Only a log entry; the interval test below still decides. When parseBackupTime
                // returned 0, elapsed days are in the tens of thousands, so this warning fires and
                // a backup is still created.
                Log.warn(() -> "[PV-BACKUP] 备份节律判定异常：最新备份=" + lastBackup
                        + "（其时间戳=" + lastTime + "），当前时间=" + now
                        + "，疑似系统时钟被回拨/前拨；本次按未满间隔处理");
            }

            if (elapsedDays >= MIN_INTERVAL_DAYS) {
                createBackup();
            }
        } catch (Exception e) {
            Log.error(() -> "[PV-BACKUP] 检查备份失败：" + e.getMessage(), e);
        }
    }

    /**
     * 创建备份
     * <p>
     * 在备份目录下创建以时间戳（yyyyMMdd-HHmmss）命名的子目录，复制列表中存在的配置文件。
     *
     * @return 是否成功创建备份
     */
    public boolean createBackup() {
        try {
            // Names have one-second resolution, so two backups in the same second collide; the
            // block below handles that.
            String name = LocalDateTime.now().format(BACKUP_NAME_FORMAT);
            Path target = backupDir.resolve(name);

            /* 同名备份目录已存在时，等到下一秒再重新取名 */
            if (Files.exists(target)) {
                try {
                    // Waits until just past the next second boundary. At a clock reading ending in
                    // 250 ms it sleeps 1005 − 250 = 755 ms and wakes 5 ms into the next second, so
                    // the new name differs.
                    Thread.sleep(1005L - (System.currentTimeMillis() % 1000L));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and gives up before anything is
                    // written.
                    Thread.currentThread().interrupt();
                    return false;
                }
                name = LocalDateTime.now().format(BACKUP_NAME_FORMAT);
                target = backupDir.resolve(name);
                /* 再次命中则放弃本次备份 */
                if (Files.exists(target)) {
                    final String conflicted = name;
                    Log.error(() -> "[PV-BACKUP] 备份目录名连续两次相同（时钟异常？），本次放弃：" + conflicted);
                    return false;
                }
            }
            // Effectively-final copy for the log lambdas, since name may have been reassigned
            // above.
            final String backupName = name;
            /* 先写入 .tmp 临时目录，校验通过后再重命名为正式目录；
               listBackups 只识别纯时间戳目录名，.tmp 残留不会被当作备份 */
            Path tempTarget = backupDir.resolve(name + ".tmp");
            // A leftover folder with the same name from an interrupted run is cleared so its files
            // don't mix into this copy.
            if (Files.exists(tempTarget)) {
                deleteDirectory(tempTarget);
            }

            Files.createDirectories(tempTarget);

            int copied = 0;
            boolean hasDb = false;
            for (String fileName : BACKUP_FILES) {
                Path source = configDir.resolve(fileName);
                if (Files.exists(source)) {
                    Files.copy(source, tempTarget.resolve(fileName),
                            StandardCopyOption.REPLACE_EXISTING);
                    copied++;
                    if ("cyrafen.db".equals(fileName)) {
                        hasDb = true;
                    }
                }
            }

            // The empty folder is removed so it doesn't linger as a ".tmp" folder or become an
            // empty backup.
            if (copied == 0) {
                deleteDirectory(tempTarget);
                Log.info(() -> "[PV-BACKUP] 配置目录无文件可备份，跳过");
                return false;
            }

            /* 含数据库时做完整性校验，失败则丢弃临时目录 */
            if (hasDb && !verifyIntegrity(tempTarget.resolve("cyrafen.db"))) {
                deleteDirectory(tempTarget);
                Log.error(() -> "[PV-BACKUP] 备份校验失败，已丢弃：" + backupName);
                return false;
            }

            /* 重命名为正式备份目录 */
            Files.move(tempTarget, target);
            final int copiedCount = copied;
            Log.info(() -> "[PV-BACKUP] 备份成功（已校验）：" + backupName + "（" + copiedCount + " 个文件）");

            /* 清理旧备份 */
            pruneOldBackups();
            return true;
        } catch (IOException e) {
            Log.error(() -> "[PV-BACKUP] 备份失败：" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 备份数据库完整性校验
     *
     * <p>用 {@code PRAGMA integrity_check} 确认备份库的索引/数据页完整，只做读操作。</p>
     *
     * @param backupDbFile 备份中的 cyrafen.db
     * @return true=库结构正常，false=坏档
     */
    private boolean verifyIntegrity(Path backupDbFile) {
        if (!Files.exists(backupDbFile)) {
            // A missing file counts as failure: createBackup discards the copy and restore aborts.
            return false;
        }
        /* 用 JDBC 直接打开备份库；异常时记录日志并视为不完整 */
        String url = "jdbc:sqlite:" + backupDbFile.toAbsolutePath();
        try (java.sql.Connection conn = java.sql.DriverManager.getConnection(url);
             java.sql.Statement stmt = conn.createStatement();
             java.sql.ResultSet rs = stmt.executeQuery("PRAGMA integrity_check")) {
            // SQLite's integrity_check returns a single row "ok" for a sound file and otherwise
            // rows describing problems. Only the first row is read, so anything other than "ok"
            // there, or no row at all, means failure.
            return rs.next() && "ok".equals(rs.getString(1));
        } catch (java.sql.SQLException e) {
            Log.error(() -> "[PV-BACKUP] 校验异常：" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 列出所有备份
     *
     * @return 按时间排序的备份目录列表（旧的在前）
     */
    public List<Path> listBackups() {
        List<Path> backups = new ArrayList<>();
        if (!Files.exists(backupDir)) {
            // An empty list here is what checkBackup treats as never having backed up.
            return backups;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupDir,
                p -> Files.isDirectory(p))) {
            for (Path dir : stream) {
                String dirName = dir.getFileName().toString();
                /* 命名为 yyyyMMdd-HHmmss 格式 */
                if (dirName.matches("\\d{8}-\\d{6}")) {
                    backups.add(dir);
                }
            }
        } catch (IOException e) {
            Log.error(() -> "[PV-BACKUP] 列出备份失败：" + e.getMessage(), e);
        }

        // Because of the fixed-width names, string order equals time order.
        backups.sort(Comparator.comparing(p -> p.getFileName().toString()));
        return backups;
    }

    /**
     * 从备份恢复（三阶段 + 可回滚）
     *
     * <p>阶段 1：备份校验——完整性 + schema_version 版本兼容
     * <p>阶段 2：将待替换的原文件移入临时目录（保留原件以备回滚）
     * <p>阶段 3：将暂存文件移入配置目录，成功后清理暂存；
     *             中途失败时删除已移入的文件，并从原件目录移回原文件。</p>
     *
     * @param source 备份目录
     * @return 恢复结果
     */
    public RestoreResult restoreBackup(Path source) {
        if (source == null || !Files.isDirectory(source)) {
            Log.warn(() -> "[PV-BACKUP] 备份目录不存在");
            // Fails before anything is created, so it reports a complete rollback and no retained
            // directory.
            return RestoreResult.ofFailure(true, null, "备份目录不存在");
        }

        Path stagingDir = null;
        Path originalsDir = null;
        // These lists record exactly which files have moved, so the catch block undoes only those.
        List<String> backedUpNames = new ArrayList<>();
        List<String> movedInNames = new ArrayList<>();

        try {
            /* ===== 阶段 1：备份校验 =====
             * 校验失败时原文件保持不动 */
            Path backupDbFile = source.resolve("cyrafen.db");
            // Checked on the source before any copy, so a missing or empty database aborts without
            // writing anything.
            if (!Files.isRegularFile(backupDbFile) || Files.size(backupDbFile) == 0) {
                throw new IOException("备份缺少有效数据库");
            }

            /* 将备份文件复制到配置目录下的暂存目录 */
            stagingDir = Files.createTempDirectory(configDir, "restore-stage-");
            for (String name : BACKUP_FILES) {
                Path srcFile = source.resolve(name);
                if (Files.isRegularFile(srcFile)) {
                    // No REPLACE_EXISTING is needed because the staging folder was just created
                    // and is empty.
                    Files.copy(srcFile, stagingDir.resolve(name));
                }
            }

            /* 完整性校验：打开暂存库核对 */
            Path stagedDb = stagingDir.resolve("cyrafen.db");
            // The staged copy is verified rather than the source, so the checked bytes are the
            // ones later moved into place.
            if (!verifyIntegrity(stagedDb)) {
                throw new IOException("备份数据库完整性校验失败");
            }

            /* 版本兼容校验：要求 photos.path 列存在，读最高 schema 版本，
             * 版本缺失或高于当前程序支持的版本时拒绝恢复 */
            try (java.sql.Connection conn = java.sql.DriverManager
                         .getConnection("jdbc:sqlite:" + stagedDb.toAbsolutePath());
                 java.sql.Statement st = conn.createStatement()) {
                // Returns no rows, but throws SQLException if the photos table or its path column
                // is absent. The outer catch turns that into a failure before any live file has
                // moved.
                st.executeQuery("SELECT path FROM photos LIMIT 0").close();
                int backupVer;
                try (java.sql.ResultSet rs = st.executeQuery(
                             "SELECT MAX(version) FROM schema_version")) {
                    // MAX over an empty table yields one NULL row, which getInt reads as 0, so an
                    // empty schema_version is rejected below.
                    backupVer = rs.next() ? rs.getInt(1) : 0;
                }
                if (backupVer < 1) {
                    throw new IOException("备份数据库缺少有效版本信息（schema_version 为空）");
                }
                int backupVerFinal = backupVer;
                int currentVer = PhotoDatabase.Schema.currentVersion();
                // Older schema versions are accepted; only a version newer than the program's is
                // refused.
                if (backupVerFinal > currentVer) {
                    Log.error(() -> "[PV-BACKUP] 拒绝恢复：备份库版本 v" + backupVerFinal
                            + " 高于本程序支持的 v" + currentVer
                            + "，强行恢复会按旧结构读写新库导致数据损坏");
                    throw new IOException("备份数据库版本 v" + backupVerFinal
                            + " 高于本程序支持的 v" + currentVer
                            + "，请先升级到更高版本的 Cyrafen 再恢复");
                }
            }

            /* ===== 阶段 2：暂存原文件 =====
             * 数据库文件总是纳入替换；其余文件仅在备份中存在时替换 */
            originalsDir = Files.createTempDirectory(configDir, "restore-original-");
            List<String> toReplace = new ArrayList<>();
            // Each name in AppInfo.DB_FILES is moved aside even when the backup lacks it, so no
            // live file of that group stays beside the restored database.
            toReplace.addAll(AppInfo.DB_FILES);
            for (String name : BACKUP_FILES) {
                // Skips names already taken from AppInfo.DB_FILES so none appears twice in
                // toReplace.
                if (AppInfo.isDatabaseFile(name)) {
                    continue;  /* 已在 toReplace */
                }
                if (Files.isRegularFile(stagingDir.resolve(name))) {
                    toReplace.add(name);
                }
            }

            for (String name : toReplace) {
                Path orig = configDir.resolve(name);
                if (Files.exists(orig)) {
                    // Each name is recorded right after its move, so a failure midway leaves
                    // backedUpNames matching exactly what sits in originalsDir.
                    Files.move(orig, originalsDir.resolve(name));
                    backedUpNames.add(name);
                }
            }

            /* ===== 阶段 3：提交 =====
             * 逐个将暂存文件移入配置目录 */
            for (String name : toReplace) {
                Path staged = stagingDir.resolve(name);
                if (Files.exists(staged)) {
                    // The destination is free because phase 2 moved any original away, so no
                    // replace option is needed.
                    Files.move(staged, configDir.resolve(name));
                    movedInNames.add(name);
                }
            }

            final Path originalsFinal = originalsDir;
            Log.info(() -> "[PV-BACKUP] 恢复成功，原文件保留于：" + originalsFinal);
            // The originals folder is deliberately kept and handed back through RestoreResult.
            deleteDirectory(stagingDir);  /* 清理暂存，保留原件目录供用户找回 */
            return RestoreResult.ofSuccess(originalsDir);
        } catch (Exception e) {
            /* ===== 回滚：先删除已移入配置目录的文件，再从 originalsDir 移回原件 ===== */
            boolean rollbackClean = true;
            // Restored files are deleted first so their names are free before the originals move
            // back.
            for (String name : movedInNames) {
                try {
                    Files.deleteIfExists(configDir.resolve(name));
                } catch (IOException ce) {
                    e.addSuppressed(ce);
                    rollbackClean = false;
                }
            }
            // When the failure came before phase 2, originalsDir is null but backedUpNames is
            // empty, so it is never dereferenced.
            for (String name : backedUpNames) {
                try {
                    Files.move(originalsDir.resolve(name),
                               configDir.resolve(name),
                               StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ce) {
                    // Each failure is attached to the original exception and marks the rollback
                    // incomplete, but the loop goes on with the remaining files.
                    e.addSuppressed(ce);
                    rollbackClean = false;
                }
            }
            if (stagingDir != null) {
                deleteDirectory(stagingDir);
            }
            final boolean finalRollbackClean = rollbackClean;
            final Path originalsFinal = originalsDir;
            Log.error(() -> "[PV-BACKUP] 恢复失败（回退" + (finalRollbackClean ? "完成" : "不完整")
                    + "），原件目录=" + originalsFinal + "：" + e.getMessage(), e);
            // When rollbackComplete is false, the caller can still find untouched originals in the
            // returned directory.
            return RestoreResult.ofFailure(rollbackClean, originalsDir, e.getMessage());
        }
    }

    /**
     * 恢复操作结果
     *
     * @param success          是否成功
     * @param rollbackComplete 是否完整回滚（true 配置已回到恢复前状态；false 出现残留）
     * @param retainedDir      原文件保留目录
     * @param error            错误消息（失败时有效）
     */
    public record RestoreResult(
            boolean success,
            boolean rollbackComplete,
            Path retainedDir,
            String error) {

        /** 构造成功结果 */
        public static RestoreResult ofSuccess(Path dir) {
            // A success always reports rollbackComplete as true, since there was nothing to undo.
            return new RestoreResult(true, true, dir, null);
        }

        /** 构造失败结果 */
        public static RestoreResult ofFailure(boolean rollbackComplete, Path dir, String msg) {
            return new RestoreResult(false, rollbackComplete, dir, msg);
        }
    }

    /**
     * 清理旧备份，保留最新 MAX_BACKUPS 个
     */
    private void pruneOldBackups() {
        /* 清理中断的备份留下的 *.tmp 目录，它们不会被 listBackups 识别 */
        cleanupStaleTempDirs();

        List<Path> backups = listBackups();
        // With seven backups, toRemove is 2 and indexes 0 and 1, the two oldest, are deleted; with
        // five or fewer it returns here.
        if (backups.size() <= MAX_BACKUPS) {
            return;
        }

        /* 删除最旧的备份 */
        int toRemove = backups.size() - MAX_BACKUPS;
        for (int i = 0; i < toRemove; i++) {
            Path old = backups.get(i);
            deleteDirectory(old);
            Log.info(() -> "[PV-BACKUP] 清理旧备份：" + old.getFileName());
        }
    }

    /** 清理备份目录下残留的临时目录（*.tmp） */
    private void cleanupStaleTempDirs() {
        if (!Files.exists(backupDir)) {
            return;
        }
        // The glob matches only names ending ".tmp", so timestamp backups are never touched here.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupDir, "*.tmp")) {
            for (Path dir : stream) {
                if (Files.isDirectory(dir)) {
                    deleteDirectory(dir);
                    Log.info(() -> "[PV-BACKUP] 清理残留临时目录：" + dir.getFileName());
                }
            }
        } catch (IOException e) {
            Log.error(() -> "[PV-BACKUP] 清理临时目录失败：" + e.getMessage(), e);
        }
    }

    /**
     * 删除目录及其直接包含的文件（不递归），忽略错误
     */
    private void deleteDirectory(Path dir) {
        // Errors are swallowed, so callers get no signal whether the folder is gone. Entries that
        // are themselves non-empty folders are not removed, and the final delete then leaves the
        // folder in place.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                Files.deleteIfExists(entry);
            }
        } catch (IOException ignored) {
            /* 忽略 */
        }
        try {
            Files.deleteIfExists(dir);
        } catch (IOException ignored) {
            /* 忽略 */
        }
    }

    /**
     * 从备份目录名解析时间戳，解析失败返回 0
     */
    private long parseBackupTime(Path backupSubdir) {
        try {
            String name = backupSubdir.getFileName().toString();
            LocalDateTime time = LocalDateTime.parse(name, BACKUP_NAME_FORMAT);
            // Uses the system default zone, the same one LocalDateTime.now() used when the name
            // was made, so the round trip matches.
            return time.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception e) {
            // A name can pass listBackups' digit regex yet not be a valid date, for example month
            // 13. It then yields 0, which checkBackup sees as a very old backup.
            return 0;
        }
    }
}
