/*
 * Entry point for a JavaFX desktop application. main refuses unsupported Windows versions and
 * takes an exclusive lock on a file in the config directory. If another process holds that lock,
 * it probes a local activation port and exits. Otherwise it filters LibRaw logging, claims that
 * port and calls launch. start first checks that the app directory is writable, then builds the
 * undecorated main window from Main.fxml. stop shuts down the runtime services and opens a latch
 * that awaitFxStop waits on. Startup failures before launch try a JavaFX dialog, fall back to
 * Swing, and always end by releasing the lock and exiting with status 1.
 */
package org.cyrafen;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.SwingUtilities;

import org.cyrafen.license.LicenseManager;
import org.cyrafen.runtime.IdleDetector;
import org.cyrafen.runtime.FxBatcher;
import org.cyrafen.runtime.MemoryMonitor;
import org.cyrafen.runtime.WarmupScheduler;
import org.cyrafen.runtime.PerfConfig;
import org.cyrafen.logging.LoggingConfigurator;
import org.cyrafen.Object.StartupChoice;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.controller.MainController;
import org.cyrafen.String.loader.DllExtractor;
import org.cyrafen.String.loader.NativeSelfCheck;
import org.cyrafen.ui.MessageDialog;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.FontOverrides;
import org.cyrafen.ui.TrackNameLocalizer;
import org.cyrafen.ui.MessageSeverity;
import org.cyrafen.ui.ThemeApplier;
import org.cyrafen.util.Log;
import org.cyrafen.util.OsBuild;
import org.cyrafen.util.NativeLibLoader;
import org.cyrafen.util.WinDarkTitle;
import org.cyrafen.util.WinTimer;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.SingleInstance;

public class CyrafenApp extends Application {

    /**
     * Set by acquireLock and cleared by releaseLock; the channel has to stay open for the whole
     * process, because closing a FileChannel also releases any lock taken through it.
     */
    private static FileChannel lockChannel;
    private static FileLock appLock;
    /**
     * Volatile so the double-checked locking in getAppIcon publishes a fully built Image to other
     * threads.
     */
    private static volatile Image appIcon;
    /** stop() 结束时 countDown，供 {@link #awaitFxStop(long)} 等待。 */
    private static final CountDownLatch fxStopLatch = new CountDownLatch(1);

    /**
     * Returns quietly on timeout without saying whether stop() ran; an interrupt ends the wait
     * early and re-sets the thread's interrupt flag.
     */
    public static void awaitFxStop(long millis) {
        try {
            fxStopLatch.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lazily loads the single icon under the class lock. If the resource is missing, the field
     * stays null, so every later call retries the lookup and logs it again. The cached-icon log
     * line appears only on calls after a successful load.
     */
    public static Image getAppIcon() {
        if (appIcon == null) {
            synchronized (CyrafenApp.class) {
                if (appIcon == null) {
                    URL iconUrl = CyrafenApp.class.getResource("/icons/app-icon.png");
                    Log.info(() -> "[ICON] getResource 结果：" + (iconUrl != null ? iconUrl.toExternalForm() : "null"));
                    if (iconUrl != null) {
                        appIcon = new Image(iconUrl.toExternalForm());
                        Log.info(() -> "[ICON] Image 创建成功：" + appIcon.getWidth() + "x" + appIcon.getHeight()
                                + " error=" + appIcon.isError() + " progress=" + appIcon.getProgress());
                    } else {
                        Log.warn(() -> "[ICON] 图标资源未找到：/icons/app-icon.png");
                    }
                }
            }
        } else {
            Log.info(() -> "[ICON] 使用缓存图标：" + appIcon.getWidth() + "x" + appIcon.getHeight());
        }
        return appIcon;
    }

    /** 多尺寸图标集 16/24/32/48/64/128/256；全部缺失时回落 {@link #getAppIcon()}。 */
    private static volatile List<Image> appIconSet;

    /**
     * Tries each size and skips missing resources and images whose isError() is true. The result
     * is cached even when empty, so missing icons are looked up only once. getAppIcon is called
     * while the class monitor is held; that is fine, because the monitor is reentrant.
     */
    public static List<Image> getAppIcons() {
        if (appIconSet == null) {
            synchronized (CyrafenApp.class) {
                if (appIconSet == null) {
                    List<Image> list = new ArrayList<>();
                    for (int size : new int[]{16, 24, 32, 48, 64, 128, 256}) {
                        URL u = CyrafenApp.class.getResource("/icons/app-icon-" + size + ".png");
                        if (u != null) {
                            Image img = new Image(u.toExternalForm());
                            if (!img.isError()) list.add(img);
                        }
                    }
                    if (list.isEmpty()) {
                        // 回落单一图标（与 getAppIcon 行为一致）
                        Image single = getAppIcon();
                        if (single != null) list.add(single);
                    }
                    // List.copyOf gives an unmodifiable list; callers copy its items into the
                    // stage's icon list instead of changing it.
                    appIconSet = List.copyOf(list);
                }
            }
        }
        return appIconSet;
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // High-resolution timing is switched on here and off again in stop().
        Log.initialize();
        WinTimer.enableHighResolution();

        long tStart = System.currentTimeMillis();

        CrashHandler.install();
        // Boolean.getBoolean reads the system property, so only -Dcyrafen.test.newUser=true turns
        // on the override below.
        boolean pendingMigration = org.cyrafen.license.LegacyMigration.needsMigration();
        if (Boolean.getBoolean("cyrafen.test.newUser")) {
            // 测试开关：忽略旧产品迁移标记，强制按“全新用户”处理，不弹迁移框。
            pendingMigration = false;
            Log.info(() -> "[PV-MIG] 测试开关 cyrafen.test.newUser=true，强制按全新用户处理（不弹迁移框）");
        }
        StartupChoice.setMigrationDetected(pendingMigration);

        // Creates the license singleton early; stop() looks it up through existingInstance() and
        // stops it only if it exists.
        LicenseManager.getInstance();
        // The chosen language is set first, so a failed root check speaks it too.
        I18n.setLanguage(AppSettings.getInstance().getLanguage());
        // When the check fails, an alert has already been shown and an exit is queued, so start
        // returns before any window is built.
        if (!checkAppRoot()) {
            return;
        }
        TrackNameLocalizer.register();

        org.cyrafen.runtime.HardwareProfile.logProfile();
        PerfConfig.logConfig();

        long tTheme = System.currentTimeMillis();
        // The theme is applied before the FXML is loaded, and the loader gets the current language
        // bundle so %key references in Main.fxml resolve in the chosen language.
        ThemeApplier.applyTheme(false);
        FXMLLoader loader = new FXMLLoader(CyrafenApp.class.getResource("/fxml/Main.fxml"));
        loader.setResources(I18n.currentBundle());
        Parent root = loader.load();
        long tFxml = System.currentTimeMillis();

        Scene scene = new Scene(root, 1280, 800);

        scene.getStylesheets().add(CyrafenApp.class.getResource("/styles/base.css").toExternalForm());
        scene.getStylesheets().add(CyrafenApp.class.getResource("/styles/main.css").toExternalForm());
        FontOverrides.applyToScene(scene);
        FontOverrides.installFontListeners();

        // 深色标题栏：在 stage.setScene / show 之前安装。
        org.cyrafen.util.WinDarkTitle.install();

        // 去除系统原生标题栏。
        primaryStage.initStyle(StageStyle.UNDECORATED);

        // consume() 阻止默认关闭，统一走 closeApplication。
        MainController mainController = loader.getController();
        // Consuming the event keeps JavaFX from closing the window itself, so every close,
        // including the platform close shortcut, goes through the controller's shutdown path.
        primaryStage.setOnCloseRequest(e -> {
            e.consume();
            mainController.closeApplication();
        });
        // 任务栏图标：{@link #getAppIcons()} 提供多尺寸集，资源缺失时回落 {@link #getAppIcon()}。
        List<Image> iconSet = getAppIcons();
        if (!iconSet.isEmpty()) {
            primaryStage.getIcons().addAll(iconSet);
            Log.info(() -> "[STARTUP] 应用图标已设置到 stage：" + iconSet.size() + " 个尺寸 stage.icons.size=" + primaryStage.getIcons().size());
        } else {
            Log.warn(() -> "[STARTUP] 应用图标加载失败，stage 无图标");
        }
        primaryStage.setTitle(I18n.translate("app.title"));
        primaryStage.setMinWidth(1024);
        primaryStage.setMinHeight(680);
        primaryStage.setScene(scene);
        primaryStage.show();

        // show 后再重设一次图标集，强制刷新任务栏图标。
        List<Image> iconSetAfterShow = getAppIcons();
        if (!iconSetAfterShow.isEmpty()) {
            primaryStage.getIcons().clear();
            primaryStage.getIcons().addAll(iconSetAfterShow);
            Log.info(() -> "[STARTUP] show() 后强制刷新任务栏图标：" + iconSetAfterShow.size() + " 个尺寸 stage.icons.size=" + primaryStage.getIcons().size());
        }

        long tShow = System.currentTimeMillis();

        SingleInstance.setPrimaryStage(primaryStage);

        IdleDetector.getInstance().install(scene);
        MemoryMonitor.getInstance().start();

        org.cyrafen.stats.UsageReporter.reportAsync();
        NativeSelfCheck.showFailureDialog(primaryStage);

        // Reports three spans. For tStart=1000, tTheme=1150, tFxml=1600 and tShow=1900 it logs
        // 150, 450, 300 and 900 ms. The first span covers crash handler, license, root check and
        // profile logging, not only hardware detection.
        Log.info(() -> "[STARTUP] 画像探测=" + (tTheme - tStart) + "ms "
                + "FXML加载+初始化=" + (tFxml - tTheme) + "ms "
                + "Scene+show=" + (tShow - tFxml) + "ms "
                + "总计=" + (tShow - tStart) + "ms");
    }

    @Override
    public void stop() {
        // The latch is counted down only after every earlier shutdown call has returned, so code
        // waiting in awaitFxStop sees those services already stopped.
        MemoryMonitor.getInstance().stop();
        WarmupScheduler.getInstance().stop();
        FxBatcher.getInstance().shutdown();
        // existingInstance() is null when no manager was created, so shutdown is guarded.
        LicenseManager licenseManager = LicenseManager.existingInstance();
        if (licenseManager != null) {
            licenseManager.stop();
        }
        WinTimer.disableHighResolution();
        fxStopLatch.countDown();
    }

    /**
     * Tests writability for real: it creates the directory, removes any leftover probe file, then
     * creates and deletes a fresh one. Any exception counts as not writable. On failure, the modal
     * alert blocks first, then a queued task releases the lock and exits with status 1.
     */
    private boolean checkAppRoot() {
        java.nio.file.Path root = AppInfo.getBaseDir();
        String err = null;
        if (root == null) {
            err = I18n.translate("startup.fail.noRoot");
        } else {
            try {
                Files.createDirectories(root);
                java.nio.file.Path probe = root.resolve(".write_probe");
                Files.deleteIfExists(probe);
                Files.createFile(probe);
                Files.delete(probe);
            } catch (Exception e) {
                final java.nio.file.Path fRoot = root; final Exception fEx = e;
                Log.error(() -> "[STARTUP] 应用目录不可写：" + fRoot + " " + fEx.getMessage(), fEx);
                err = I18n.translate("startup.fail.notWritable");
            }
        }
        if (err != null) {
            showAlert(err + "\n\n" + I18n.translate("startup.fail.blocked"));
            // 释放文件锁后退出
            Platform.runLater(() -> {
                releaseLock();
                System.exit(1);
            });
            return false;
        }
        return true;
    }

    /**
     * Reading the theme setting is guarded against any Throwable, so a broken settings store still
     * gives a light-styled dialog rather than no dialog. showAndWait blocks the calling FX thread
     * until the user closes it.
     */
    private static void showAlert(String msg) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(I18n.translate("startup.fail.title"));
        alert.setHeaderText(null);
        alert.setContentText(msg);
        boolean dark = false;
        try { dark = AppSettings.getInstance().isDarkTheme(); } catch (Throwable ignored) { /* 读取失败时保持浅色 */ }
        Dialogs.applyDialogStyleWithSeverity(alert, dark, MessageSeverity.ERROR);
        Dialogs.localizeOkButton(alert);
        Image icon = getAppIcon();
        if (icon != null) {
            ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(icon);
        }
        alert.showAndWait();
    }

    /** 最低支持的 Windows 主版本。 */
    private static final int MIN_WINDOWS_MAJOR = 10;
    /** Windows 10 1607 的内核 build 号。 */
    static final int MIN_WIN10_BUILD = 14393;

    /**
     * Non-Windows systems always pass. OsBuild's version is preferred. Otherwise only the major
     * number is parsed from os.version and the build is treated as unknown, so "6.1" is refused
     * while "10.0" passes without a build check.
     */
    static boolean isSupportedWindows() {
        String name = System.getProperty("os.name");
        // 非 Windows 系统不做限制
        if (!isWindowsOsName(name)) return true;
        OsBuild.Version v = OsBuild.version();
        if (v != null) return isSupportedWindows(v.major(), v.build());
        int major = majorOf(System.getProperty("os.version", ""));
        return isSupportedWindows(major, -1);
    }

    /** 按前缀判断 os.name 是否为 Windows（不区分大小写）。 */
    static boolean isWindowsOsName(String os) {
        if (os == null) return false;
        // Compares only the first seven characters and ignores case: "Windows 11" and "windows
        // server" match, "Mac OS X" and null do not.
        return os.regionMatches(true, 0, "Windows", 0, 7);
    }

    /**
     * 主版本须 ≥ 10；build 已知时须 ≥ {@link #MIN_WIN10_BUILD}。主版本或 build 未知（负数）时放行。
     */
    static boolean isSupportedWindows(int major, int build) {
        // Examples: (10, 14392) is refused, (10, 19045) passes, (6, -1) is refused, and (-1, 0)
        // passes because the major version is unknown.
        if (major < 0) return true;                    // 主版本未知，放行
        if (major < MIN_WINDOWS_MAJOR) return false;   // Windows 10 之前的版本拒绝
        return build < 0 || build >= MIN_WIN10_BUILD;  // build 未知放行，否则须 ≥ 14393
    }

    /** 按判定所用主版本选择不受支持提示的正文键。 */
    static String unsupportedBodyKey(int major) {
        // A major version of 10 or more that still failed must have had an old build, so it gets
        // the old-build text; anything lower gets the generic text.
        return major >= MIN_WINDOWS_MAJOR ? "startup.unsupportedOldBuild.body" : "startup.unsupported.body";
    }

    /**
     * Takes the text before the first dot: "10.0" gives 10 and "6.1" gives 6. Blank or non-numeric
     * input gives -1. A leading dot, as in ".5", makes dot equal to 0, so the whole string is
     * parsed and gives -1.
     */
    private static int majorOf(String osVersion) {
        if (osVersion == null || osVersion.isBlank()) return -1;
        int dot = osVersion.indexOf('.');
        String head = dot > 0 ? osVersion.substring(0, dot) : osVersion;
        try {
            return Integer.parseInt(head.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 在 config 目录下的锁文件上加进程级排他锁；拿不到锁返回 false。 */
    private static boolean acquireLock() {
        java.nio.file.Path lockFile = null;
        try {
            java.nio.file.Path root = AppInfo.getBaseDir();
            // 应用目录未定位时放行
            if (root == null) return true;
            java.nio.file.Path cfgDir = root.resolve("config");
            Files.createDirectories(cfgDir);
            // channel 与 lock 须在进程生命周期内持有，由 releaseLock() 显式释放。
            lockFile = cfgDir.resolve(".cyrafen.lock");
            lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            appLock = lockChannel.tryLock();
            if (appLock == null) {
                lockChannel.close();
                lockChannel = null;
                return false;
            }
            // 持锁后写入本进程 PID
            lockChannel.truncate(0);
            lockChannel.position(0);
            lockChannel.write(ByteBuffer.wrap(String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.US_ASCII)));
            return true;
        } catch (IOException e) {
            // fail-open：锁机制异常不等于已有实例在运行，继续启动。
            final java.nio.file.Path fLock = lockFile;
            Log.error(() -> "[STARTUP] ★文件锁异常，fail-open 继续启动（锁机制故障，非双开判定）：" + e.getMessage()
                    + " PID=" + ProcessHandle.current().pid() + " 锁文件=" + (fLock != null ? fLock : "(未定位)")
                    + " appRoot=" + AppInfo.getBaseDir());
            return true;
        }
    }

    /** 释放文件锁并关闭锁文件 channel。 */
    public static void releaseLock() {
        try {
            if (appLock != null) { appLock.release(); appLock = null; }
        } catch (IOException ignored) {
            // 释放失败时无可恢复路径
        }
        try {
            if (lockChannel != null) { lockChannel.close(); lockChannel = null; }
        } catch (IOException ignored) {
            // 同上，无法恢复
        }
    }

    /** 启动错误提示：优先用 JavaFX 弹窗，失败时回退 Swing。 */
    private static void showStartupError(String message) {
        showStartupError(I18n.translate("startup.fail.title"), message);
    }

    /** 自定义标题版本。 */
    private static void showStartupError(String title, String message) {
        showStartupError(title, message, false);
    }

    /** forceSwing 为 true 时跳过 JavaFX 路径，直接走 Swing。 */
    private static void showStartupError(String title, String message, boolean forceSwing) {
        // After a successful JavaFX dialog the process ends with halt, which skips shutdown hooks.
        // Otherwise, or when forceSwing is set, the Swing path shows the message and ends with
        // System.exit.
        if (!forceSwing && showStartupErrorFx(title, message)) {
            // 先释放锁再强制退出
            releaseLock();
            Runtime.getRuntime().halt(1);
            return;
        }
        showStartupErrorSwing(title, message);
    }

    /** 用 Platform.startup 初始化 FX 运行时并弹窗；FX 启动失败或弹窗失败返回 false，由调用方回退 Swing。 */
    private static boolean showStartupErrorFx(String title, String message) {
        // Platform.startup throws if the toolkit is already running, which counts as a failure
        // here. A 120-second timeout or an interrupt returns true, so the Swing fallback never
        // shows a second dialog. Otherwise the result is whether the dialog call finished without
        // throwing.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean shown = new AtomicBoolean(false);
        try {
            Platform.startup(() -> Platform.runLater(() -> {
                try {
                    ThemeApplier.applyTheme(false);
                    Dialogs.showMessageDialog(null, false, MessageSeverity.ERROR, title, message);
                    shown.set(true);
                } catch (Throwable t) {
                    Log.warn(() -> "[STARTUP] FX 弹窗失败，回退原生窗：" + t);
                } finally {
                    latch.countDown();
                }
            }));
        } catch (Throwable t) {
            Log.warn(() -> "[STARTUP] JavaFX 启动失败，改原生窗提示：" + t);
            return false;
        }
        try {
            if (!latch.await(120, TimeUnit.SECONDS)) return true; // 超时不再回退弹窗，避免双弹
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return true; // 已触发弹窗，中断不再重弹
        }
        return shown.get();
    }

    /** Swing 回退弹窗，之后释放锁并退出。 */
    private static void showStartupErrorSwing(String title, String message) {
        // The message goes to stderr and, flattened to one line, to the log first, so it is kept
        // even if the dialog cannot be shown. The wait for the dialog is capped at 60 seconds;
        // after that, exit proceeds with a 3000 ms watchdog armed.
        System.err.println("[STARTUP] " + message);
        Log.warn(() -> "[STARTUP] " + message.replace('\n', ' '));
        CountDownLatch done = new CountDownLatch(1);
        try {
            SwingUtilities.invokeLater(() -> {
                try { MessageDialog.show(title, message); } catch (Throwable ignored) { /* 弹窗失败时只剩控制台输出 */ }
                done.countDown();
            });
            done.await(60, TimeUnit.SECONDS);
        } catch (Throwable ignored) {
            // 无可恢复路径
        }
        releaseLock();
        // 退出看门狗兜底，随后正常 System.exit(1)
        SingleInstance.armExitWatchdog("启动错误弹窗后", 3000L);
        System.exit(1);
    }

    public static void main(String[] args) {
        // The version check runs before the lock is taken, so a refused system never creates the
        // lock file. Major and build are worked out again below for the message, from the same
        // sources isSupportedWindows uses.
        if (!isSupportedWindows()) {
            String osVer = System.getProperty("os.version", "");
            OsBuild.Version v = OsBuild.version();
            int major = v != null ? v.major() : majorOf(osVer);
            int build = v != null ? v.build() : -1;
            System.err.println("[STARTUP] 系统版本不受支持，拒绝启动：major=" + major + " build=" + build + " os.version=" + osVer
                    + "（要求 Windows 10 1607+ 即 build ≥ " + MIN_WIN10_BUILD + "）");
            Log.warn(() -> "[STARTUP] 系统版本不受支持，拒绝启动（major=" + major + ", build=" + build + ", os.version=" + osVer + "）");
            // Systems below Windows 10 skip JavaFX and go straight to the Swing dialog.
            showStartupError(I18n.translate("startup.unsupported.title"),
                    I18n.translate(unsupportedBodyKey(major)),
                    major < MIN_WINDOWS_MAJOR);
            return;
        }

        // 拿不到锁时先通过激活端口探测现存实例
        if (!acquireLock()) {
            // The same port number is used for claiming below; the two must match for a second
            // launch to find and activate this one.
            if (SingleInstance.probeExistingInstance(47201)) {
                // 现存实例已响应激活，本实例退出。
                System.out.println("[STARTUP] 已有 Cyrafen 实例在运行，已激活其窗口，本实例退出。");
                System.exit(0);
                return;
            } else {
                // 无应答：判定为残留/卡死进程占锁。
                Log.initialize();
                Log.warn(() -> "[STARTUP] 锁被占但激活端口无健康应答，判定为残留/卡死进程");
                showStartupError(I18n.translate("startup.alreadyRunning"));
                return;
            }
        }

        // Logging is set up only once this process holds the lock, apart from the stuck-process
        // branch above, which sets it up itself before logging.
        Log.initialize();
        Log.info(() -> "[STARTUP] ===== 本实例启动（首个实例），PID=" + ProcessHandle.current().pid() + " =====");
        OsBuild.Version ov = OsBuild.version();
        if (ov != null) Log.info(() -> "[STARTUP] 系统：" + System.getProperty("os.name") + " "
                + ov.major() + "." + ov.minor() + "." + ov.build() + " " + System.getProperty("os.arch"));
        else Log.info(() -> "[STARTUP] 系统：" + System.getProperty("os.name") + " " + System.getProperty("os.version", "?") + " " + System.getProperty("os.arch"));
        NativeLibLoader.preloadSqliteNative();
        DllExtractor.prepareCacheDir();

        // 关闭 LibRaw 相关 logger 的输出
        Logger.getLogger("org.librawjava").setLevel(Level.OFF);
        Logger.getLogger("org.librawimageio").setLevel(Level.OFF);
        // root logger 的 handler 上过滤掉 org.libraw* 的记录
        for (Handler h : LogManager.getLogManager().getLogger("").getHandlers()) {
            // setFilter replaces any filter already on each root handler. Records with no logger
            // name still pass.
            h.setFilter(r -> r.getLoggerName() == null || !r.getLoggerName().startsWith("org.libraw"));
        }
        LoggingConfigurator.apply();

        // --restart 启动时，激活端口可能仍被旧实例占用，需带重试地占用端口。
        boolean swapRelaunch = false;
        if (args != null) {
            for (String a : args) {
                if ("--restart".equals(a)) { swapRelaunch = true; break; }
            }
        }
        // A --restart launch gets the retrying claim with 6000 as its limit, because the instance
        // it replaces may still hold the port. A normal launch claims it once.
        if (swapRelaunch) {
            SingleInstance.claimPortWithRetry(47201, 6000);
        } else {
            SingleInstance.claimPort(47201);
        }

        // launch blocks until the JavaFX application exits, and calls start and later stop on the
        // FX thread.
        launch(args);
    }
}
