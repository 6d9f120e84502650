/*
 * Checks a manifest's bytes against its Base64 Ed25519 signature. By default the public key is
 * decoded from a bundled text resource, and it is loaded once, in the constructor. verify reports
 * a bad encoding or a failed check as a GeneralSecurityException.
 */
package com.alnofen.client.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verifies an update manifest against its Ed25519 signature using the launcher's bundled public key.
 */
public final class UpdateManifestVerifier {

	static final String PUBLIC_KEY_RESOURCE = "/update-manifest-public-key.txt";

	private final PublicKey publicKey;

	public UpdateManifestVerifier() throws IOException, GeneralSecurityException {
		this(loadBundledPublicKey());
	}

	/**
	 * Package-private, so code in this package can pass a key directly instead of the bundled one.
	 */
	UpdateManifestVerifier(final PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/** @throws GeneralSecurityException when the signature is malformed, changed, or otherwise invalid. */
	public void verify(final byte[] manifest, final byte[] encodedSignature) throws GeneralSecurityException {
		final byte[] signatureBytes;
		try {
			// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks,
			// so a wrapped or newline-terminated signature still decodes.
			signatureBytes = Base64.getMimeDecoder().decode(
					new String(encodedSignature, StandardCharsets.US_ASCII).trim());
		} catch (final IllegalArgumentException e) {
			throw new GeneralSecurityException("The update manifest signature is not valid Base64", e);
		}
		final Signature verifier = Signature.getInstance("Ed25519");
		verifier.initVerify(publicKey);
		verifier.update(manifest);
		if (!verifier.verify(signatureBytes))
			throw new GeneralSecurityException("The update manifest signature is invalid");
	}

	private static PublicKey loadBundledPublicKey() throws IOException, GeneralSecurityException {
		try (InputStream input = UpdateManifestVerifier.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
			if (input == null) throw new IOException("Bundled update public key is missing");
			// All whitespace is stripped because the strict basic decoder below rejects it.
			final String encoded = new String(input.readAllBytes(), StandardCharsets.US_ASCII)
					.replaceAll("\\s+", "");
			if (encoded.isBlank()) throw new IOException("Bundled update public key is empty");
			final byte[] keyBytes;
			try {
				keyBytes = Base64.getDecoder().decode(encoded);
			} catch (final IllegalArgumentException e) {
				throw new IOException("Bundled update public key is not valid Base64", e);
			}
			// The bytes must be an X.509-encoded Ed25519 public key; anything else fails with a
			// GeneralSecurityException.
			return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(keyBytes));
		}
	}
}
