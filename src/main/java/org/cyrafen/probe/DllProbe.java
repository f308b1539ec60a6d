/*
 * Loads a native decoder DLL from a fixed path with JNA and reports which of eight named exports
 * it has. When a file path is passed as the first argument, it also decodes one chunk of that
 * file. runDllProbe owns the NativeLibrary and passes it to decodeApeFile, which calls the exports
 * in a fixed order: create a handle, query info fields on it, fetch data, then destroy it.
 * Failures are printed and end the method without throwing.
 */
package org.cyrafen.probe;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 直接用 JNA 加载 MACDll64.dll 并测试关键函数
 *
 * <p>读取的 APE 信息字段：
 * <ul>
 *   <li>SAMPLE_RATE = 1003</li>
 *   <li>BITS_PER_SAMPLE = 1004</li>
 *   <li>CHANNELS = 1006</li>
 *   <li>BLOCK_ALIGN = 1007</li>
 *   <li>TOTAL_BLOCKS = 2002</li>
 *   <li>LENGTH_MS = 1017</li>
 * </ul>
 */
public class DllProbe {

    /**
     * This is an absolute Windows path, so on any other layout getInstance fails and the probe
     * stops after printing the error.
     */
    private static final String DLL_PATH = "C:\\Program Files\\Monkey's Audio x64\\MACDll64.dll";

    public static void main(String[] args) {
        runDllProbe(args);
    }

    public static void runDllProbe(String[] args) {
        System.out.println("=== MACDll64.dll 测试 ===");

        // 1. 直接用 JNA 加载 DLL
        NativeLibrary lib = null;
        // Throwable is caught because a failed native load surfaces as an Error, not an Exception;
        // since the catch returns, lib is non-null below.
        try {
            lib = NativeLibrary.getInstance(DLL_PATH);
            System.out.println("DLL 加载成功: " + lib.getFile());
        } catch (Throwable e) {
            System.err.println("DLL 加载失败: " + e.getMessage());
            e.printStackTrace();
            return;
        }

        // 2. 探测指定的导出函数
        String[] functionNames = {
            "c_APEDecompress_Create",
            "c_APEDecompress_Destroy",
            "c_APEDecompress_GetData",
            "c_APEDecompress_Seek",
            "c_APEDecompress_GetInfo",
            "GetInterfaceCompatibility",
            "CreateIAPEDecompress",
            "DecompressFileW"
        };

        System.out.println("\n函数探测（基于官方 Sample 3 源码）:");
        for (String name : functionNames) {
            try {
                // A missing export makes getFunction throw UnsatisfiedLinkError, which becomes a
                // [--] line before the loop moves on to the next name.
                lib.getFunction(name);
                System.out.println("  [OK] " + name);
            } catch (UnsatisfiedLinkError e) {
                System.out.println("  [--] " + name);
            }
        }

        // 3. 尝试打开 APE 文件并读取信息
        if (args.length > 0) {
            String apePath = args[0];
            decodeApeFile(lib, apePath);
        } else {
            System.out.println("\n用法: 传入一个 .ape 文件路径进行实际解码测试");
        }
    }

    /**
     * 使用 MACDll64.dll 解码 APE 文件并读取信息：
     * <ol>
     *   <li>c_APEDecompress_Create(filename, &errorCode)</li>
     *   <li>c_APEDecompress_GetInfo(decompress, field, 0, 0)</li>
     *   <li>c_APEDecompress_GetData(decompress, buffer, blocks, &retrieved)</li>
     *   <li>c_APEDecompress_Destroy(decompress)</li>
     * </ol>
     */
    private static void decodeApeFile(NativeLibrary lib, String apePath) {
        System.out.println("\n=== 实际解码测试: " + apePath + " ===");

        try {
            Function createFn = lib.getFunction("c_APEDecompress_Create");
            Function getInfoFn = lib.getFunction("c_APEDecompress_GetInfo");
            Function getDataFn = lib.getFunction("c_APEDecompress_GetData");
            Function destroyFn = lib.getFunction("c_APEDecompress_Destroy");

            // Step 1: c_APEDecompress_Create
            IntByReference errorRef = new IntByReference();
            Pointer handle = createFn.invokePointer(new Object[]{apePath, errorRef});

            int errorCode = errorRef.getValue();
            System.out.println("c_APEDecompress_Create: handle=" + handle + " errorCode=" + errorCode);

            // A null handle or a nonzero error code ends the test before any other export is
            // called, so GetInfo and GetData only see a created handle.
            if (handle == null || errorCode != 0) {
                System.out.println("❌ 创建解压器失败, errorCode=" + errorCode);
                return;
            }

            // Step 2: 读取文件信息
            long sampleRate = getInfoFn.invokeLong(new Object[]{handle, 1003, 0, 0});
            System.out.println("GetInfo(SAMPLE_RATE=1003): " + sampleRate);

            long bitsPerSample = getInfoFn.invokeLong(new Object[]{handle, 1004, 0, 0});
            System.out.println("GetInfo(BITS_PER_SAMPLE=1004): " + bitsPerSample);

            long channels = getInfoFn.invokeLong(new Object[]{handle, 1006, 0, 0});
            System.out.println("GetInfo(CHANNELS=1006): " + channels);

            long blockAlign = getInfoFn.invokeLong(new Object[]{handle, 1007, 0, 0});
            System.out.println("GetInfo(BLOCK_ALIGN=1007): " + blockAlign);

            long totalBlocks = getInfoFn.invokeLong(new Object[]{handle, 2002, 0, 0});
            System.out.println("GetInfo(TOTAL_BLOCKS=2002): " + totalBlocks);

            long lengthMs = getInfoFn.invokeLong(new Object[]{handle, 1017, 0, 0});
            System.out.println("GetInfo(LENGTH_MS=1017): " + lengthMs);

            // Step 3: 解码音频数据
            int nChannels = channels > 0L ? (int) channels : 2;
            int nBlocks = 1024;  // 每次解 1024 个 blocks
            long nBlockAlign = blockAlign > 0L ? blockAlign : nChannels * 2;

            // The buffer is sized for exactly nBlocks blocks. It is direct, so GetData is given
            // native memory to write into.
            ByteBuffer buffer = ByteBuffer.allocateDirect((int) (nBlocks * nBlockAlign));
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            LongByReference retrieved = new LongByReference();
            int gotData = getDataFn.invokeInt(new Object[]{handle, buffer, nBlocks, retrieved});
            System.out.println("GetData: rc=" + gotData + " blocksRetrieved=" + retrieved.getValue() + " bytes=" + (retrieved.getValue() * nBlockAlign));

            // Step 4: 销毁解码器
            destroyFn.invoke(new Object[]{handle});

            // Success requires both a zero return code and at least one retrieved block, so an
            // empty read counts as a failure.
            if (gotData != 0 || retrieved.getValue() <= 0L) {
                System.out.println("❌ 解码数据失败, rc=" + gotData + " blocksRetrieved=" + retrieved.getValue());
                return;
            }

            System.out.println("\n✅ MACDll64.dll 解码测试成功！");

        } catch (Throwable t) {
            System.err.println("解码测试失败: " + t.getMessage());
            t.printStackTrace();
        }
    }
}
