package com.oracle.iot.opc.demo.client.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the payload of a direct activation: the public half of the gateway's key, a hash of the
 * shared secret, and a signature over both by the gateway's private key.
 */
public class DirectActivationRequestHelper {

    /**
     * Classpath resource holding the gateway's PKCS#8 RSA private key in PEM form.
     */
    public static final String PRIVATE_KEY_FILE_PATH = "gateway_private_key.pem";

    private static final String KEY_ALGORITHM = "RSA";
    private static final String KEY_FORMAT = "X.509";
    private static final String SECRET_HASH_ALGORITHM = "HmacSHA256";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private final String activationId;
    private final String sharedSecret;

    /**
     * The activation token authorizes the request that carries this payload; the payload itself
     * does not hold it.
     */
    public DirectActivationRequestHelper(String activationId, String sharedSecret, String token) {
        this.activationId = activationId;
        this.sharedSecret = sharedSecret;
    }

    public String getDirectActivationPayload(String deviceModel) {
        try {
            RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) AuthenticationHelper.readPrivateKey(
                    getClass().getClassLoader().getResourceAsStream(PRIVATE_KEY_FILE_PATH));
            PublicKey publicKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(
                    new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));

            byte[] secretHash = AuthenticationHelper.hmacSha256(sharedSecret,
                    activationId.getBytes(StandardCharsets.UTF_8));

            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            signed.write((activationId + "\n" + KEY_ALGORITHM + "\n" + KEY_FORMAT + "\n" + SECRET_HASH_ALGORITHM
                    + "\n").getBytes(StandardCharsets.UTF_8));
            signed.write(secretHash);
            signed.write(publicKey.getEncoded());
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(privateKey);
            signature.update(signed.toByteArray());

            JSONObject keyInfo = new JSONObject();
            keyInfo.put("algorithm", KEY_ALGORITHM);
            keyInfo.put("format", KEY_FORMAT);
            keyInfo.put("secretHashAlgorithm", SECRET_HASH_ALGORITHM);
            keyInfo.put("publicKey", Base64.getEncoder().encodeToString(publicKey.getEncoded()));
            JSONObject requestInfo = new JSONObject();
            requestInfo.put("subject", activationId);
            requestInfo.put("subjectPublicKeyInfo", keyInfo);
            requestInfo.put("attributes", new JSONObject());

            JSONObject payload = new JSONObject();
            payload.put("certificationRequestInfo", requestInfo);
            payload.put("signatureAlgorithm", SIGNATURE_ALGORITHM);
            payload.put("signature", Base64.getEncoder().encodeToString(signature.sign()));
            payload.put("deviceModels", new JSONArray().put(deviceModel));
            return payload.toString();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot build the direct activation payload", e);
        }
    }
}
