/*
 * Parses a license token string into its three payload fields, keeping the decoded payload bytes
 * and the signature for TokenVerifier. parse is the only way to build an instance, and it returns
 * null instead of throwing on any malformed input. The accessors other than code are
 * package-private, so the machine ID, key ID and raw bytes stay inside this package.
 */
package org.cyrafen.license;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * 授权服务器签发的令牌：{@code base64url(载荷).base64url(签名)}。
 *
 * <p>载荷为 UTF-8 的 key=value 行：{@code code}（授权码）、{@code mid}（绑定的机器码）、
 * {@code kid}（签发密钥编号）。解析不验签，验签见 {@link TokenVerifier}。
 */
public final class LicenseToken {

    private final String code;
    private final String machineId;
    private final String keyId;
    /**
     * Kept as the exact decoded bytes because the signature is checked against these bytes, not
     * against the parsed properties.
     */
    private final byte[] payload;
    private final byte[] signature;

    private LicenseToken(String code, String machineId, String keyId, byte[] payload, byte[] signature) {
        this.code = code;
        this.machineId = machineId;
        this.keyId = keyId;
        this.payload = payload;
        this.signature = signature;
    }

    /** 解析令牌；格式不符或缺字段返回 {@code null}。 */
    public static LicenseToken parse(String raw) {
        if (raw == null) return null;
        // "abc." splits to one part, since trailing empty strings are dropped, so it is rejected
        // along with tokens that have no dot or more than one.
        String[] parts = raw.trim().split("\\.");
        if (parts.length != 2) return null;
        try {
            // The URL-safe decoder throws on characters outside its alphabet, which the catch
            // below turns into null.
            Base64.Decoder dec = Base64.getUrlDecoder();
            byte[] payload = dec.decode(parts[0]);
            byte[] signature = dec.decode(parts[1]);
            Properties p = new Properties();
            p.load(new StringReader(new String(payload, StandardCharsets.UTF_8)));
            String code = p.getProperty("code", "");
            String mid = p.getProperty("mid", "");
            String kid = p.getProperty("kid", "");
            // The empty defaults make a missing field fail this check just like an empty one.
            if (code.isEmpty() || mid.isEmpty() || kid.isEmpty()) return null;
            return new LicenseToken(code, mid, kid, payload, signature);
        } catch (Exception e) {
            return null;
        }
    }

    /** 令牌内的授权码。 */
    public String code() { return code; }

    String machineId() { return machineId; }

    String keyId() { return keyId; }

    /**
     * Returns the internal array without copying, so callers must not modify it.
     */
    byte[] payload() { return payload; }

    byte[] signature() { return signature; }
}
