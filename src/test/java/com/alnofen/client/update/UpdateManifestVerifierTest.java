/*
 * Signs manifest bytes with freshly generated Ed25519 keys and checks that UpdateManifestVerifier
 * accepts only a Base64 signature made by its own key over exactly those bytes.
 */
package com.alnofen.client.update;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/** An incremental update is staged only from a manifest signed with the release key. */
class UpdateManifestVerifierTest {

  /**
   * JUnit creates a new instance for each test method by default, so every test gets its own key
   * pair, and the verifier is built from its public half.
   */
  private final KeyPair releaseKey = generateKey();
  private final byte[] manifest = "{\"formatVersion\":1,\"version\":\"2.0.0\"}".getBytes(StandardCharsets.UTF_8);

  @Test
  void acceptsTheSignatureOfTheExactManifestBytes() throws Exception {
    UpdateManifestVerifier verifier = new UpdateManifestVerifier(releaseKey.getPublic());
    assertDoesNotThrow(() -> verifier.verify(manifest, sign(manifest, releaseKey)));
  }

  @Test
  void refusesAChangedManifestAnotherKeyAndGarbage() throws Exception {
    UpdateManifestVerifier verifier = new UpdateManifestVerifier(releaseKey.getPublic());
    byte[] changed = "{\"formatVersion\":1,\"version\":\"6.6.6\"}".getBytes(StandardCharsets.UTF_8);
    // A valid signature of the original bytes must fail once the bytes name a different version.
    assertThrows(GeneralSecurityException.class, () -> verifier.verify(changed, sign(manifest, releaseKey)));
    assertThrows(GeneralSecurityException.class, () -> verifier.verify(manifest, sign(manifest, generateKey())));
    // Input that is not Base64 at all must also surface as a GeneralSecurityException rather than
    // as a decoding error.
    assertThrows(GeneralSecurityException.class, () -> verifier.verify(manifest, "not base64 %%".getBytes(StandardCharsets.US_ASCII)));
  }

  private static byte[] sign(byte[] data, KeyPair key) throws GeneralSecurityException {
    Signature signature = Signature.getInstance("Ed25519");
    signature.initSign(key.getPrivate());
    signature.update(data);
    // The raw signature is returned Base64-encoded as bytes, which is the form verify takes as its
    // second argument.
    return Base64.getEncoder().encode(signature.sign());
  }

  private static KeyPair generateKey() {
    try {
      return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    } catch (GeneralSecurityException e) {
      // Wraps the checked exception so that the method can be used in a field initializer.
      throw new IllegalStateException(e);
    }
  }
}
