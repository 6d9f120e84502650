/*
 * Runs the child's side of the authentication handshake over its standard streams. It first writes
 * the protocol's bootstrap frame, then reads prefixed lines from the child, hands each to the
 * protocol and writes back any reply. The onAuthenticated callback fires once, as soon as the
 * protocol reports success. Writes from run and send are serialised on one lock and refused after
 * close. Every exit from run ends in close(), and abnormal ends report a transport failure and
 * throw HandoffDenied.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.chat.nativechat.NativeChatHandoffClient.HandoffDenied;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs the authentication protocol over the child's standard streams. */
public final class NativeChatAuthPipe implements AutoCloseable {
    /**
     * fromChild is the child's output and toChild its input; both are owned here and closed by
     * close().
     */
    private final NativeChatAuthProtocol protocol; private final InputStream fromChild; private final OutputStream toChild;
    /**
     * closed is read by the run loop and write and is set once by close; writeLock keeps frames
     * from run and send from interleaving.
     */
    private final AtomicBoolean closed = new AtomicBoolean(); private final Runnable onAuthenticated; private final Object writeLock = new Object();

    /**
     * Uses a no-op callback for callers that do not need to know about authentication.
     */
    public NativeChatAuthPipe(NativeChatAuthProtocol protocol, InputStream fromChild, OutputStream toChild) { this(protocol, fromChild, toChild, () -> {}); }

    public NativeChatAuthPipe(NativeChatAuthProtocol protocol, InputStream fromChild, OutputStream toChild, Runnable onAuthenticated) {
        this.protocol = protocol; this.fromChild = fromChild; this.toChild = toChild; this.onAuthenticated = onAuthenticated;
    }

    public void run() {
        try {
            // notified makes onAuthenticated fire at most once, even though isAuthenticated stays
            // true for every later frame.
            write(protocol.bootstrap()); String line; boolean notified = false;
            while (!closed.get() && (line = readProtocolLine(fromChild)) != null) {
                // Waits at most 20 seconds for the protocol's answer; a null answer means nothing
                // is sent back.
                String reply = protocol.receive(line).block(Duration.ofSeconds(20));
                if (reply != null) write(reply);
                if (!notified && protocol.isAuthenticated()) { notified = true; onAuthenticated.run(); }
            }
            if (closed.get()) return;
            // HandoffDenied is unchecked, so this throw is caught below and reported as HOST_PIPE,
            // not CHILD_EOF.
            if (!protocol.isAuthenticated()) throw new HandoffDenied();
            protocol.transportFailure("CHILD_EOF");
        } catch (Exception ignored) {
            protocol.transportFailure("HOST_PIPE"); throw new HandoffDenied();
        } finally { close(); }
    }

    /**
     * leaseCheckForPipe runs before every frame; the newline terminates the frame and flush
     * delivers it at once.
     */
    private void write(String frame) throws Exception { synchronized (writeLock) {
        if (closed.get()) throw new HandoffDenied();
        protocol.leaseCheckForPipe(); toChild.write((frame + "\n").getBytes(StandardCharsets.UTF_8)); toChild.flush();
    } }

    /** Sends one host command frame to the child. */
    void send(NativeChatHostCommand command) throws Exception { write(protocol.command(command)); }

    @Override public String toString() { return "NativeChatAuthPipe(REDACTED)"; }

    /**
     * Reads one newline-ended line and keeps it only if it starts with the protocol prefix, which
     * stays in the result. At the first byte that breaks the prefix, the rest of the line is
     * dropped (for example "hello" fails at 'h'). Lines shorter than the prefix are also skipped.
     * A kept line longer than MAX_FRAME_BYTES throws. At end of stream, it returns null if nothing
     * was pending, or throws for a prefixed line with no newline.
     */
    static String readProtocolLine(InputStream input) throws Exception {
        byte[] prefix = "GAFCHAT/1 ".getBytes(StandardCharsets.US_ASCII);
        while (true) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(); boolean discarded = false; int value;
            while ((value = input.read()) != -1 && value != '\n') {
                if (discarded) continue;
                int size = buffer.size(); int expected = size < prefix.length ? prefix[size] & 0xff : -1;
                if (size >= prefix.length || value == expected) {
                    if (size >= NativeChatAuthProtocol.MAX_FRAME_BYTES) throw new HandoffDenied();
                    buffer.write(value);
                } else { discarded = true; buffer.reset(); }
            }
            if (value == -1) { if (discarded || buffer.size() == 0) return null; throw new HandoffDenied(); }
            if (discarded || buffer.size() < prefix.length) continue; // Skip lines without the protocol prefix.
            return decodeLine(buffer.toByteArray());
        }
    }

    /**
     * Same length cap and end-of-stream rules, but without any prefix filtering.
     */
    static String readLine(InputStream input) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(); int value;
        while ((value = input.read()) != -1 && value != '\n') {
            if (buffer.size() >= NativeChatAuthProtocol.MAX_FRAME_BYTES) throw new HandoffDenied();
            buffer.write(value);
        }
        if (value == -1 && buffer.size() == 0) return null;
        if (value == -1) throw new HandoffDenied(); return decodeLine(buffer.toByteArray());
    }

    private static String decodeLine(byte[] bytes) throws Exception {
        // Drops one trailing carriage return. Decoding is strict, so malformed UTF-8 throws
        // instead of being replaced.
        int size = bytes.length; if (size > 0 && bytes[size - 1] == '\r') size--;
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, 0, size)).toString();
    }

    @Override public void close() {
        // Only the first call acts. Each stream close swallows its own failure so the other stream
        // still gets closed.
        if (!closed.compareAndSet(false, true)) return; protocol.close();
        try { toChild.close(); } catch (Exception ignored) {} try { fromChild.close(); } catch (Exception ignored) {}
    }
}
