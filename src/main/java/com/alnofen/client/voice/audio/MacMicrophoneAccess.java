/*
 * Reports and requests microphone permission through a native helper loaded on first use on macOS,
 * and answers AUTHORIZED elsewhere. request shares one pending future among concurrent callers and
 * holds the callback in a static field until it fires or the native call fails.
 */
package com.alnofen.client.voice.audio;

import com.sun.jna.Callback;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * Bridge to the native macOS microphone authorization helper.
 * On other platforms access is reported as authorized.
 */
public final class MacMicrophoneAccess {
    /**
     * Status code that callers compare results against.
     */
    public static final int AUTHORIZED = 3;

    private static CompletableFuture<Integer> pending;
    /**
     * Kept strongly reachable so JNA's callback object is not garbage-collected while native code
     * may still call it.
     */
    private static Reply retainedReply;

    private MacMicrophoneAccess() {}

    public interface Api extends Library {
        int gaf_microphone_status();
        int gaf_microphone_purpose_declared();
        void gaf_microphone_request(Reply callback);
    }

    public interface Reply extends Callback {
        void invoke(int status);
    }

    /**
     * Holder class defers loading the library until a macOS path first touches API; the path comes
     * from the nativeDir property, defaulting to lib.
     */
    private static class Holder {
        static final Api API = Native.load(
                Path.of(System.getProperty("nativeDir", "lib"))
                        .resolve("libgaf_macos.dylib").toAbsolutePath().toString(),
                Api.class);
    }

    public static int status() {
        return Platform.isMac() ? Holder.API.gaf_microphone_status() : AUTHORIZED;
    }

    public static boolean purposeDeclared() {
        // Any non-zero native result counts as declared.
        return !Platform.isMac() || Holder.API.gaf_microphone_purpose_declared() != 0;
    }

    public static synchronized CompletableFuture<Integer> request() {
        if (!Platform.isMac()) return CompletableFuture.completedFuture(AUTHORIZED);
        // Concurrent callers share the request already in flight.
        if (pending != null) return pending;

        int status = status();
        // Only status 0 starts a native request; any other status is returned at once.
        if (status != 0) return CompletableFuture.completedFuture(status);

        var result = new CompletableFuture<Integer>();
        pending = result;
        // Shared state is cleared only if this is still the current request; the future completes
        // outside the lock.
        retainedReply = (code) -> {
            synchronized (MacMicrophoneAccess.class) {
                if (pending == result) {
                    pending = null;
                    retainedReply = null;
                }
            }
            result.complete(code);
        };
        // CallbackThreadInitializer(true) makes the native callback thread a daemon.
        Native.setCallbackThreadInitializer(retainedReply, new CallbackThreadInitializer(true));
        try {
            Holder.API.gaf_microphone_request(retainedReply);
        } catch (Throwable throwable) {
            pending = null;
            retainedReply = null;
            result.completeExceptionally(throwable);
        }
        return result;
    }
}
