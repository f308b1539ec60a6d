/*
 * Loads the Monkey's Audio decoder DLL through JNA at most once per process and exposes its
 * c_APEDecompress C functions as plain Java methods. getInstance finds the DLL either in place,
 * from a file-protocol resource, or by copying the jar resource into native/ under the application
 * base directory. It then loads the DLL and looks up all five functions. Load failures return null
 * instead of throwing, and because instance stays null after a failure, the next call tries again.
 */
package org.cyrafen.float_.ape;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.cyrafen.app.AppInfo;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Log;

/**
 * Monkey's Audio MACDll64.dll 的 JNA 封装。
 * <p>
 * 采用 c_APEDecompress_* C 接口。
 * DLL 不存在时 getInstance() 返回 null。
 */
public final class MacLibrary {

    /**
     * Exported C symbol names, looked up once in the constructor.
     */
    private static final String createSymbol = "c_APEDecompress_Create";
    private static final String destroySymbol = "c_APEDecompress_Destroy";
    private static final String getDataSymbol = "c_APEDecompress_GetData";
    private static final String seekSymbol = "c_APEDecompress_Seek";
    private static final String getInfoSymbol = "c_APEDecompress_GetInfo";

    // GetInfo field IDs
    public static final int INFO_SAMPLE_RATE = 1003;
    public static final int INFO_BITS_PER_SAMPLE = 1004;
    public static final int INFO_CHANNELS = 1006;
    public static final int INFO_BLOCK_ALIGN = 1007;
    public static final int INFO_TOTAL_BLOCKS = 2002;
    public static final int INFO_DURATION_MS = 1017;

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built instance.
     */
    private static volatile MacLibrary instance;
    private static final Object lock = new Object();

    private final NativeLibrary library;
    private final Function createFunction;
    private final Function destroyFunction;
    private final Function getDataFunction;
    private final Function seekFunction;
    private final Function getInfoFunction;

    private MacLibrary(NativeLibrary lib) {
        this.library = lib;
        // JNA's getFunction throws when a symbol is missing; getInstance catches that and reports
        // the library as unavailable.
        this.createFunction = lib.getFunction(createSymbol);
        this.destroyFunction = lib.getFunction(destroySymbol);
        this.getDataFunction = lib.getFunction(getDataSymbol);
        this.seekFunction = lib.getFunction(seekSymbol);
        this.getInfoFunction = lib.getFunction(getInfoSymbol);
        Log.info(() -> "[MacDll] MACDll64.dll 加载成功: " + lib.getFile());
    }

    /**
     * Double-checked locking: the fast path returns the cached instance without locking, and the
     * second check under lock keeps two threads from both loading the DLL.
     */
    public static MacLibrary getInstance() {
        MacLibrary result = instance;
        if (result != null) return result;
        synchronized (lock) {
            result = instance;
            if (result != null) return result;
            try {
                Path dllPath = resolveLibraryPath();
                if (dllPath == null || !Files.exists(dllPath)) {
                    Log.warn(() -> "[MacDll] MACDll64.dll 未找到（包内 native/ 与 jar 资源均无）");
                    return null;
                }
                NativeLibrary lib = NativeLibrary.getInstance(dllPath.toString());
                result = new MacLibrary(lib);
                instance = result;
                return result;
            } catch (Throwable e) {
                CrashHandler.handleFatal(e);
                Log.warn(() -> "[MacDll] MACDll64.dll 加载失败: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Starts a load attempt if none has succeeded yet.
     */
    public static boolean isAvailable() {
        return getInstance() != null;
    }

    // ===== C API 封装 =====

    /**
     * 创建 APE 解码句柄。
     *
     * @param filePath 文件路径
     * @param errorCode 输出错误码（int ptr）
     * @return 解码器句柄，失败返回 null
     */
    public Pointer open(String filePath, IntByReference errorCode) {
        // JNA passes the String as a native C string and errorCode as an int pointer for the DLL
        // to fill.
        return createFunction.invokePointer(new Object[]{filePath, errorCode});
    }

    /**
     * 释放解码器句柄。
     */
    public void close(Pointer handle) {
        destroyFunction.invoke(new Object[]{handle});
    }

    /**
     * 获取解码后的音频数据。
     *
     * @param handle 解码器句柄
     * @param buffer 输出缓冲区
     * @param blocks 请求的 block 数量
     * @param blocksRetrieved 输出实际获取的 block 数量
     * @return 0 成功
     */
    public int getData(Pointer handle, ByteBuffer buffer, int blocks, LongByReference blocksRetrieved) {
        // JNA passes the direct ByteBuffer as a pointer to its memory, so the caller must size it
        // for at least blocks times the block alignment.
        return getDataFunction.invokeInt(new Object[]{handle, buffer, blocks, blocksRetrieved});
    }

    /**
     * Seek 到指定 block 位置。
     *
     * @param handle 解码器句柄
     * @param blockOffset 目标 block 偏移量
     * @return 0 成功
     */
    public int seek(Pointer handle, long blockOffset) {
        // blockOffset is passed as a 64-bit value.
        return seekFunction.invokeInt(new Object[]{handle, blockOffset});
    }

    /**
     * 获取文件信息。
     *
     * @param handle 解码器句柄
     * @param infoField 信息字段 ID
     * @return 信息值
     */
    public long getInfo(Pointer handle, int infoField) {
        // The two trailing parameters are passed as zero for every field ID.
        return getInfoFunction.invokeLong(new Object[]{handle, infoField, 0, 0});
    }

    private static Path resolveLibraryPath() throws Exception {
        // The DLL is looked up as a classpath resource.
        URL url = MacLibrary.class.getResource("/native/Monkey's_Audio/MACDll64.dll");
        if (url == null) {
            Log.info(() -> "[MacDll] jar 资源中未找到 MACDll64.dll");
            return null;
        }
        // 直接从 jar 资源读取时无法获取 Path，JNA 需要文件路径。
        // 需要把 MACDll64.dll 释放到应用目录下的 native/ 再供 JNA 加载。
        if ("file".equals(url.getProtocol())) {
            Path p = Path.of(url.toURI());
            return Files.exists(p) ? p : null;
        } else {
            Path appRoot = AppInfo.getBaseDir();
            if (appRoot == null) {
                Log.warn(() -> "[MacDll] appRoot 为 null，无法定位 native/ 目录");
                return null;
            }
            // 固定路径：native/MACDll64.dll
            Path dllPath = appRoot.resolve("native").resolve("MACDll64.dll");
            // The resource is read in full to get its size, and size is the only test of whether
            // the copy on disk is current; a file of equal size is reused as it is.
            long expectedSize = resourceSize(url);
            if (Files.exists(dllPath)) {
                long actualSize = Files.size(dllPath);
                if (actualSize == expectedSize) {
                    Log.info(() -> "[MacDll] 复用包内固定原生库（大小匹配 " + actualSize + "B）：" + dllPath);
                    return dllPath;
                }
                Log.info(() -> "[MacDll] 原生库版本更新，覆盖：" + actualSize + "B → " + expectedSize + "B");
            }
            Files.createDirectories(dllPath.getParent());
            try (InputStream is = url.openStream()) {
                // REPLACE_EXISTING overwrites a copy whose size differed.
                Files.copy(is, dllPath, StandardCopyOption.REPLACE_EXISTING);
            }
            Log.info(() -> "[MacDll] 已释放原生库到固定路径：" + dllPath + "（" + expectedSize + "B）");
            return dllPath;
        }
    }

    /**
     * Counts bytes by reading the stream to its end, since the size of a jar entry is not taken
     * from the URL here.
     */
    private static long resourceSize(URL url) throws IOException {
        try (InputStream is = url.openStream()) {
            long total = 0;
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                total += n;
            }
            return total;
        }
    }
}
