/*
 * Stand-in for a MongoDB server, for trying and testing the portal on a machine without one.
 * This file: the server side of SCRAM-SHA-256 (RFC 5802, RFC 7677) for one user.
 */
package drasatro.standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.mongodb.internal.authentication.SaslPrep;

import de.bwaldvogel.mongo.exception.MongoServerError;

/**
 * Keys are derived once at start: a random salt fixed for the life of the process (so the driver's
 * cache of salted passwords hits) and 4096 iterations, the minimum the driver accepts.
 */
final class Scram {

    static final String MECHANISM = "SCRAM-SHA-256";
    /**
     * The count is the same for every credential, while MongoDB takes it from its
     * scramSHA256IterationCount setting, which defaults to 15000.
     */
    private static final int ITERATIONS = 4096;
    private static final String GS2_HEADER = "n,,";

    private final String user;
    private final String saltBase64;
    private final byte[] storedKey;
    private final byte[] serverKey;
    private final SecureRandom random = new SecureRandom();

    /** One conversation, from saslStart to the last saslContinue, on one connection. */
    static final class Conversation {
        final String clientFirstBare;
        final String serverFirst;
        final String nonce;
        final boolean skipEmptyExchange;
        boolean proofChecked;

        Conversation(String clientFirstBare, String serverFirst, String nonce, boolean skipEmptyExchange) {
            this.clientFirstBare = clientFirstBare;
            this.serverFirst = serverFirst;
            this.nonce = nonce;
            this.skipEmptyExchange = skipEmptyExchange;
        }
    }

    Scram(String user, String password) {
        this.user = user;
        // The salt lives only in memory, so each restart changes it, while MongoDB keeps each
        // user's salt with the stored credentials.
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        this.saltBase64 = Base64.getEncoder().encodeToString(salt);
        try {
            PBEKeySpec spec = new PBEKeySpec(SaslPrep.saslPrepStored(password).toCharArray(), salt, ITERATIONS, 256);
            byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            this.storedKey = MessageDigest.getInstance("SHA-256").digest(hmac(saltedPassword, "Client Key"));
            this.serverKey = hmac(saltedPassword, "Server Key");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SCRAM-SHA-256 is not available in this JVM", e);
        }
    }

    /** client-first-message "n,,n=USER,r=CNONCE" in, conversation (holding server-first-message) out. */
    Conversation start(byte[] payload, boolean skipEmptyExchange) {
        String message = new String(payload, StandardCharsets.UTF_8);
        if (!message.startsWith(GS2_HEADER)) {
            throw failed();
        }
        String clientFirstBare = message.substring(GS2_HEADER.length());
        Map<String, String> attributes = parse(clientFirstBare);
        String name = attributes.get("n");
        String clientNonce = attributes.get("r");
        if (name == null || clientNonce == null || clientNonce.isEmpty()
                || !user.equals(name.replace("=2C", ",").replace("=3D", "="))) {
            throw failed();
        }
        byte[] serverNonce = new byte[24];
        random.nextBytes(serverNonce);
        String nonce = clientNonce + Base64.getEncoder().encodeToString(serverNonce);
        String serverFirst = "r=" + nonce + ",s=" + saltBase64 + ",i=" + ITERATIONS;
        return new Conversation(clientFirstBare, serverFirst, nonce, skipEmptyExchange);
    }

    /** client-final-message "c=biws,r=NONCE,p=PROOF" in, server-final-message "v=SIGNATURE" out. */
    byte[] finish(Conversation conversation, byte[] payload) {
        String message = new String(payload, StandardCharsets.UTF_8);
        int proofAt = message.lastIndexOf(",p=");
        if (proofAt < 0) {
            throw failed();
        }
        String withoutProof = message.substring(0, proofAt);
        Map<String, String> attributes = parse(withoutProof);
        String channelBinding = Base64.getEncoder().encodeToString(GS2_HEADER.getBytes(StandardCharsets.UTF_8));
        if (!channelBinding.equals(attributes.get("c")) || !conversation.nonce.equals(attributes.get("r"))) {
            throw failed();
        }
        byte[] proof;
        try {
            proof = Base64.getDecoder().decode(message.substring(proofAt + 3));
        } catch (IllegalArgumentException e) {
            throw failed();
        }
        String authMessage = conversation.clientFirstBare + "," + conversation.serverFirst + "," + withoutProof;
        byte[] clientSignature = hmac(storedKey, authMessage);
        if (proof.length != clientSignature.length) {
            throw failed();
        }
        byte[] clientKey = new byte[proof.length];
        for (int i = 0; i < proof.length; i++) {
            clientKey[i] = (byte) (proof[i] ^ clientSignature[i]);
        }
        if (!MessageDigest.isEqual(sha256(clientKey), storedKey)) {
            throw failed();
        }
        conversation.proofChecked = true;
        String serverFinal = "v=" + Base64.getEncoder().encodeToString(hmac(serverKey, authMessage));
        return serverFinal.getBytes(StandardCharsets.UTF_8);
    }

    static MongoServerError failed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static Map<String, String> parse(String message) {
        Map<String, String> attributes = new HashMap<>();
        for (String part : message.split(",")) {
            int eq = part.indexOf('=');
            if (eq == 1) {
                attributes.put(part.substring(0, 1), part.substring(2));
            }
        }
        return attributes;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
