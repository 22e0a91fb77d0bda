/*
 * Stand-in for the key-management SDK's service-based scheme: on a device the key service hands out
 * the data key for the configured public key; here that key is derived on this machine (SHA-256 of
 * the environment and the public key) and the streams are AES-GCM: mode 1 encrypts (12-byte IV,
 * then the ciphertext), mode 2 decrypts that form.
 */
package com.andes.crypto.scheme;

import com.andes.crypto.entity.ConfigureEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServiceBasedKMS {
    public static final int MODE_ENCRYPT = 1;
    public static final int MODE_DECRYPT = 2;
    private static final int IV_LENGTH = 12;
    private final SecretKeySpec key;

    public ServiceBasedKMS(ConfigureEntity config) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (config.getEnvironment() + ":" + config.getPublicKey()).getBytes(StandardCharsets.UTF_8));
        key = new SecretKeySpec(digest, "AES");
    }

    /** The input encrypted or decrypted; associatedData (may be null) is authenticated with it. */
    public InputStream newEngineTransCipher(int mode, byte[] associatedData, InputStream input, boolean closeInput)
            throws IOException, GeneralSecurityException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = input.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        if (closeInput) {
            input.close();
        }
        byte[] bytes = buffer.toByteArray();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == MODE_ENCRYPT) {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            if (associatedData != null) {
                cipher.updateAAD(associatedData);
            }
            byte[] sealed = cipher.doFinal(bytes);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return new ByteArrayInputStream(out);
        }
        if (mode != MODE_DECRYPT || bytes.length < IV_LENGTH) {
            throw new GeneralSecurityException("bad mode or input");
        }
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
        if (associatedData != null) {
            cipher.updateAAD(associatedData);
        }
        return new ByteArrayInputStream(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH));
    }
}
