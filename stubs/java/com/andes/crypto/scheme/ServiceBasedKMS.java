// Stand-in for the vendor key-management SDK (com.andes.crypto.scheme.ServiceBasedKMS), whose key
// service is not rebuilt. Here the cipher runs in this process: AES-256-GCM under a key derived
// (SHA-256) from the configured public key, a random 12-byte IV before the ciphertext, so that what
// one instance encrypts, an instance with the same key decrypts.
package com.andes.crypto.scheme;

import com.andes.crypto.entity.ConfigureEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServiceBasedKMS {
    private static final int MODE_ENCRYPT = 1;
    private static final int MODE_DECRYPT = 2;
    private static final int IV_LENGTH = 12;

    private final SecretKeySpec key;

    public ServiceBasedKMS(ConfigureEntity configure) throws GeneralSecurityException {
        String publicKey = configure.getPublicKey();
        if (publicKey == null || publicKey.trim().isEmpty()) {
            throw new IllegalArgumentException("public key is empty");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(publicKey.getBytes(StandardCharsets.UTF_8));
        key = new SecretKeySpec(digest, "AES");
    }

    /**
     * A stream of the input encrypted (mode 1) or decrypted (mode 2). The second and fourth
     * arguments (null and false in every call) choose options of the key service; unused here.
     */
    public InputStream newEngineTransCipher(int mode, String keyId, InputStream input, boolean option)
            throws IOException, GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = new byte[IV_LENGTH];
        if (mode == MODE_ENCRYPT) {
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            return new SequenceInputStream(new ByteArrayInputStream(iv), new CipherInputStream(input, cipher));
        }
        if (mode == MODE_DECRYPT) {
            int read = 0;
            while (read < IV_LENGTH) {
                int n = input.read(iv, read, IV_LENGTH - read);
                if (n < 0) {
                    throw new GeneralSecurityException("ciphertext too short");
                }
                read += n;
            }
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            return new CipherInputStream(input, cipher);
        }
        throw new IllegalArgumentException("unknown mode " + mode);
    }
}
