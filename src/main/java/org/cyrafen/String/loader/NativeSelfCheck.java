/*
 * Checks native components in two layers and returns OK, FILES or LOAD. The file layer gathers
 * missing DLLs from DllExtractor and LibRawNative; any entry at all stops the check with FILES.
 * Before loading, it waits for DLLs that were just written to settle. It then repeatedly tries to
 * open each restored path with Win32 CreateFileW and no sharing, and returns LOAD if some file
 * still cannot be opened when the time runs out. The load layer then initializes FFmpeg and
 * LibRaw. showFailureDialog runs the check off the UI thread and shows a localized error only when
 * the result is not OK.
 */
package org.cyrafen.String.loader;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

import org.cyrafen.I18n;
import org.cyrafen.app.AppSettings;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.MessageSeverity;
import org.cyrafen.util.LibRawNative;
import org.cyrafen.util.Log;

public final class NativeSelfCheck {
    /**
     * Probe budget: attempt k starts about (k-1)*400 ms after probing begins, so with a 2,400 ms
     * deadline the loop gives up at about the seventh attempt.
     */
    private static final long holdTimeoutMillis = 2_400L;
    private static final long retryDelayMillis = 400L;
    /**
     * Files modified less than 3,000 ms ago trigger a wait first; for example, a DLL written 1,200
     * ms ago causes a 1,800 ms sleep.
     */
    private static final long freshWriteWindowMillis = 3_000L;

    /**
     * These are the Win32 CreateFileW arguments for read access, opening only an existing file,
     * and normal attributes; the share mode passed at the call is 0, which requests exclusive
     * access.
     */
    private static final int GENERIC_READ = 0x8000_0000;
    private static final int OPEN_EXISTING = 3;
    private static final int FILE_ATTRIBUTE_NORMAL = 0x80;
    private static final MethodHandle createFile;
    private static final MethodHandle closeHandle;

    static {
        // If either symbol cannot be found or linked, both handles stay null, and isLocked then
        // reports every file as openable, so probing passes on its first attempt.
        MethodHandle f = null, c = null;
        try {
            Linker l = Linker.nativeLinker();
            SymbolLookup k = l.defaultLookup();
            f = l.downcallHandle(k.find("CreateFileW").orElseThrow(), FunctionDescriptor.of(
                    ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
            c = l.downcallHandle(k.find("CloseHandle").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
        } catch (Throwable _ignored) {
        }
        createFile = f;
        closeHandle = c;
    }

    // 以不共享方式打开文件：返回 true 表示可独占打开（或无法探测），false 表示仍被占用。
    private static boolean isLocked(Path p) {
        if (createFile == null || closeHandle == null) {
            return true;
        }
        try (Arena a = Arena.ofConfined()) {
            // The path is passed as a NUL-terminated UTF-16LE wide string allocated in the
            // confined arena, which is freed when the try block ends.
            MemorySegment h = (MemorySegment) createFile.invoke(
                    a.allocateFrom(p.toAbsolutePath().toString(), StandardCharsets.UTF_16LE),
                    GENERIC_READ, 0, MemorySegment.NULL, OPEN_EXISTING, FILE_ATTRIBUTE_NORMAL, MemorySegment.NULL);
            // A return value of -1 is INVALID_HANDLE_VALUE, so the file could not be opened
            // exclusively, typically because another handle still holds it.
            if ((h.address() & -1L) == -1L) {
                return false;
            }
            // CloseHandle returns 0 on failure; this is only logged, and the file still counts as
            // openable.
            if ((int) closeHandle.invoke(h) == 0) {
                Log.warn(() -> "[SELF-CHECK] CloseHandle 失败（句柄未释放）: " + p.getFileName());
            }
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }


    /**
     * FILES means DLLs are missing or the wrong size; LOAD means the files are present but stayed
     * held past the probe deadline or failed to load.
     */
    public enum CheckResult {OK, FILES, LOAD}

    private NativeSelfCheck() {
    }

    public static void showFailureDialog(Window owner) {
        // A virtual thread keeps the multi-second sleeps and native loads in check() off the
        // JavaFX thread; the dialog is then shown on that thread through Platform.runLater.
        Thread.startVirtualThread(() -> {
            var result = check();
            if (result == CheckResult.OK) {
                return;
            }
            Platform.runLater(() -> {
                var dark = AppSettings.getInstance().isDarkTheme();
                // Any result other than FILES, which here can only be LOAD, uses the load-failure
                // texts.
                var titleKey = result == CheckResult.FILES
                        ? "startup.nativeMissing.title"
                        : "startup.nativeLoadFailed.title";
                var bodyKey = result == CheckResult.FILES
                        ? "startup.nativeMissing.body"
                        : "startup.nativeLoadFailed.body";
                Dialogs.showMessageDialog(
                        owner,
                        dark,
                        MessageSeverity.ERROR,
                        I18n.translate(titleKey),
                        I18n.translate(bodyKey));
            });
        });
    }

    public static CheckResult check() {
        List<String> missingFiles = new ArrayList<>();
        try {
            // Both the FFmpeg and LibRaw file checks always run, so a single FILES result lists
            // the gaps in both.
            missingFiles.addAll(DllExtractor.extractDlls());
        } catch (Throwable fileStageError) {
            Log.error(() -> "[SELF-CHECK] 文件层异常: " + fileStageError, fileStageError);
            // A placeholder name is added so that an exception in the file layer still produces
            // FILES instead of being treated as success.
            missingFiles.add("FFmpeg(文件层异常)");
        }
        try {
            missingFiles.addAll(LibRawNative.findMissingDlls());
        } catch (Throwable fileStageError) {
            Log.error(() -> "[SELF-CHECK] LibRaw 文件层异常: " + fileStageError, fileStageError);
            missingFiles.add("LibRaw(文件层异常)");
        }
        if (!missingFiles.isEmpty()) {
            Log.error(() -> "[SELF-CHECK] 文件层失败，缺失/损坏: " + missingFiles);
            Log.error(() -> "[SELF-CHECK] 原生组件自检失败: 文件层（缺失/不完整）");
            return CheckResult.FILES;
        }
        Log.info(() -> "[SELF-CHECK] 文件层通过（FFmpeg 必需集 + LibRaw 三件就绪）");
        int dllsRestored = DllExtractor.getRestoredCount();
        var restoredPaths = DllExtractor.getRestoredPaths();
        // An empty list, for example on non-Windows or when no JAR supplied a verified DLL, skips
        // both the settle wait and the probe.
        if (!restoredPaths.isEmpty()) {
            try {
                long earliest = Long.MAX_VALUE;
                for (Path p : restoredPaths) {
                    long t = Files.getLastModifiedTime(p).toMillis();
                    if (t < earliest) {
                        earliest = t;
                    }
                }
                long age = System.currentTimeMillis() - earliest;
                // A negative age, from a modification time in the future, skips the wait instead
                // of sleeping longer than the window.
                if (age >= 0 && age < freshWriteWindowMillis) {
                    long remaining = freshWriteWindowMillis - age;
                    Log.info(() -> "[SELF-CHECK] 检测到 DLL 刚写盘（年龄 " + (freshWriteWindowMillis - remaining) + "ms），等待 " + remaining + "ms 再加载");
                    Thread.sleep(remaining);
                }
            } catch (InterruptedException interrupted) {
                // Restoring the flag makes the probe loop's first sleep throw at once, so the
                // probe ends as interrupted and loading goes ahead.
                Thread.currentThread().interrupt();
            } catch (Throwable ignored) {
            }
            long probeStarted = System.nanoTime();
            long probeDeadline = probeStarted + holdTimeoutMillis * 1_000_000L;
            boolean probeInterrupted = false;
            Path offenderName = null;
            int probeAttempts = 0;
            while (true) {
                probeAttempts++;
                Path stillLocked = null;
                for (Path p : restoredPaths) {
                    // isLocked returns false when the exclusive open fails, so this picks the
                    // first DLL that is still held.
                    if (!isLocked(p)) {
                        stillLocked = p;
                        break;
                    }
                }
                // Comparing by subtraction stays correct even if nanoTime wraps around; when the
                // deadline has passed, the file still held becomes the offender.
                if (stillLocked == null || System.nanoTime() - probeDeadline >= 0) {
                    offenderName = stillLocked;
                    break;
                }
                try {
                    Thread.sleep(retryDelayMillis);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    probeInterrupted = true;
                    break;
                }
            }
            Path _offenderFinal = offenderName;
            int _probeAttemptsFinal = probeAttempts;
            // Only a real timeout fails the check; after an interruption, loading is attempted
            // anyway.
            if (offenderName != null && !probeInterrupted) {
                Log.error(() -> "[SELF-CHECK] 加载层探测超时（" + _probeAttemptsFinal + " 次 / " + holdTimeoutMillis + "ms 内仍被其他进程持有）: "
                        + _offenderFinal.getFileName());
                Log.error(() -> "[SELF-CHECK] 原生组件自检失败: 加载层（无法加载）");
                return CheckResult.LOAD;
            }
            if (probeInterrupted) {
                Log.warn(() -> "[SELF-CHECK] 加载前探测被中断，跳过等待直接尝试加载");
            } else {
                int _dllCount = restoredPaths.size();
                long _elapsedMs = (System.nanoTime() - probeStarted) / 1_000_000L;
                Log.info(() -> "[SELF-CHECK] 加载前探测通过：" + _dllCount + " 个 DLL 可独占打开，第 " + _probeAttemptsFinal + " 次尝试"
                        + (dllsRestored > 0 ? "（本次新铺 " + dllsRestored + " 个）" : "") + "，耗时 " + _elapsedMs + "ms");
            }
        } else {
            Log.warn(() -> "[SELF-CHECK] 文件层未回报任何 DLL 路径，跳过加载前探测");
        }
        try {
            // Catches Throwable because native link failures arrive as Errors such as
            // UnsatisfiedLinkError, not as Exceptions.
            FfmpegLoader.initFfmpeg();
        } catch (Throwable ffmpegLoadError) {
            Log.error(() -> "[SELF-CHECK] 加载层失败（文件齐全但无法加载：系统环境不支持或文件损坏）: " + ffmpegLoadError, ffmpegLoadError);
            Log.error(() -> "[SELF-CHECK] 原生组件自检失败: 加载层（无法加载）");
            return CheckResult.LOAD;
        }
        // LibRaw is loaded only after FFmpeg succeeds, so an FFmpeg load failure returns LOAD
        // without trying LibRaw.
        if (!LibRawNative.load()) {
            Log.error(() -> "[SELF-CHECK] 加载层失败：LibRaw 不可用");
            Log.error(() -> "[SELF-CHECK] 原生组件自检失败: 加载层（无法加载）");
            return CheckResult.LOAD;
        }
        Log.info(() -> "[SELF-CHECK] 原生组件自检通过（LibRaw + FFmpeg，文件层与加载层均通过）");
        return CheckResult.OK;
    }
}
