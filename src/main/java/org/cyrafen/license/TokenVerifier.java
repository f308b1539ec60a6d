/*
 * Checks a token string offline by parsing it, requiring its mid to equal the given machine ID,
 * looking up the public key by kid, and verifying the Ed25519 signature over the raw payload
 * bytes. Failures found along the way give false instead of an exception, so callers such as
 * LicenseClient.activate work with a boolean.
 */
package org.cyrafen.license;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

/**
 * 令牌离线验签：令牌须绑定本机机器码，且其 Ed25519 签名能被本程序持有的、与令牌 kid 对应的公钥验证。
 *
 * <p>本程序不内置任何公钥（{@link #KEYS} 为空），因此任何令牌都验签失败，不会得到 PAID。
 */
public final class TokenVerifier {

    /** 签发公钥（X.509 编码），按 kid 索引。 */
    private static final Map<String, byte[]> KEYS = Map.of();

    private TokenVerifier() {}

    /** 验签通过返回 {@code true}；失败即伪造、硬件变更或无对应公钥。 */
    public static boolean verify(String token, String machineId) {
        LicenseToken t = LicenseToken.parse(token);
        if (t == null || !t.machineId().equals(machineId)) return false;
        // An unknown kid fails here, before any key decoding or signature work.
        byte[] key = KEYS.get(t.keyId());
        if (key == null) return false;
        try {
            PublicKey pk = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key));
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(pk);
            sig.update(t.payload());
            return sig.verify(t.signature());
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
