/*
 * Writes timestamped lines to the console and to size-rotated files, both gated by one master
 * switch that starts off. Configuration loads lazily on the first log call or status query. The
 * console switch comes from app.properties, using the external config folder first and then the
 * bundled resource. The master switch comes from log.enabled in cyrafen.properties, and file
 * output mirrors it. Opening, rotation, pruning and closing of files all run under one lock, and
 * the writer opens only when a line is written. One write failure stops file output until
 * reloadConfig or a change of the switch clears it.
 */
package org.cyrafen.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * 日志：默认在 exe 同目录 {@code logs/} 下写文件，同时可输出到控制台（System.out/System.err）；
 * 默认关闭，可在 config/cyrafen.properties 开启 {@code log.enabled=true}。
 * <p>
 * {@link #initialize()} 只读静态配置（app.properties 的 {@code log.console} 与 cyrafen.properties 的 {@code log.enabled}），
 * 运行期可经 {@link #setEnabled(boolean)} 切换。
 * <p>
 * <b>日志输出范围：</b>启用后同时输出到控制台与运行期文件。
 */
public final class Log {

    /** 日志文件名时间戳格式（行内使用另一格式，含毫秒）。 */
    private static final DateTimeFormatter FILE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** 单个日志文件超过此大小即轮转（5 MB）。 */
    private static final long MAX_LOG_BYTES = 5L * 1024 * 1024;

    /** 最多保留的历史日志文件（.log）个数：删除较旧的、留最新；.log.old 每次清理时删除。可用 -Dpicaviva.log.keep 覆盖，默认 10，最少 1。 */
    private static final int maxKeptLogs = Math.max(1, Integer.getInteger("cyrafen.log.keep", 10));

    /** 日志行内时间戳格式（带毫秒）。 */
    private static final DateTimeFormatter LINE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    // ---- 开关与状态 ----

    /** 是否记录日志（默认关闭；初始化时按 cyrafen.properties 的 log.enabled 设置）。 */
    private static volatile boolean enabled = false;

    /** 控制台输出开关（app.properties 的 log.console 可调；默认开）。 */
    private static volatile boolean consoleEnabled = true;

    /**
     * 文件输出开关：{@link #initialize()} 后与 {@link #enabled} 一致——{@code log.enabled=false} 时不创建/不写日志文件。
     */
    private static volatile boolean fileEnabled = true;

    /** 日志文件目录：exe 同目录 logs/，无安装目录时为相对 logs/。 */
    private static volatile Path logDir = defaultLogDir();

    /** 是否已完成首次配置加载（延迟初始化）。 */
    private static volatile boolean configLoaded = false;

    /** 日志文件创建/写入失败（如目录无写权限 / 磁盘满）过一次即置位，此后不再写文件，避免逐行重复报错。 */
    private static volatile boolean fileWriteFailed = false;

    /** 当前日志文件写入器。 */
    private static BufferedWriter writer;

    /** 当前日志文件路径。 */
    private static Path currentFile;

    /** 串行化全部临界区：IO、轮转、清理、句柄关闭。 */
    private static final Object lock = new Object();

    // ---- 日志级别前缀 ----

    private static final String INFO_PREFIX  = "[INFO] ";
    private static final String WARN_PREFIX  = "[WARN] ";
    private static final String ERROR_PREFIX = "[ERROR] ";

    /** 默认日志目录：exe 同目录 logs/；无安装目录则回退相对 logs/ */
    private static Path defaultLogDir() {
        // Evaluated once, by logDir's initializer. With no base directory, logs go to "logs"
        // relative to the process working directory.
        Path base = org.cyrafen.app.AppInfo.getBaseDir();
        return base != null ? base.resolve("logs") : Path.of("logs");
    }

    private Log() {}

    // =========================================================================
    //  配置加载
    // =========================================================================

    /**
     * 读 app.properties 控制台开关：优先 exe 同目录 config/app.properties，回退 classpath。
     * 参数：无。
     * 返回：Properties；失败返回空 Properties（不抛异常，保证日志初始化不因配置问题中断）。
     */
    private static Properties loadConfig() {
        // 1) 运行期外置配置（config/app.properties）
        try {
            Path base = org.cyrafen.app.AppInfo.getBaseDir();
            if (base != null) {
                Path ext = base.resolve("config").resolve("app.properties");
                // An existing external file wins outright, and its keys are not merged with the
                // bundled defaults.
                if (Files.exists(ext)) {
                    // An IOException here is caught below, and loading falls back to the bundled
                    // resource.
                    return parseProperties(ext);
                }
            }
        } catch (Exception ignored) {
            // base dir 解析或读取异常，走回退
        }

        // 2) 回退 classpath（/app.properties）
        return loadBundledProperties();
    }

    /**
     * 解析外置 .properties 文件。
     * 参数：file — 文件路径。
     * 返回：Properties；IO 异常向上抛出。
     */
    private static Properties parseProperties(Path file) throws IOException {
        Properties properties = new Properties();
        // Splits on any line break, skips blank lines and lines starting with # or !, and splits
        // at the first '='. For example, "a=b=c" gives key a and value "b=c". Lines without '='
        // are dropped, and escapes and continuation lines are not interpreted.
        for (String line : Files.readString(file, StandardCharsets.UTF_8).split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                continue;
            }
            int separator = trimmed.indexOf('=');
            if (separator >= 0) {
                String key = trimmed.substring(0, separator).trim();
                String value = trimmed.substring(separator + 1).trim();
                // A later duplicate key overwrites an earlier one, and an empty key such as "=x"
                // is skipped.
                if (!key.isEmpty()) properties.setProperty(key, value);
            }
        }
        return properties;
    }

    /**
     * 从 classpath 加载内置 /app.properties。
     * 参数：无。
     * 返回：Properties；资源缺失或 IO 异常返回空 Properties。
     */
    private static Properties loadBundledProperties() {
        Properties properties = new Properties();
        try (InputStream input = Log.class.getResourceAsStream("/app.properties")) {
            if (input == null) {
                return properties;
            }
            // Uses the same line rules as parseProperties.
            for (String line : new String(input.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                    continue;
                }
                int separator = trimmed.indexOf('=');
                if (separator >= 0) {
                    String key = trimmed.substring(0, separator).trim();
                    String value = trimmed.substring(separator + 1).trim();
                    if (!key.isEmpty()) properties.setProperty(key, value);
                }
            }
        } catch (IOException ignored) {
            // classpath 资源读取失败不应中断启动，返回已读到的配置。
        }
        return properties;
    }

    /**
     * 仅读取 config/cyrafen.properties 中的 {@code log.enabled}，不读其他设置。
     * 返回：设置值；文件不存在、无此键或读取失败时返回 null。
     */
    private static Boolean readLogEnabledSetting() {
        try {
            Path base = org.cyrafen.app.AppInfo.getBaseDir();
            if (base == null) {
                return null;
            }
            Path file = base.resolve("config").resolve("cyrafen.properties");
            if (!Files.isRegularFile(file)) {
                return null;
            }
            for (String line : Files.readString(file, StandardCharsets.UTF_8).split("\\R")) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                    continue;
                }
                int separator = trimmed.indexOf('=');
                // Returns on the first log.enabled line, so later duplicates are ignored.
                // Boolean.parseBoolean treats anything except a case-insensitive "true" as false,
                // so "yes" disables logging.
                if (separator >= 0 && trimmed.substring(0, separator).trim().equals("log.enabled")) {
                    return Boolean.parseBoolean(trimmed.substring(separator + 1).trim());
                }
            }
        } catch (Exception ignored) {
            // 目录/配置尚未就绪，走默认关闭。
        }
        // Null lets the caller tell an unset value from an explicit false; initialize treats both
        // as off.
        return null;
    }

    // =========================================================================
    //  初始化 / 重载
    // =========================================================================

    /**
     * 从静态配置初始化（幂等）：先读 app.properties 的 console 开关，再按 cyrafen.properties
     * 的 <b>log.enabled</b> 设置录日志状态（缺省为关闭），文件输出与之一致。
     */
    public static void initialize() {
        // Double-checked: the unlocked volatile read skips the lock once loading is done, and the
        // check inside the lock stops two concurrent first callers from loading twice.
        if (configLoaded) return;
        synchronized (lock) {
            if (configLoaded) return;
            try {
                Properties properties = loadConfig();
                // Only a trimmed, case-insensitive "false" turns the console off; a missing key or
                // any other value keeps it on.
                consoleEnabled = !"false".equalsIgnoreCase(properties.getProperty("log.console", "true").trim());
                Boolean logEnabled = readLogEnabledSetting();
                enabled = (logEnabled != null) && logEnabled;
                // File output always starts equal to the master switch.
                fileEnabled = enabled;
            } catch (Exception e) {
                // 配置加载不应因异常中断；直接输出到控制台
                System.err.println("[LOG] 读取日志配置失败，按默认值运行：" + e.getMessage());
            }
            // Set even after a failure, so a bad configuration is not retried on every log call;
            // fields keep whatever was assigned before the exception.
            configLoaded = true;
        }
        // Goes through the normal path outside the lock, so it appears only when enabled is true;
        // configLoaded is already set, so log does not re-enter initialize.
        info(() -> "[LOG] 初始化完成：enabled=" + enabled
                + "（待应用用户偏好） console=" + consoleEnabled + " file=" + fileEnabled + " logDir=" + logDir.toAbsolutePath());
    }

    /**
     * 重新读取 app.properties（console 键值），不动日志开关，并允许重试文件写入。
     */
    public static void reloadConfig() {
        synchronized (lock) {
            try {
                Properties p = loadConfig();
                // Only the console switch is reread; enabled and fileEnabled keep their current
                // values.
                consoleEnabled = !"false".equalsIgnoreCase(p.getProperty("log.console", "true").trim());
            } catch (Exception e) {
                System.err.println("[LOG] 重新读取日志配置失败，沿用当前值：" + e.getMessage());
            }
            // 重新读配置后重试文件写入
            fileWriteFailed = false;
        }
        info(() -> "[LOG] 配置已重新读取：console=" + consoleEnabled);
    }

    // =========================================================================
    //  日志输出
    // =========================================================================

    /** 普通信息。 */
    public static void info(java.util.function.Supplier<String> msg) { log(msg, INFO_PREFIX, null); }

    /** 警告。 */
    public static void warn(java.util.function.Supplier<String> msg) { log(msg, WARN_PREFIX, null); }

    /** 仅消息（不带堆栈）。 */
    public static void error(java.util.function.Supplier<String> msg) { log(msg, ERROR_PREFIX, null); }

    /** 消息 + 异常堆栈（堆栈输出到 System.err 并写入日志文件）。 */
    public static void error(java.util.function.Supplier<String> msg, Throwable t) { log(msg, ERROR_PREFIX, t); }

    /**
     * Shared by all levels. The supplier is invoked only after the master switch check, so
     * building the text costs nothing while logging is off.
     */
    private static void log(java.util.function.Supplier<String> msg, String level, Throwable t) {
        // Calls initialize lazily so that the configuration is loaded before any output is
        // decided.
        if (!configLoaded) initialize();       // 懒初始化
        if (!enabled) return;                  // 总控关闭：无任何输出

        String text;
        try {
            text = msg.get();
        } catch (Exception e) {
            // An Exception from the supplier still yields a line, carrying its message in place of
            // the text, so the caller does not see that exception.
            text = "(日志内容构造异常: " + e.getMessage() + ")";
        }

        String stack = null;
        if (t != null) {
            StringWriter sw = new StringWriter();
            // The stack trace is rendered once into a string and reused for both the console and
            // the file.
            t.printStackTrace(new PrintWriter(sw));
            stack = sw.toString();
        }

        // Line layout: timestamp with milliseconds, thread name in brackets, level prefix, then
        // the text.
        String line = LocalDateTime.now().format(LINE_TIME_FORMAT)
                + " [" + Thread.currentThread().getName() + "] " + level + text;

        if (consoleEnabled) {
            // Only lines carrying a throwable go to System.err, together with their stack; WARN
            // and ERROR lines without one go to System.out.
            if (t != null) {
                System.err.println(line);
                if (stack != null) System.err.print(stack);
            } else {
                System.out.println(line);
            }
        }
        // 文件输出跟随总开关（log.enabled）；写入故障后置 fileWriteFailed 即停，避免每行重复尝试
        if (fileEnabled && !fileWriteFailed) {
            // The two flags are read without the lock; writeLine takes it for the actual IO.
            writeLine(line, stack);
        }
    }

    /**
     * 将一行（及可选堆栈）写入当前日志文件，必要时轮转。
     * IO / 运行期异常在内部处理并报出一次，不向调用方传播。
     */
    private static void writeLine(String line, String stack) {
        // The same lock guards rotation, pruning and closeFile, so a line can never be written to
        // a handle that is being closed.
        synchronized (lock) {
            try {
                // The writer is opened lazily: on the first line, after closeFile, or after
                // setEnabled turns logging back on.
                if (writer == null) {
                    Files.createDirectories(logDir);
                    currentFile = createLogFile();
                    writer = Files.newBufferedWriter(currentFile, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    // Pruning runs after the new file exists, so that file counts among those
                    // kept.
                    cleanupOldLogs();          // 打开新文件后清理历史日志
                }

                // 单文件超出阈值：关闭 → 新建文件 → 打开 writer → 清理旧文件
                if (Files.size(currentFile) > MAX_LOG_BYTES) {
                    // The size is checked before writing, and every line is flushed, so the
                    // on-disk size is current. A file may pass the limit by one entry: a file at
                    // 5,242,800 bytes still accepts a 200-byte line and ends at 5,243,000; the
                    // next call sees more than 5,242,880 and rotates.
                    closeFile();
                    currentFile = createLogFile();
                    writer = Files.newBufferedWriter(currentFile, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    cleanupOldLogs();
                }

                writer.write(line);
                writer.newLine();
                if (stack != null) {
                    writer.write(stack);
                }
                // Flushing after every line keeps the file complete up to the last call, at the
                // cost of one disk write per line.
                writer.flush();                // 立即落盘
            } catch (IOException | RuntimeException e) {
                // 目录无写权限 / 磁盘满 / 句柄失败：停止文件输出，控制台仍可用。
                // 注意：此处不可调用 Log.error（会再次进入本方法），直接写控制台
                fileWriteFailed = true;
                // Closing drops the handle. fileWriteFailed then keeps log from calling writeLine
                // until it is reset, so this message prints once per failure.
                closeFile();
                System.err.println("[LOG] 日志文件写入失败（已停止文件输出）：" + e.getMessage());
            }
        }
    }

    /**
     * 创建新日志文件；同名已存在时追加序号。
     * @return 新日志文件路径（创建失败时仍返回候选路径）
     */
    private static Path createLogFile() {
        // The timestamp has one-second resolution. Files created within the same second get
        // numbered suffixes, e.g. cyrafen-T.log, then cyrafen-T-1.log, then cyrafen-T-2.log.
        String timestamp = LocalDateTime.now().format(FILE_TIME_FORMAT);
        // File names follow the pattern cyrafen-yyyyMMdd-HHmmss.log, with an optional -N suffix
        // before .log.
        Path candidate = logDir.resolve("cyrafen-" + timestamp + ".log");
        int suffix = 1;
        while (true) {
            try {
                // createFile fails when the name already exists, which moves the loop on to the
                // next suffix, so two files from the same second never share a name.
                Files.createFile(candidate);
                return candidate;
            } catch (FileAlreadyExistsException ignored) {
                candidate = logDir.resolve("cyrafen-" + timestamp + "-" + (suffix++) + ".log");
            } catch (IOException e) {
                // On any other IOException, the candidate is returned without being created, and
                // the writer's CREATE option attempts creation itself.
                return candidate;
            }
        }
    }

    /**
     * 保留最新的日志文件，最多 {@code maxKeptLogs} 个。
     * <p>cyrafen-*.log.old 直接删除；cyrafen-*.log 按文件名排序删最旧。
     * 由 {@link #writeLine} 在打开新文件和轮转时调用。
     */
    private static void cleanupOldLogs() {
        try (Stream<Path> stream = Files.list(logDir)) {
            List<Path> logs = new ArrayList<>();
            // The listing is taken as a snapshot before any deletion, and only names starting with
            // "cyrafen-" are considered; other files in the folder are left alone.
            for (Path item : (Iterable<Path>) stream.toList()) {
                String name = item.getFileName().toString();
                if (!name.startsWith("cyrafen-")) continue;
                // .log.old 文件直接删除
                if (name.endsWith(".log.old")) {
                    // Every .log.old file is removed on each prune, regardless of the keep limit.
                    Files.deleteIfExists(item);
                    continue;
                }
                if (name.endsWith(".log")) {
                    logs.add(item);
                }
            }
            // 按文件名排序（时间戳升序），删最旧
            logs.sort((Comparator<Path>) Path::compareTo);
            // Name order is timestamp order because the stamp is fixed-width. With the default
            // keep of 10 and 12 .log files, the first 2 names are deleted; with 10 or fewer, the
            // count is zero or negative and nothing is removed.
            int toDeleteCount = logs.size() - maxKeptLogs;
            for (int i = 0; i < toDeleteCount; i++) {
                // An IOException here stops the remaining deletions and is swallowed below.
                Files.deleteIfExists(logs.get(i));
            }
        } catch (IOException ignored) {
            // 目录不存在或权限问题，忽略
        }
    }

    /**
     * 关闭当前日志写入器，确保日志文件正确收尾。
     */
    public static void closeWriter() {
        // After this call, the next logged line opens a new file rather than appending to the old
        // one, because createLogFile always makes a new name.
        synchronized (lock) {
            closeFile();
        }
    }

    /**
     * 关闭文件句柄并清空相关状态（{@link #writer} / {@link #currentFile}）。
     * 调用方已持 {@link #lock}；供 writeLine、setEnabled、closeWriter 复用。
     */
    private static void closeFile() {
        if (writer != null) {
            try {
                writer.close();
            }
            catch (IOException ignored) {
            }
            // Clearing writer and currentFile makes writeLine open a fresh file on its next call.
            writer = null;
        }
        currentFile = null;
    }

    // =========================================================================
    //  状态查询与运行期开关
    // =========================================================================

    /** 总控是否开启（未初始化时先加载配置）。 */
    public static boolean isEnabled() {
        // Status queries also load configuration lazily, so they never report the field defaults
        // before initialize has run.
        if (!configLoaded) initialize();
        return enabled;
    }

    /** 文件输出是否开启（与 {@link #isEnabled()} 同步）。 */
    public static boolean isFileEnabled() {
        if (!configLoaded) initialize();
        return fileEnabled;
    }

    /** 当前日志文件目录。 */
    public static Path getLogDir() {
        if (!configLoaded) initialize();
        return logDir;
    }

    /**
     * 运行期开关日志：开启时恢复文件输出，
     * 关闭时停止总控并关闭文件句柄（不删已有日志）。
     * 参数：enableLog — true 开启、false 关闭。
     * 返回：无。
     */
    public static void setEnabled(boolean enableLog) {
        // Loading first keeps a later lazy initialize from overwriting the value set here.
        initialize(); // 确保总配置已加载
        synchronized (lock) {
            enabled = enableLog;
            // 文件输出始终与总开关一致；关闭时立即释放句柄，开启时由 writeLine 重新打开。
            if (enableLog != fileEnabled) {
                if (!enableLog) {
                    // Turning off releases the handle immediately; turning on opens nothing,
                    // because writeLine opens a file when the next line arrives.
                    closeFile();
                }
                fileEnabled = enableLog;
                // The failure flag is reset only when the switch actually changes value.
                fileWriteFailed = false;   // 切换开关时重试文件写入
            }
            // Runs while holding lock, which is reentrant, so writeLine can take it again. When
            // disabling, enabled is already false, so this line is not written.
            info(() -> "[LOG] 日志设置已更新：enabled=" + enableLog + "（同时输出控制台与文件，日志目录：" + logDir + "）");
        }
    }
}
