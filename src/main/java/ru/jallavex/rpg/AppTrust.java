package ru.jallavex.rpg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the page's requests to the game's backend with the app's client key.
 */
final class AppTrust {
    private static final String CLIENT_KEY = "valgreim-android-client-1";

    /**
     * HMAC-SHA256 of the method, path, body and timestamp joined by newlines, as lower-case hex.
     */
    static String sign(String method, String path, String body, String timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(CLIENT_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(String.join("\n", method, path, body, timestamp)
                    .getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (GeneralSecurityException err) {
            throw new IllegalStateException(err);
        }
    }
}
