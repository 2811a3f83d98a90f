/*
 * Encrypts strings with AES-GCM under a key and additional data taken from the definitions
 * interface, returning Base64 of a random IV followed by ciphertext and tag. Decryption accepts
 * that layout and also data with no leading IV, which uses the fixed IV instead. Hashing gives
 * lowercase hex, and unique IDs are hashes of random UUIDs and clock readings.
 */
package drasatro.portal.webappsecurity;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

/**
 * {@code PortalSecurityFactory} incorporates different kinds of security functionalities.
 */
@Component
public class PortalSecurityFactory implements PortalWebAppSecurityDefinitions {

    private Base64.Decoder decoder = Base64.getDecoder();
    private Base64.Encoder encoder = Base64.getEncoder();
    /**
     * Decrypt relies on this same length to split the IV prefix off the data.
     */
    private static final int GCM_IV_LENGTH = 12;
    private final SecureRandom secureRandom = new SecureRandom();
    
    /**
     * Encrypt 
     * @return {@code String}
     * @throws Exception
     */
    public String encrypt(String plainText) throws Exception {

        // Uses the platform default charset, which decrypt's new String also uses, so a round trip
        // needs the same default.
        byte[] in = plainText.getBytes();
        byte[] ivx = new byte[GCM_IV_LENGTH];
        // A fresh IV on each call, because GCM needs a distinct IV for every encryption under one
        // key.
        secureRandom.nextBytes(ivx);
        byte[] key = decoder.decode(KEY);
        byte[] aad = decoder.decode(AAD);

        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, 0, key.length, SECRET_KEY_ALGORIHM);
        // With a 128-bit tag, a 5-byte plaintext gives 12 + 5 + 16 = 33 bytes, or 44 Base64
        // characters.
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivx);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec);

        cipher.updateAAD(aad);
        byte[] output = cipher.doFinal(in);

        byte[] result = new byte[ivx.length + output.length];
        System.arraycopy(ivx, 0, result, 0, ivx.length);
        System.arraycopy(output, 0, result, ivx.length, output.length);

        return encoder.encodeToString(result);
    }

    public String decrypt(String cipherText) throws Exception {

        byte[] in = decoder.decode(cipherText);
        byte[] key = decoder.decode(KEY);
        byte[] aad = decoder.decode(AAD);

        // Only data longer than the IV is tried as IV-prefixed. A tag failure falls through to the
        // fixed-IV path, and a second failure propagates.
        if (in.length > GCM_IV_LENGTH) {
            try {
                byte[] ivx = Arrays.copyOfRange(in, 0, GCM_IV_LENGTH);
                return new String(decrypt(in, GCM_IV_LENGTH, ivx, key, aad));
            } catch (AEADBadTagException e) {
                // data written without a leading IV
            }
        }

        return new String(decrypt(in, 0, decoder.decode(IV), key, aad));
    }

    private byte[] decrypt(byte[] in, int offset, byte[] ivx, byte[] key, byte[] aad) throws Exception {
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, 0, key.length, SECRET_KEY_ALGORIHM);
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivx);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);

        cipher.updateAAD(aad);
        // doFinal checks the tag and throws AEADBadTagException on a mismatch.
        return cipher.doFinal(in, offset, in.length - offset);
    }
    
    public String hash(Object input) throws Exception {
        // Byte arrays are hashed as they are and other objects through toString. A null input
        // throws NullPointerException.
        byte[] in = (input instanceof byte[]) ? (byte[]) input : input.toString().getBytes();
        MessageDigest messageDigest = MessageDigest.getInstance(HASH_ALGORITHM);
        byte[] result = messageDigest.digest(in);
        // SHA3-256 gives 32 bytes, so the result is 64 hex characters.
        return HexFormat.of().formatHex(result);
    }
    
    public String uniqueID() {
        try {
            return hash(String.format("%s-%s-%s-%d-%d-%d-%s",
                    UUID.randomUUID(),
                    UUID.randomUUID(),
                    UUID.randomUUID(),
                    System.currentTimeMillis(),
                    System.nanoTime(),
                    System.nanoTime(),
                    UUID.randomUUID()));
        } catch (Exception e) {
            // Wraps checked failures such as an unavailable algorithm.
            throw new RuntimeException(e);
        }        
    }
    
}
