package org.cyrafen.util;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

/**
 * 运行期探测宿主 Windows 版本号（主版本 / 次版本 / 内部版本）。
 * <p>
 * 经 JNA 调用 ntdll 的 {@code RtlGetVersion} 读取。
 * <p>
 * 仅在首访时读取一次并缓存；调用失败时为 null。
 */
public final class OsBuild {

    /** 操作系统版本元组（主版本 / 次版本 / 内部版本），与 Windows API {@code RtlGetVersion} 的 MajorVersion / MinorVersion / BuildNumber 对应。 */
    public record Version(int major, int minor, int build) {
    }

    private static volatile Version cached;
    /**
     * Written after cached, and both are volatile, so a reader that sees probed as true also sees
     * the stored result.
     */
    private static volatile boolean probed;

    private OsBuild() {
    }

    /**
     * 返回当前宿主操作系统版本（首次调用时经 {@link #probe} 探测并缓存）。
     *
     * @return 该版本；读取失败时 null
     */
    public static Version version() {
        if (probed) {
            return cached;
        }
        synchronized (OsBuild.class) {
            if (!probed) {
                // A null result is cached too, so a failed probe is never repeated.
                cached = probe();
                probed = true;
            }
            return cached;
        }
    }

    /**
     * 经 JNA 调 {@code RtlGetVersion} 读版本；返回非 0 状态或出现任何异常/错误时记警告并返回 null。
     */
    private static Version probe() {
        try {
            // RtlGetVersion reports the running system's version independent of the application
            // manifest.
            RtlOsVersionInfo info = new RtlOsVersionInfo();
            // size() counts five ints plus the 256-byte array: 20 + 256 = 276 bytes, the size
            // RtlGetVersion expects for this structure.
            info.dwOSVersionInfoSize = info.size();
            int status = NtDll.INSTANCE.RtlGetVersion(info);
            if (status != 0) {
                // A failing NTSTATUS is negative as an int, so toHexString prints its eight-digit
                // two's-complement form.
                Log.warn(() -> "[STARTUP] RtlGetVersion 失败，系统版本未知（NTSTATUS=0x" + Integer.toHexString(status) + "）");
                return null;
            }
            info.read(); // 从本机内存回读结构字段
            return new Version(info.dwMajorVersion, info.dwMinorVersion, info.dwBuildNumber);
        } catch (Throwable t) {
            // Throwable also covers link errors when ntdll cannot be loaded, such as on a
            // non-Windows system.
            Log.warn(() -> "[STARTUP] 读取系统版本失败（按未知处理）：" + t);
            return null;
        }
    }

    // ==================== JNA RtlGetVersion 绑定 ====================

    /** ntdll 的 JNA 绑定。 */
    interface NtDll extends Library {
        /** ntdll 单例。 */
        NtDll INSTANCE = Native.load("ntdll", NtDll.class);

        /**
         * {@code NTSTATUS RtlGetVersion(RTL_OSVERSIONINFOW* lpVersionInformation)}。
         *
         * @param info 待填充的 {@link RtlOsVersionInfo}
         * @return NTSTATUS，{@code 0} 成功
         */
        int RtlGetVersion(RtlOsVersionInfo info);
    }

    /** {@code RTL_OSVERSIONINFOW}：{@link NtDll#RtlGetVersion} 的出参结构。 */
    @Structure.FieldOrder({"dwOSVersionInfoSize", "dwMajorVersion", "dwMinorVersion", "dwBuildNumber", "dwPlatformId", "szCSDVersion"})
    public static class RtlOsVersionInfo extends Structure {
        /** 结构尺寸（调用前置为 {@code size()}）。 */
        public int dwOSVersionInfoSize;
        /** 主版本号。 */
        public int dwMajorVersion;
        /** 次版本号。 */
        public int dwMinorVersion;
        /** 内部版本号。 */
        public int dwBuildNumber;
        /** 平台标识（未用）。 */
        public int dwPlatformId;
        /** CSDVersion 字符串（未用）；保持字段完整以免偏移错位。 */
        public byte[] szCSDVersion = new byte[256];
    }
}
