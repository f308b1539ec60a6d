/*
 * Loads the LibRaw native library once per process and reports whether RAW decoding through the
 * libraw_h bindings can be used. On Windows it copies the three bundled DLLs from the classpath
 * into the first writable candidate directory, keyed by a version tag, and loads them in
 * dependency order. On other systems it searches the library path and common system directories
 * for an installed LibRaw. After loading, it creates and closes one LibRaw handle and resolves
 * each needed symbol, so any failure becomes an unavailable result instead of an exception. The
 * attempted and available flags cache the outcome under the class lock, and findMissingDlls gives
 * a read-only file check for self-tests.
 */
package org.cyrafen.util;

import java.io.IOException;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.libraw.nativ.libraw_h;
import org.cyrafen.app.AppInfo;

public final class LibRawNative {

    /**
     * Classpath folder holding the bundled Windows libraries; resource lookups append a name from
     * DLL_NAMES to it.
     */
    private static final String NATIVE_DIR = "/lib/win-x86_64/";

    /**
     * Order matters: load() loads these front to back, so each library's dependencies are already
     * in the process when it loads. DLL_NAMES[0] also anchors versionTag().
     */
    private static final String[] DLL_NAMES = {"zlib.dll", "libjpeg.dll", "libraw.dll"};

    /**
     * Includes the first System.load call, so loadDll makes at most four tries with three waits
     * between them.
     */
    private static final int MAX_LOAD_ATTEMPTS = 4;

    /**
     * Decided once at class initialisation; a missing os.name gives an empty string, which counts
     * as not Windows.
     */
    private static final boolean IS_WINDOWS =
            System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows");

    /** 非 Windows 上查找系统 LibRaw 的目录（按顺序），java.library.path 在前。 */
    private static final String[] SYSTEM_LIB_DIRS = {
            "/usr/lib/x86_64-linux-gnu", "/usr/lib/aarch64-linux-gnu", "/usr/lib64", "/usr/lib",
            "/usr/local/lib", "/opt/homebrew/lib"};

    /**
     * Both flags are read and written only inside the synchronized load(), so later callers get
     * the first attempt's outcome and no retry happens.
     */
    private static boolean attempted = false;
    private static boolean available = false;

    private LibRawNative() {
    }

    /**
     * After the first call this returns the cached result, whether that call succeeded or failed.
     */
    public static synchronized boolean load() {
        if(attempted) {
            return available;
        }
        var start = System.currentTimeMillis();
        try {
            Path dir;
            if(!IS_WINDOWS) {
                // 非 Windows：装载系统 LibRaw（Debian libraw20 等），不释放 DLL
                dir = loadSystemLibrary();
                if(dir == null) {
                    available = false;
                    Log.error(() -> "[LIBRAW-NATIVE] 未找到系统 LibRaw（libraw.so），RAW 解码降级为内嵌预览兜底");
                    return false;
                }
            } else {
                dir = findUsableDir(versionTag());
                if(dir == null) {
                    available = false;
                    Log.error(() -> "[LIBRAW-NATIVE] 无可用原生库目录（均只读或释放失败），RAW 解码降级为内嵌预览兜底");
                    return false;
                }
                // Stops at the first library that will not load; libraries loaded before it stay
                // in the process, because System.load cannot be undone.
                for(var dll : DLL_NAMES) {
                    if(!loadDll(dir.resolve(dll), dll)) {
                        available = false;
                        Log.error(() -> "[LIBRAW-NATIVE] 原生库装载失败：" + dll + "（文件被占用或架构不匹配），RAW 解码降级为内嵌预览兜底");
                        return false;
                    }
                }
            }
            // zlib→libjpeg→libraw 依次装载完毕后再初始化（试建的句柄随即关闭）
            libraw_h.libraw_close(libraw_h.libraw_init(0));
            bindFunctions();
            available = true;
            Log.info(() -> "[LIBRAW-NATIVE] 原生库就绪 目录=" + dir + " 耗时=" + (System.currentTimeMillis() - start)
                    + "ms");
            return true;
        } catch (Throwable e) {
            available = false;
            Log.error(() -> "[LIBRAW-NATIVE] 原生库初始化异常，RAW 解码降级为内嵌预览兜底: " + e);
            return false;
        } finally {
            // Set in finally so that every return or thrown error marks the attempt as made, which
            // keeps extraction and retry waits from running again.
            attempted = true;
        }
    }

    // 逐个解析所需符号：缺任一则抛出，由 load() 捕获并判为不可用
    private static void bindFunctions() {
        libraw_h.libraw_init$address();
        libraw_h.libraw_open_file$address();
        libraw_h.libraw_unpack$address();
        libraw_h.libraw_dcraw_process$address();
        libraw_h.libraw_dcraw_make_mem_image$address();
        libraw_h.libraw_dcraw_clear_mem$address();
        libraw_h.libraw_close$address();
    }

    // 版本目录名取自包含 zlib.dll 的 jar 文件名（去掉扩展名）；非 jar 或无法解析时为 "res"
    private static String versionTag() {
        try {
            var url = LibRawNative.class.getResource(NATIVE_DIR + DLL_NAMES[0]);
            if(url != null && "jar".equals(url.getProtocol())) {
                var external = url.toExternalForm();
                // Example: jar:file:/opt/app/viewer-1.2.jar!/lib/win-x86_64/zlib.dll gives jarPath
                // ending in viewer-1.2.jar, name viewer-1.2.jar, and tag viewer-1.2.
                int bang = external.indexOf("!/");
                if(bang > 0) {
                    var jarPath = external.substring(0, bang);
                    int slash = Math.max(jarPath.lastIndexOf('/'), jarPath.lastIndexOf('\\'));
                    // Guards against a jar path that ends in a separator, which would leave an
                    // empty name.
                    if(slash + 1 < jarPath.length()) {
                        var name = jarPath.substring(slash + 1);
                        int dot = name.lastIndexOf('.');
                        // dot > 0 leaves a name that starts with its only dot unchanged instead of
                        // cutting it to nothing.
                        if(dot > 0) {
                            name = name.substring(0, dot);
                        }
                        return sanitizeTag(name);
                    }
                }
            }
        }
        catch(Throwable _) {
        }
        // A classpath entry that is not inside a jar gives a non-jar URL, so every such run shares
        // the res subdirectory.
        return "res";
    }

    // 非法字符替换为 '_'，结果可作子目录名；为空白时返回 "res"
    private static String sanitizeTag(String raw) {
        // Example: "my app+v2" becomes "my_app_v2". Slashes and backslashes are replaced as well,
        // so the tag stays a single path element.
        var s = raw.replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isBlank() ? "res" : s;
    }

    // 按候选顺序逐个释放三件 DLL，返回首个全部就绪的目录；全部失败返回 null
    private static Path findUsableDir(String versionTag) {
        // Each directory must receive all three files; a partial directory is abandoned and the
        // next is tried from scratch, while files already written there are left in place.
        for(var dir : candidateDirs(versionTag)) {
            boolean ok = true;
            for(var dll : DLL_NAMES) {
                if(!extractDll(dir, dll)) {
                    ok = false;
                    break;
                }
            }
            if(ok) {
                return dir;
            }
            Log.warn(() -> "[LIBRAW-NATIVE] 候选目录不可用，换下一个: " + dir);
        }
        return null;
    }

    // 候选目录集（顺序=优先）：①LOCALAPPDATA\Picaviva\native\libraw\{ver}\
    // ②AppInfo.getBaseDir()\native\libraw\{ver}\（取基目录出错时跳过）
    // ③java.io.tmpdir\picaviva-libraw\{ver}\
    private static List<Path> candidateDirs(String versionTag) {
        var dirs = new ArrayList<Path>();
        var localAppData = System.getenv("LOCALAPPDATA");
        if(localAppData != null && !localAppData.isBlank()) {
            // Skipped when the variable is unset or blank, so the list can start with the
            // base-directory entry.
            dirs.add(Path.of(localAppData, "Cyrafen", "native", "libraw", versionTag));
        }
        try {
            var base = AppInfo.getBaseDir();
            if(base != null) {
                dirs.add(base.resolve("native").resolve("libraw").resolve(versionTag));
            }
        }
        catch(Throwable _) {
        }
        // The temp-directory entry is always appended, so the list is never empty.
        dirs.add(Path.of(System.getProperty("java.io.tmpdir"), "cyrafen-libraw", versionTag));
        return dirs;
    }

    // 释放单个 DLL：目标已存在且长度匹配则跳过；否则写入临时文件后移动到目标，临时文件总会删除。异常不向上抛。
    private static boolean extractDll(Path dir, String dll) {
        var target = dir.resolve(dll);
        try {
            var url = LibRawNative.class.getResource(NATIVE_DIR + dll);
            if(url == null) {
                Log.error(() -> "[LIBRAW-NATIVE] 构件内资源缺失：" + NATIVE_DIR + dll);
                return false;
            }
            // The whole resource is read to learn its size. Equal length is the only test that an
            // existing file is current; contents are not compared.
            var size = streamLength(url);
            if(Files.exists(target) && Files.size(target) == size) {
                return true;
            }
            Files.createDirectories(dir);
            // 临时文件名带 pid 与纳秒时间，避免并发写入互相覆盖
            var tmp = dir.resolve(
                    dll + ".tmp-" + ProcessHandle.current().pid() + "." + System.nanoTime());
            // Copying to a unique temporary name first means the target is replaced by a move of a
            // fully written file, in one step where the file system supports it.
            try {
                try(var in = url.openStream()) {
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                }
                // Catches a short copy before it can replace the target.
                if(Files.size(tmp) != size) {
                    Log.warn(() -> "[LIBRAW-NATIVE] 写出尺寸不符，放弃：" + dll);
                    return false;
                }
                try {
                    Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                    Log.info(() -> "[LIBRAW-NATIVE] 已释放原生库：" + target + "（" + size + "B）");
                    return true;
                }
                catch(AtomicMoveNotSupportedException _) {
                    // 不支持原子移动时退回普通替换
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                    Log.info(() -> "[LIBRAW-NATIVE] 已释放原生库：" + target + "（" + size + "B）");
                    return true;
                }
                catch(Exception e) {
                    // 目标已存在且长度匹配，视为已由其他实例释放完成
                    if(Files.isRegularFile(target)
                            && Files.size(target) == size) {
                        return true;
                    }
                    Log.error(() -> "[LIBRAW-NATIVE] 写入目标被占用且尺寸不匹配：" + dll + " → " + e.getMessage());
                    return false;
                }
            } finally {
                // Runs on every path; after a successful move the temporary file is gone and
                // deleteIfExists simply returns false.
                try {
                    Files.deleteIfExists(tmp);
                } catch (Exception _) {
                }
            }
        } catch (Throwable e) {
            // Any I/O or security failure for this file only marks this directory unusable, so
            // findUsableDir can move on to the next.
            Log.error(() -> "[LIBRAW-NATIVE] 释放原生库失败：" + dll + " → " + e);
            return false;
        }
    }

    // 非 Windows：在 java.library.path 与常见系统目录中找 libraw.so / libraw.so.N / libraw.dylib 并装载，返回所在目录；找不到返回 null
    private static Path loadSystemLibrary() {
        // java.library.path entries come before the fixed list, files within a directory are tried
        // in sorted order, and the first file that loads wins.
        for(var d : systemLibraryDirs()) {
            // Splitting an empty java.library.path yields one empty entry, which is skipped here.
            if(d.isBlank()) {
                continue;
            }
            for(var lib : systemLibraryFiles(Path.of(d))) {
                if(loadDll(lib, lib.getFileName().toString())) {
                    // The library is already loaded here; the directory is returned only for
                    // load() to log.
                    return lib.getParent();
                }
            }
        }
        return null;
    }

    private static List<String> systemLibraryDirs() {
        var dirs = new ArrayList<String>(Arrays.asList(System.getProperty("java.library.path", "").split(java.io.File.pathSeparator)));
        dirs.addAll(Arrays.asList(SYSTEM_LIB_DIRS));
        return dirs;
    }

    // 目录中的 LibRaw 库文件，无版本号的 libraw.so 在前（libraw_r、libraw1394 等不算）
    private static List<Path> systemLibraryFiles(Path dir) {
        var found = new ArrayList<Path>();
        try(var s = Files.list(dir)) {
            // Matches libraw.so, libraw.so.20, libraw.so.20.0, libraw.dylib and libraw.20.dylib,
            // but not libraw_r.so. Sorting puts libraw.so before libraw.so.20 because the shorter
            // name is a prefix of the longer.
            s.filter(p -> p.getFileName().toString().matches("libraw\\.(so(\\.\\d+)*|dylib|\\d+\\.dylib)"))
                    .sorted()
                    .forEach(found::add);
        }
        catch(Exception _) {
        }
        // A missing or unreadable directory yields an empty list, because listing errors are
        // swallowed.
        return found;
    }

    // 自检用：任一候选目录三件 DLL 齐备则返回空列表；否则返回缺失最少的目录中「不存在或大小不符」的 DLL 名单。
    // 只读检查，不释放文件。
    public static List<String> findMissingDlls() {
        var missing = new ArrayList<String>();
        if(!IS_WINDOWS) {
            // 非 Windows 不释放 DLL，只看系统 LibRaw 是否在
            for(var d : systemLibraryDirs()) {
                // Passes as soon as any directory holds a matching file; it does not check that
                // the file would load.
                if(!d.isBlank() && !systemLibraryFiles(Path.of(d)).isEmpty()) {
                    return missing;
                }
            }
            missing.add("libraw.so");
            Log.warn(() -> "[SELF-CHECK] LibRaw 文件层：未找到系统 LibRaw " + missing);
            return missing;
        }
        String ver;
        try {
            ver = versionTag();
        }
        catch(Throwable _) {
            ver = "res";
        }
        // Tracks the directory with the fewest problem files; on a tie the earlier directory
        // stays, because the comparison is strict.
        List<String> best = null;
        for(var dir : candidateDirs(ver)) {
            var absent = new ArrayList<String>();
            for(var dll : DLL_NAMES) {
                try {
                    var url = LibRawNative.class.getResource(NATIVE_DIR + dll);
                    if(url == null) {
                        absent.add(dll);
                        continue;
                    }
                    var size = streamLength(url);
                    var target = dir.resolve(dll);
                    if(!Files.isRegularFile(target)
                            || Files.size(target) != size) {
                        absent.add(dll);
                    }
                } catch (Throwable _) {
                    absent.add(dll);
                }
            }
            if(absent.isEmpty()) {
                Log.info(() -> "[SELF-CHECK] LibRaw 文件层：三件 DLL 就绪（" + dir + "）");
                return missing;
            }
            if(best == null || absent.size() < best.size()) {
                best = absent;
            }
        }
        // Example: if the first directory lacks only libraw.dll and the second lacks all three,
        // the report is [libraw.dll].
        missing.addAll(best != null ? best : Arrays.asList(DLL_NAMES));
        Log.warn(() -> "[SELF-CHECK] LibRaw 文件层：缺失/大小不符 " + missing);
        return missing;
    }

    // 读取资源的完整字节数
    private static long streamLength(URL url) throws IOException {
        // A classpath URL gives no length up front, so bytes are counted while reading in 8 KB
        // chunks; each call reads the whole stream.
        try(var in = url.openStream()) {
            long len = 0;
            var buf = new byte[8192];
            int n;
            while((n = in.read(buf)) != -1) {
                len += n;
            }
            return len;
        }
    }

    // 装载单个 DLL；装载失败时按递增间隔重试，最多 MAX_LOAD_ATTEMPTS 次
    private static boolean loadDll(Path dll, String name) {
        // System.load 需要绝对路径
        var absolute = dll.toAbsolutePath().toString();
        for(int attempt = 1; attempt <= MAX_LOAD_ATTEMPTS; attempt++) {
            final int n = attempt;
            try {
                System.load(absolute);
                return true;
            } catch (UnsatisfiedLinkError e) {
                var msg = e.getMessage();
                // On the fourth failure it gives up without sleeping; n is a final copy of attempt
                // so the log lambdas can use it.
                if(attempt >= MAX_LOAD_ATTEMPTS) {
                    Log.error(() -> "[LIBRAW-NATIVE] " + name + " 装载失败（重试 " + n + " 次仍被占用）: " + msg);
                    return false;
                }
                long wait = 200L * attempt; // 200, 400, 600 ms
                Log.warn(() -> "[LIBRAW-NATIVE] " + name + " 第 " + n + " 次装载被占用（" + msg + "），" + wait
                        + "ms 后重试");
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException _) {
                    // Restores the interrupt flag and makes one immediate last try instead of
                    // waiting through the remaining attempts.
                    Thread.currentThread().interrupt();
                    try {
                        System.load(absolute);
                        return true;
                    } catch (Throwable e2) {
                        Log.warn(() -> "[LIBRAW-NATIVE] " + name + " 中断后的最后一次装载仍失败: " + e2);
                        return false;
                    }
                }
            } catch (Throwable e) {
                // Other errors, such as a SecurityException, are treated as permanent and are not
                // retried.
                Log.error(() -> "[LIBRAW-NATIVE] " + name + " 装载异常（不重试）: " + e);
                return false;
            }
        }
        // The last iteration always returns, so this line only meets the method's need to return a
        // value.
        return false;
    }
}
