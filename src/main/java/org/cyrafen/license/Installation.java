/*
 * Keeps the activation record as a key=value file and a marker file in the config directory, with
 * an in-memory copy guarded by the class lock. load reads the disk once and caches the result.
 * save writes through a temporary file and a move, then updates the cache. deleteFile removes both
 * files but leaves the cache, so clear must follow for load to see the removal. The status checks
 * all derive from load and the marker file.
 */
package org.cyrafen.license;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.Properties;

import org.cyrafen.app.AppInfo;
import org.cyrafen.util.Log;

/**
 * 本机激活记录。
 *
 * <ul>
 *   <li>{@code config/license.dat}：令牌与时间（epoch 毫秒），key=value 格式；读入后缓存在内存。</li>
 *   <li>{@code config/.was-activated}：激活标记，内容为激活时的本机机器码；每次保存新令牌时重写。</li>
 * </ul>
 */
public final class Installation {

    private static final String LICENSE_FILE = "license.dat";
    private static final String ACTIVATED_MARKER = ".was-activated";

    /** 激活记录；{@code revokedAt > 0} 表示凭证已被服务端否决。 */
    public record InstallationRecord(String token, long issuedAt, long verifiedAt, long lastSeenAt, long revokedAt) {
        /**
         * The four-argument form sets revokedAt to 0, meaning not revoked.
         */
        public InstallationRecord(String token, long issuedAt, long verifiedAt, long lastSeenAt) {
            this(token, issuedAt, verifiedAt, lastSeenAt, 0);
        }
    }

    /** 本机保存的原始令牌。 */
    public record StoredToken(String raw) {}

    /** null = not read yet; guarded by the class lock. */
    private static Optional<InstallationRecord> cached;

    private Installation() {}

    /** 读取激活记录（首次读取后缓存）；无记录或无法读取为空。 */
    public static synchronized Optional<InstallationRecord> load() {
        // null means not read yet, while an empty Optional means read and absent, so a missing
        // file is not re-read on each call.
        if (cached == null) cached = read();
        return cached;
    }

    private static Optional<InstallationRecord> read() {
        Path file = configFile(LICENSE_FILE);
        // A missing config directory or file yields empty without logging anything.
        if (file == null || !Files.isRegularFile(file)) return Optional.empty();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(r);
            String token = p.getProperty("token", "").trim();
            // A blank token counts as no record, even when the time fields are present.
            if (token.isEmpty()) return Optional.empty();
            // Missing time keys default to 0. A non-numeric value such as revokedAt=abc makes the
            // whole record empty through the NumberFormatException catch.
            return Optional.of(new InstallationRecord(token,
                    Long.parseLong(p.getProperty("issuedAt", "0")),
                    Long.parseLong(p.getProperty("verifiedAt", "0")),
                    Long.parseLong(p.getProperty("lastSeenAt", "0")),
                    Long.parseLong(p.getProperty("revokedAt", "0"))));
        } catch (IOException | NumberFormatException e) {
            Log.warn(() -> "[PV-LIC] 激活记录读取失败：" + e.getMessage());
            return Optional.empty();
        }
    }

    /** 保存激活记录（先写临时件再移动）；令牌与已存的不同时重写激活标记。 */
    public static synchronized void save(InstallationRecord rec) throws Exception {
        Path dir = AppInfo.getConfigDir();
        if (dir == null) throw new IOException("config directory unavailable");
        // Has to run before the move, because load may still read the old file from disk.
        // Afterwards it would compare the record with itself.
        boolean newToken = load().map(old -> !old.token().equals(rec.token())).orElse(true);
        Properties p = new Properties();
        p.setProperty("token", rec.token());
        p.setProperty("issuedAt", Long.toString(rec.issuedAt()));
        p.setProperty("verifiedAt", Long.toString(rec.verifiedAt()));
        p.setProperty("lastSeenAt", Long.toString(rec.lastSeenAt()));
        p.setProperty("revokedAt", Long.toString(rec.revokedAt()));
        StringWriter text = new StringWriter();
        p.store(text, null);
        Files.createDirectories(dir);
        Path file = dir.resolve(LICENSE_FILE);
        Path tmp = dir.resolve(LICENSE_FILE + ".tmp");
        // The previous license.dat stays intact until the finished temp file replaces it.
        Files.writeString(tmp, text.toString(), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Used where the file system cannot move atomically; the replace still happens, just
            // not atomically.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // Updated only after the file is in place, so a throw in an earlier step leaves the old
        // cached value.
        cached = Optional.of(rec);
        if (newToken) {
            // The record and cache are already saved here, so a failed marker write throws while
            // the new token is already stored.
            Files.writeString(dir.resolve(ACTIVATED_MARKER), MachineId.getMachineId(), StandardCharsets.UTF_8);
        }
    }

    /** 是否曾在本安装激活过（激活标记存在）。 */
    public static boolean hasSavedActivation() {
        // Not synchronized; it checks the disk on every call instead of the cache.
        Path marker = configFile(ACTIVATED_MARKER);
        return marker != null && Files.isRegularFile(marker);
    }

    /** 激活时的本机机器码；未知返回 {@code null}。 */
    public static String savedMachineCode() {
        Path marker = configFile(ACTIVATED_MARKER);
        if (marker == null || !Files.isRegularFile(marker)) return null;
        try {
            String code = Files.readString(marker, StandardCharsets.UTF_8).trim();
            // An empty marker is treated the same as an unknown code.
            return code.isEmpty() ? null : code;
        } catch (IOException e) {
            return null;
        }
    }

    /** 删除激活记录与激活标记；两者均已不存在时返回 {@code true}。不清内存缓存（见 {@link #clear()}）。 */
    public static synchronized boolean deleteFile() {
        Path dir = AppInfo.getConfigDir();
        if (dir == null) return false;
        try {
            Files.deleteIfExists(dir.resolve(LICENSE_FILE));
            // Not reached if deleting license.dat throws, so the marker can survive a false
            // return.
            Files.deleteIfExists(dir.resolve(ACTIVATED_MARKER));
            return true;
        } catch (IOException e) {
            Log.warn(() -> "[PV-LIC] 删除激活记录失败：" + e.getMessage());
            return false;
        }
    }

    /** 丢弃内存缓存，下次 {@link #load()} 重新读盘。 */
    public static synchronized void clear() {
        cached = null;
    }

    /**
     * 记录的令牌在本机验签不通过（另一台机器的记录、伪造或硬件变更）：不向界面透露其授权码。
     */
    public static boolean isLocked() {
        // With no record this is false. Otherwise the token is verified against the current
        // machine code on every call.
        return load().map(r -> !TokenVerifier.verify(r.token(), MachineId.getMachineId())).orElse(false);
    }

    public static Optional<StoredToken> storedToken() {
        return load().map(r -> new StoredToken(r.token()));
    }

    /** 凭证已被服务端否决。 */
    public static boolean isRevoked() {
        return load().map(r -> r.revokedAt() > 0).orElse(false);
    }

    /** 曾经激活过，但激活记录已不在。 */
    public static boolean isCredentialLost() {
        // True when the marker is present but license.dat is missing, unreadable or has no token.
        return hasSavedActivation() && load().isEmpty();
    }

    private static Path configFile(String name) {
        Path dir = AppInfo.getConfigDir();
        // null when the config directory is unavailable; callers treat this as no file.
        return dir == null ? null : dir.resolve(name);
    }
}
