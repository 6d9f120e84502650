/*
 * Encrypts settings values with AES-GCM. Each value is Base64 of a random 12-byte IV followed by
 * the ciphertext and its 128-bit tag. The key is loaded from or created in a file in the
 * preferences folder on first use and then kept in a static field for the life of the process.
 */
package com.alnofen.client.util;

import com.alnofen.client.os.LinuxClientPaths;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Encrypts short secrets kept in settings (saved password, cookies) with AES-GCM under a key that
 * is made once per profile and kept in the profile folder. Values read back must have been
 * encrypted with that key.
 */
public final class CookieCryptoUtil {

  private static final String KEY_FILE = ".secret-key";
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static SecretKey key;

  private CookieCryptoUtil() {
  }

  public static String encrypt(String plainText) {
    try {
      byte[] iv = new byte[IV_LENGTH];
      // A new random IV for each call means that encrypting the same text twice gives different
      // results; GCM requires that an IV is never reused with the same key.
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
      byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
      // Example: a 5-byte text gives 21 bytes of ciphertext with the tag, 33 bytes with the IV,
      // and 44 Base64 characters.
      return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Could not encrypt", e);
    }
  }

  /** The plain text of an encrypted value; "" for null or blank. Fails on a value it cannot decrypt. */
  public static String decrypt(String encrypted) {
    if (encrypted == null || encrypted.isBlank()) {
      return "";
    }
    try {
      // Invalid Base64 makes the decoder throw IllegalArgumentException, the same type as a failed
      // decryption.
      byte[] data = Base64.getDecoder().decode(encrypted.trim());
      // At least the IV and one more byte must be present; the tag check in doFinal then rejects
      // anything that has been altered or cut short.
      if (data.length <= IV_LENGTH) {
        throw new IllegalArgumentException("Encrypted value too short");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
      return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException e) {
      // A wrong key or a changed value fails the GCM tag check, which is a
      // GeneralSecurityException, and so reaches the caller as IllegalArgumentException.
      throw new IllegalArgumentException("Could not decrypt", e);
    }
  }

  /**
   * Synchronized, so two first calls at the same time cannot both create and write different keys;
   * every access to the field goes through this method.
   */
  private static synchronized SecretKey key() throws GeneralSecurityException {
    if (key == null) {
      Path file = LinuxClientPaths.current().preferences().resolve(KEY_FILE);
      try {
        if (Files.isRegularFile(file)) {
          // The file holds the Base64 key bytes; surrounding whitespace is trimmed before
          // decoding.
          key = new SecretKeySpec(Base64.getDecoder().decode(Files.readString(file).trim()), "AES");
        } else {
          KeyGenerator generator = KeyGenerator.getInstance("AES");
          // A new key has 256 bits. Values encrypted with it can only be read back while this file
          // is kept.
          generator.init(256);
          key = generator.generateKey();
          Files.createDirectories(file.getParent());
          Files.writeString(file, Base64.getEncoder().encodeToString(key.getEncoded()));
        }
      } catch (IOException e) {
        // I/O failures are rethrown as GeneralSecurityException, so callers see them as an
        // encryption or decryption error.
        throw new GeneralSecurityException("Could not read or write the key file " + file, e);
      }
    }
    return key;
  }
}
