/*
 * Derives a short machine code from the Windows MachineGuid joined with the JVM's os.arch. The
 * pair is hashed with SHA-256, the first 12 bytes are kept, and the result is encoded as base32 in
 * three dashed groups. When the registry read fails or is blank, a random UUID kept in a .mid file
 * under the config directory replaces the GUID. If that file cannot be used, a fresh UUID is made,
 * so the code may differ between runs. The result is cached in a static field after the first
 * computation.
 */
package org.cyrafen.license;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import org.cyrafen.app.AppInfo;
import org.cyrafen.util.Log;

/**
 * 跨会话稳定、不可逆的机器标识（mid）。
 *
 * <p>算法：{@code SHA-256(MachineGuid + "|" + arch)} 截断前 12 字节 → RFC 4648 base32
 * （无填充） → {@code XXXX-XXXX-XXXX} 三段式。
 *
 * <p>注册表读取失败回退 {@code .mid} 持久化文件（首次生成随机 UUID 后写入 data 目录）。
 */
public final class MachineId {

    private MachineId() {}

    /**
     * Double-checked under the class lock in getMachineId. volatile makes the string visible to
     * threads that skip the lock.
     */
    private static volatile String cachedId;
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /** 获取稳定机器码（{@code XXXX-XXXX-XXXX} 格式），首次调用后缓存。 */
    public static String getMachineId() {
        if (cachedId != null) return cachedId;
        synchronized (MachineId.class) {
            if (cachedId != null) return cachedId;
            String guid = registryMachineGuid();
            // If the property is absent, the concatenation embeds the text null and still hashes
            // deterministically.
            String arch = System.getProperty("os.arch");
            cachedId = fingerprint(guid + "|" + arch);
            Log.info(() -> "[PV-LIC] 机器码: " + cachedId);
            return cachedId;
        }
    }

    /** 读 Windows 注册表 MachineGuid；读取失败或为空 → 持久化随机 ID。 */
    private static String registryMachineGuid() {
        try {
            String guid = Advapi32Util.registryGetStringValue(
                WinReg.HKEY_LOCAL_MACHINE,
                "SOFTWARE\\Microsoft\\Cryptography",
                "MachineGuid");
            // A blank value also falls back. Trimming keeps surrounding whitespace out of the
            // hash.
            if (guid != null && !guid.isBlank()) return guid.trim();
        } catch (Exception | LinkageError e) {
            // Off Windows the JNA load of Advapi32 fails with an UnsatisfiedLinkError (later calls
            // with NoClassDefFoundError), both LinkageErrors.
            Log.warn(() -> "[PV-LIC] MachineGuid 读取失败，回退持久化随机 ID：" + e.getMessage());
        }
        return persistentId();
    }

    /** SHA-256 → 前 12 字节 → base32 （不带 padding）→ XXXX-XXXX-XXXX。 */
    private static String fingerprint(String raw) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            // 12 bytes are 96 bits, which encode to 20 characters: 19 full groups plus one padded
            // with 4 zero bits. Only the first 12 characters, the first 60 bits, are kept.
            String b32 = base32Encode(Arrays.copyOf(hash, 12));
            // XXXX-XXXX-XXXX
            return b32.substring(0, 4) + "-" + b32.substring(4, 8) + "-" + b32.substring(8, 12);
        } catch (Exception e) {
            // SHA-256 is a required algorithm on every Java platform. This only wraps the checked
            // exception.
            throw new RuntimeException("machine code hash failed", e);
        }
    }

    /** base32 编码（RFC 4648，无填充）。 */
    private static String base32Encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Older bits are never cleared and eventually shift out of the int. This is harmless,
        // because at most the low 12 bits are ever read.
        int buffer = 0, bitsLeft = 0;
        for (byte b : data) {
            // & 0xFF stops negative bytes from sign-extending into the buffer.
            buffer = (buffer << 8) | (b & 0xFF);
            bitsLeft += 8;
            while (bitsLeft >= 5) {
                sb.append(BASE32_ALPHABET.charAt((buffer >> (bitsLeft - 5)) & 0x1F));
                bitsLeft -= 5;
            }
        }
        if (bitsLeft > 0) {
            // Example: after 12 bytes, 1 bit remains; shifting it left by 4 pads it with zeros to
            // a full 5-bit index.
            sb.append(BASE32_ALPHABET.charAt((buffer << (5 - bitsLeft)) & 0x1F));
        }
        return sb.toString();
    }

    /** 持久化随机 ID：首次生成后写入 data 目录，后续读取；目录不可用或读写失败时返回新的随机 ID。 */
    private static String persistentId() {
        try {
            Path dir = AppInfo.getConfigDir();
            // Without a config directory, a new UUID is returned on every call, so the machine
            // code differs per process.
            if (dir == null) return UUID.randomUUID().toString();
            Path file = dir.resolve(".mid");
            if (Files.exists(file)) {
                String saved = Files.readString(file, StandardCharsets.UTF_8).trim();
                // An empty file is treated as absent and is overwritten with a new id.
                if (!saved.isEmpty()) return saved;
            }
            String newId = UUID.randomUUID().toString();
            // If creating the directory or writing the file fails, the catch returns an unsaved
            // UUID.
            Files.createDirectories(dir);
            Files.writeString(file, newId);
            return newId;
        } catch (Exception e) {
            Log.warn(() -> "[PV-LIC] 持久化 ID 读写失败：" + e.getMessage());
            return UUID.randomUUID().toString();
        }
    }
}
