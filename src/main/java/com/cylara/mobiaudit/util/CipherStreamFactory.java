package com.cylara.mobiaudit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.cylara.mobiaudit.AuditApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps streams of the app's own files (profiles, per-profile data) in AES encryption when the
 * app runs with encryption on. The key is made on first use and kept in the app's private
 * preferences; each encrypted file starts with its own random 16-byte IV.
 */
public final class CipherStreamFactory {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final int KEY_BITS = 256;

    private static final String PREFS_NAME = "cipher_stream_key";
    private static final String PREF_KEY = "key";

    private static SecretKey key;

    private CipherStreamFactory() {
    }

    /**
     * Reads the IV from the head of the stream and returns a stream of the decrypted content.
     * Throws IOException when the stream is too short or the cipher cannot be set up.
     */
    public static InputStream decryptingStream(InputStream in) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        // readFully throws EOFException, an IOException, when the stream holds fewer than 16
        // bytes, so an empty or truncated file fails here rather than inside the cipher.
        new DataInputStream(in).readFully(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV must be the 16 bytes that encryptingStream wrote first. Any other key, for
            // example after the preferences were cleared, gives garbage or a padding error while
            // reading.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(iv));
            return new CipherInputStream(in, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot set up decryption", e);
        }
    }

    /**
     * Writes a fresh IV to the stream and returns a stream that encrypts what is written to it.
     * The returned stream must be closed to write the last block; closing it also closes out.
     */
    public static OutputStream encryptingStream(OutputStream out) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV for every stream, so two files with the same content still encrypt
        // differently.
        new SecureRandom().nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            // The IV is written only after init succeeded, so a failed setup puts nothing into
            // out.
            out.write(iv);
            return new CipherOutputStream(out, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot set up encryption", e);
        }
    }

    /**
     * Loads the key from the private preferences, creating and storing a new random key on the
     * first call of the installation.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        // The key is cached after the first load. Being synchronized, two threads on first use
        // cannot each generate and store a different key.
        if (key != null) {
            return key;
        }
        Context context = AuditApplication.getAppContext();
        if (context == null) {
            throw new GeneralSecurityException("Application context not ready, no key store");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREF_KEY, null);
        if (stored != null) {
            // NO_WRAP matches the encoding used when the key was stored.
            key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_BITS, new SecureRandom());
            SecretKey newKey = generator.generateKey();
            // commit, not apply: the key must be on disk before anything is encrypted with it
            if (!prefs.edit().putString(PREF_KEY, Base64.encodeToString(newKey.getEncoded(), Base64.NO_WRAP)).commit()) {
                throw new GeneralSecurityException("Cannot store the encryption key");
            }
            // The key is cached only after commit succeeded, so a failed store leaves it null and
            // the next call tries again.
            key = newKey;
        }
        return key;
    }
}
