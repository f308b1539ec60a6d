/*
 * Copies the required FFmpeg and JNI DLLs out of classpath JARs into the JavaCPP cache on Windows,
 * and reports which ones are still absent or the wrong size. Call prepareCacheDir first: it sets
 * the cache-directory system property, and extractDlls reads that property back as the cache root.
 * If the property is unset, extractDlls reports every expected DLL as missing. Each extractDlls
 * run rebuilds its own status map from the expected names. It walks matching JAR entries, verifies
 * or rewrites each cached copy, and then publishes a fresh-write count and the verified paths
 * through volatile fields for the self-check to read.
 */
package org.cyrafen.String.loader;

import java.io.File;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.cyrafen.app.AppInfo;
import org.cyrafen.util.Log;

/**
 * FFmpeg 原生 DLL 文件层自检：把 classpath 中 ffmpeg-/javacpp-/opencv- JAR 内 {@code org/bytedeco/}
 * 下 windows-x86_64 平台目录的必需 DLL 逐个铺到 JavaCPP 缓存，用 JarEntry 的大小判断缓存文件是否完整。
 * 覆盖范围由 {@link #expectedDlls} 定义。
 *
 * <p>{@link #extractDlls()} 返回缺失/损坏列表供调用方判 OK/FILES；同时记录
 * {@link #getRestoredPaths()} 回报就绪 DLL 的磁盘路径，供 {@code NativeSelfCheck} 加载前探测。写入走
 * tmp + rename；缓存根由 {@link #resolveCacheRoot()} 决定。
 */
public final class DllExtractor {
    /**
     * 文件层必需的原生 DLL 清单（FFmpeg 库与 JNI 绑定），只用其键。
     */
    private static final Map<String, Boolean> expectedDlls = new LinkedHashMap<>();

    static {
        // Only the file names matter; they are matched against the last path segment of each JAR
        // entry, and the Boolean values stored here are never read.
        for (String dll : new String[]{
                // FFmpeg 库（ffmpeg 8.0.1-1.5.13 的 windows-x86_64 JAR 不带 libwinpthread-1.dll）
                "avcodec-62.dll",
                "avutil-60.dll",
                "avformat-62.dll",
                "swresample-6.dll",
                "swscale-9.dll",
                // JNI 绑定
                "jniavcodec.dll",
                "jniavutil.dll",
                "jniavformat.dll",
                "jniswresample.dll",
                "jniswscale.dll",
                "jnijavacpp.dll"
        }) {
            expectedDlls.put(dll, Boolean.FALSE);
        }
    }

    /**
     * Together with PLATFORM_DIR this selects entries such as
     * org/bytedeco/ffmpeg/windows-x86_64/avcodec-62.dll, so DLLs for other platforms in the same
     * JAR are ignored.
     */
    private static final String BYTEDECO_PREFIX = "org/bytedeco/";
    private static final String PLATFORM_DIR = "/windows-x86_64/";

    /**
     * Volatile because extractDlls may run on a worker thread while the getters are read
     * elsewhere; only a Windows run that reaches the reconciliation step overwrites these, so the
     * early returns leave earlier values in place.
     */
    private static volatile int restoredCount = 0;
    private static volatile List<Path> restoredPaths = List.of();

    private DllExtractor() {
    }

    /**
     * 把 JavaCPP 缓存目录固定到 {@link #resolveCacheRoot()} 给出的目录并确保其存在。
     * 失败时不设置，沿用 JavaCPP 默认 %USERPROFILE%\.javacpp。
     *
     * @return 实际缓存根；失败时为 null。
     */
    public static Path prepareCacheDir() {
        // Any failure, including directory creation, is caught here, so the property stays unset
        // and later extractDlls calls report every DLL as missing.
        try {
            Path cacheDir = resolveCacheRoot();
            Files.createDirectories(cacheDir);
            System.setProperty("org.bytedeco.javacpp.cachedir", cacheDir.toString());
            Log.info(() -> "[JAVACPP] 缓存目录已固定: " + cacheDir);
            return cacheDir;
        } catch (Throwable fatal) {
            Log.warn(() -> "[JAVACPP] 缓存目录固定失败，回退默认 %USERPROFILE%\\.javacpp: " + fatal);
            return null;
        }
    }

    public static List<String> extractDlls() {
        // On non-Windows this returns an empty list, meaning "nothing missing", without touching
        // restoredCount or restoredPaths.
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            // 非 Windows 不铺 DLL：平台 JAR（如 linux-x86_64）里的库由 JavaCPP Loader 在加载时自行解压到缓存，
            // 由自检的加载层验证。
            Log.info(() -> "[SELF-CHECK] 文件层：非 Windows，FFmpeg 原生库交由 JavaCPP Loader 加载时解压");
            return new ArrayList<>();
        }
        List<String> missing = new ArrayList<>();
        List<Path> resolved = new ArrayList<>();
        Path cacheRoot;
        {
            // 本次新写入并校验通过的 DLL 数。
            int fixed = 0;
            // 每次 extractDlls() 独立：防止 expectedDlls 跨次复用静态状态。
            Map<String, Boolean> status = new LinkedHashMap<>();
            // Every name starts as FALSE, so a DLL that no scanned JAR contains ends up in the
            // missing list.
            expectedDlls.keySet().forEach(key -> status.put(key, Boolean.FALSE));

            try {
                // Path.of throws on a null property, which is the case when prepareCacheDir was
                // not called or failed; every expected name is then returned as missing.
                cacheRoot = Path.of(System.getProperty("org.bytedeco.javacpp.cachedir"));
            } catch (Throwable fatal) {
                missing.addAll(expectedDlls.keySet());
                return missing;
            }
            String cp = System.getProperty("java.class.path", "");
            for (String entry : cp.split(File.pathSeparator)) {
                if (entry.isBlank()) continue;
                if (!entry.endsWith(".jar")) continue;
                // 只检查 ffmpeg-、javacpp-、opencv- 开头的 JAR。
                String jarName = Path.of(entry).getFileName().toString();
                // Path.of(entry).getFileName() gives only the JAR's own name, so a directory path
                // containing these prefixes does not match.
                if (!jarName.startsWith("ffmpeg-") && !jarName.startsWith("javacpp-") && !jarName.startsWith("opencv-")) continue;

                Path jarPath = Path.of(entry);
                if (!Files.isRegularFile(jarPath)) continue;

                try (JarFile jar = new JarFile(jarPath.toFile())) {
                    // Each JAR gets its own subdirectory named after the JAR file, and the full
                    // entry path is kept beneath it, e.g.
                    // <cacheRoot>/ffmpeg-X.jar/org/bytedeco/ffmpeg/windows-x86_64/avcodec-62.dll.
                    Path jarCacheRoot = cacheRoot.resolve(jarPath.getFileName().toString());
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        JarEntry je = en.nextElement();
                        String name = je.getName();
                        if (!(name.startsWith(BYTEDECO_PREFIX) && name.contains(PLATFORM_DIR) && name.endsWith(".dll"))) {
                            continue;
                        }
                        String filename = name.substring(name.lastIndexOf('/') + 1);
                        // DLLs not on the required list are skipped, even when they sit in the
                        // matched platform directory.
                        if (!status.containsKey(filename)) continue;

                        Path target = jarCacheRoot.resolve(name);
                        try {
                            // A cached file counts as intact only when its byte size equals the
                            // size recorded in the JAR entry; the contents are not compared.
                            boolean ok = Files.isRegularFile(target) && Files.size(target) == je.getSize();
                            if (!ok) {
                                Files.createDirectories(target.getParent());
                                // 先写同目录唯一 tmp（PID + nanoTime + .tmp），再尽量原子地 rename 到目标。
                                Path tmp = target.resolveSibling(target.getFileName()
                                        + "." + ProcessHandle.current().pid() + "." + System.nanoTime() + ".tmp");
                                try {
                                    try (InputStream is = jar.getInputStream(je)) {
                                        Files.copy(is, tmp, StandardCopyOption.REPLACE_EXISTING);
                                    }
                                    try {
                                        // With REPLACE_EXISTING, a reader sees either the old file
                                        // or the complete new one, never a partly copied DLL.
                                        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                                                StandardCopyOption.ATOMIC_MOVE);
                                    } catch (AtomicMoveNotSupportedException |
                                             FileAlreadyExistsException |
                                             IllegalArgumentException nonAtomicFs) {
                                        // 原子移动不可用时回退为普通替换。
                                        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                                    }
                                } finally {
                                    // After a successful move the temporary file no longer exists,
                                    // so this call does nothing; after a failed copy or move it
                                    // removes the leftover file.
                                    try { Files.deleteIfExists(tmp); } catch (Exception ignored) {}
                                }
                                // The size is checked again after writing, so fixed counts only
                                // copies that are actually verified on disk.
                                ok = Files.isRegularFile(target) && Files.size(target) == je.getSize();
                                if (ok) fixed++;
                            }
                            // If the same DLL name appears in more than one JAR, the later JAR's
                            // result overwrites this status, while resolved keeps every verified
                            // copy.
                            status.put(filename, ok);
                            if (Boolean.TRUE.equals(ok)) {
                                resolved.add(target);
                            }
                        } catch (Exception writeError) {
                            // The status for this name stays as it was, normally FALSE, so the DLL
                            // is reported as missing unless another JAR supplies it.
                            Log.warn(() -> "[SELF-CHECK] 写入失败 " + filename + ": " + writeError);
                        }
                    }
                } catch (Exception io) {
                    Log.warn(() -> "[SELF-CHECK] 读取 " + jarPath.getFileName() + " 失败: " + io);
                }
            }

            // 报告：权威清单对账。missing = expectedDlls.keys − present_in_cache。
            for (var e : status.entrySet()) {
                // Anything not marked TRUE is missing, including names that no JAR supplied; an
                // empty result means the whole required set is present.
                if (!Boolean.TRUE.equals(e.getValue())) missing.add(e.getKey());
            }
            // 记录供自检层就地观察。
            int _fixed = fixed;
            restoredCount = _fixed;
            // List.copyOf gives readers an unmodifiable snapshot, which NativeSelfCheck uses for
            // its file-age wait and its exclusive-open probe.
            restoredPaths = List.copyOf(resolved);

            Log.info(() -> "[SELF-CHECK] 文件层：必需 " + expectedDlls.size() + " 个，"
                    + (missing.isEmpty() ? "全部就绪" : "缺失/损坏 " + missing.size() + " 个: " + missing)
                    + "（本次修复 " + _fixed + " 个）");
        }
        return missing;
    }

    /**
     * Counts only DLLs that were written and verified during the last reconciling run, not ones
     * that were already intact.
     */
    public static int getRestoredCount() {
        return restoredCount;
    }

    public static List<Path> getRestoredPaths() {
        return restoredPaths;
    }

    /**
     * Fallback order is <base>/native/javacpp, then %LOCALAPPDATA%\Cyrafen\native\javacpp, then
     * <java.io.tmpdir>/cyrafen-javacpp. An exception from getBaseDir falls through the same way
     * as null.
     */
    static Path resolveCacheRoot() {
        try {
            Path base = AppInfo.getBaseDir();
            if (base != null) return base.resolve("native").resolve("javacpp");
        } catch (Throwable ignored) {
        }
        String appData = System.getenv("LOCALAPPDATA");
        if (appData != null && !appData.isBlank()) {
            return Path.of(appData, "Cyrafen", "native", "javacpp");
        }
        return Path.of(System.getProperty("java.io.tmpdir"), "cyrafen-javacpp");
    }
}
