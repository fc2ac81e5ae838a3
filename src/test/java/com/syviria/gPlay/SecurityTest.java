/*
 * Checks Security.verifyPurchase with a freshly generated RSA key pair. A signature made by the
 * test itself must verify, while altered data, an empty signature or non-Base64 text give false. A
 * key string that can't be decoded and parsed as a key throws IOException.
 */
package com.syviria.gPlay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void verifiesPlaySignatures() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // NO_WRAP keeps the Base64 on one line; verifyPurchase decodes with DEFAULT, which accepts
        // it either way.
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"gem_100\",\"purchaseToken\":\"token-1\"}";
        // The test signs with SHA1withRSA, the same algorithm verifyPurchase checks with; with any
        // other algorithm the valid case would fail.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(publicKey, data, signature));
        assertFalse(Security.verifyPurchase(publicKey, data.replace("gem_100", "gem_500"), signature));
        assertFalse(Security.verifyPurchase(publicKey, data, ""));
        assertFalse(Security.verifyPurchase(publicKey, data, "not base64!"));
    }

    @Test
    public void refusesTheShippedPlaceholderKey() {
        assertThrows(IOException.class, () -> Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", "{}", ""));
    }
}
