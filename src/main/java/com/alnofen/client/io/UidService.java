/*
 * Produces device identifiers by running helper executables found through the OperatingSystem
 * bean: a legacy one whose output is returned as is, and a v2 helper beside it, used on Windows
 * and POSIX when present, that either proves a challenge or makes an offer. For a proof the
 * challenge is serialised to JSON, and the helper's signed envelope gets a client_ui marker before
 * being returned. Each v2 failure surfaces as UidVerificationException with an error code.
 */
package com.alnofen.client.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnofen.client.os.OperatingSystem;
import com.alnofen.client.os.OsPosix;
import com.alnofen.client.os.OsUtils;
import com.alnofen.client.os.OsWindows;
import com.alnofen.commons.lobby.DeviceVerificationError;
import com.alnofen.commons.lobby.UidV2Challenge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
@RequiredArgsConstructor
public class UidService {

    /**
     * findAndRegisterModules adds any Jackson modules on the classpath; the mapper is shared
     * across calls.
     */
    private static final ObjectMapper UID_MAPPER = new ObjectMapper().findAndRegisterModules();

    private final OperatingSystem operatingSystem;

    /**
     * Passes the session id as the helper's only argument and returns its output.
     */
    public String generate(String sessionId) throws IOException {
        Path uidPath = operatingSystem.getUidExecutablePath();

        return OsUtils.execAndGetOutput(uidPath.toAbsolutePath().toString(), sessionId);
    }

    /**
     * v2 needs both a Windows or POSIX OS and a regular file with the platform-specific name
     * beside the legacy helper.
     */
    public boolean supportsV2() {
        return (operatingSystem instanceof OsWindows || operatingSystem instanceof OsPosix) && Files.isRegularFile(v2Executable());
    }

    private Path v2Executable() {
        return operatingSystem.getUidExecutablePath().toAbsolutePath()
                .resolveSibling(operatingSystem instanceof OsWindows ? "gaf-uid-v2.exe" : "gaf-uid-v2");
    }

    public String generateV2(UidV2Challenge challenge) throws IOException {
        if (!supportsV2()) throw new UidVerificationException(DeviceVerificationError.MISSING_COMPONENT);
        byte[] request = encodeChallenge(challenge);
        return advertiseLoginUi(UidV2Process.run(List.of(v2Executable().toString(), "prove"),
                request, Duration.ofSeconds(20)));
    }

    // Re-encodes the proof envelope with an added "client_ui" marker.
    static String advertiseLoginUi(String proof) throws IOException {
        try {
            // Input must be "UID2." plus URL-safe Base64 of a JSON object with exactly the text
            // fields payload and signature; any other shape becomes INVALID_RESPONSE.
            if (!proof.startsWith("UID2.")) throw new IllegalArgumentException();
            JsonNode tree = UID_MAPPER.readTree(Base64.getUrlDecoder().decode(proof.substring(5)));
            if (!(tree instanceof ObjectNode envelope) || envelope.size() != 2
                    || !envelope.path("payload").isTextual() || !envelope.path("signature").isTextual()) {
                throw new IllegalArgumentException();
            }
            envelope.put("client_ui", 1);
            // Re-encoded without padding; a result over 131,072 characters, the same cap
            // UidV2Process puts on helper output, is rejected.
            String value = "UID2." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(UID_MAPPER.writeValueAsBytes(envelope));
            if (value.length() > 131_072) throw new IllegalArgumentException();
            return value;
        } catch (IllegalArgumentException | IOException failure) {
            throw new UidVerificationException(DeviceVerificationError.INVALID_RESPONSE);
        }
    }

    static byte[] encodeChallenge(UidV2Challenge challenge) throws IOException {
        return UID_MAPPER.writeValueAsBytes(challenge);
    }

    public String offerV2() throws IOException {
        if (!supportsV2()) throw new UidVerificationException(DeviceVerificationError.MISSING_COMPONENT);
        // Offer mode sends empty stdin and expects a token prefixed "UID2I." instead of "UID2.".
        return UidV2Process.run(List.of(v2Executable().toString(), "offer"), new byte[0],
                Duration.ofSeconds(20), "UID2I.");
    }
}
