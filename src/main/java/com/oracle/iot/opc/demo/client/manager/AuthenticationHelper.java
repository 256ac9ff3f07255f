package com.oracle.iot.opc.demo.client.manager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Client assertions (JWTs) for the OAuth2 token request: base64url(header).base64url(claims).
 * base64url(signature), without padding. Issuer and subject are the device, the audience is the
 * token endpoint, and the assertion expires after 15 minutes.
 */
public class AuthenticationHelper {

    private static final long ASSERTION_LIFETIME_SECONDS = 15 * 60;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A new random shared secret for one device: 32 random bytes, base64url-encoded.
     */
    public static String createSharedSecret() {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        return encode(secret);
    }

    /**
     * Signed with HMAC-SHA256 keyed by the device's shared secret.
     */
    public static String getClientAssertionForActivation(String sharedSecret, String activationId) {
        try {
            String unsigned = unsignedAssertion("HS256", activationId);
            return unsigned + "." + encode(hmacSha256(sharedSecret, unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the activation assertion", e);
        }
    }

    /**
     * Signed with SHA256withRSA by the PKCS#8 RSA private key read from the stream.
     */
    public static String getClientAssertionForMessaging(InputStream privateKey, String deviceId) {
        try {
            String unsigned = unsignedAssertion("RS256", deviceId);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(readPrivateKey(privateKey));
            signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
            return unsigned + "." + encode(signature.sign());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot sign the messaging assertion", e);
        }
    }

    /**
     * Reads a PEM ("-----BEGIN PRIVATE KEY-----") PKCS#8 RSA private key and closes the stream.
     */
    static PrivateKey readPrivateKey(InputStream in) throws IOException, GeneralSecurityException {
        try (InputStream pem = in) {
            String text = new String(pem.readAllBytes(), StandardCharsets.US_ASCII);
            String base64 = text.replaceAll("-----[A-Z ]+-----", "");
            byte[] der = Base64.getMimeDecoder().decode(base64);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
    }

    /**
     * HMAC-SHA256 of the data keyed by the UTF-8 bytes of the shared secret.
     */
    static byte[] hmacSha256(String sharedSecret, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static String unsignedAssertion(String algorithm, String deviceId) {
        JSONObject header = new JSONObject();
        header.put("typ", "JWT");
        header.put("alg", algorithm);
        JSONObject claims = new JSONObject();
        claims.put("iss", deviceId);
        claims.put("sub", deviceId);
        claims.put("aud", IOTCSAccessManager.URL_POST_TOKEN);
        claims.put("exp", System.currentTimeMillis() / 1000 + ASSERTION_LIFETIME_SECONDS);
        return encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
