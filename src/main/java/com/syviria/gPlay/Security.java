/*
 * Checks a purchase's signed JSON against its Base64 signature with SHA1withRSA, using an RSA
 * public key given as Base64-encoded X.509 bytes.
 */
package com.syviria.gPlay;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 在设备上用Google Play给出的RSA公钥校验订单签名
 */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @param base64PublicKey Base64编码的X.509 RSA公钥
     * @param signedData 订单的原始json
     * @param signature Base64编码的签名
     * @return 签名与数据相符时为true
     * @throws IOException 公钥无法解码或解析
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        PublicKey key;
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // Failures to decode or parse the key become an IOException, so a caller can tell a
            // bad key apart from a bad signature, which only yields false.
            throw new IOException("Invalid key specification: " + e);
        }
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The signature must have been made with SHA1withRSA over the UTF-8 bytes of exactly
            // this string; changing one product id, as SecurityTest does, gives false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return false;
        }
    }
}
