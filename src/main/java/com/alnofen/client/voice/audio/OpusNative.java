package com.alnofen.client.voice.audio;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Low-level JNA binding to the native libopus shared library.
 *
 * <p>Library search order (first match wins):
 * <ol>
 *   <li>the directory passed to {@link #tryLoad(String)}, if given</li>
 *   <li>{@code natives/} relative to the working directory</li>
 *   <li>{@code build/resources/native/}</li>
 *   <li>the bare library name {@code opus}</li>
 * </ol>
 */
@Slf4j
public class OpusNative {

    // -----------------------------------------------------------------------
    // Application type constants
    // -----------------------------------------------------------------------

    /** Voice-over-IP / low-latency application. */
    public static final int OPUS_APPLICATION_VOIP = 2048;

    /** High-fidelity audio application. */
    public static final int OPUS_APPLICATION_AUDIO = 2049;

    // -----------------------------------------------------------------------
    // Bandwidth constants
    // -----------------------------------------------------------------------

    /** 4 kHz bandwidth. */
    public static final int OPUS_BANDWIDTH_NARROWBAND = 1101;
    /** 6 kHz bandwidth. */
    public static final int OPUS_BANDWIDTH_MEDIUMBAND = 1102;
    /** 8 kHz bandwidth. */
    public static final int OPUS_BANDWIDTH_WIDEBAND = 1103;
    /** 12 kHz bandwidth. */
    public static final int OPUS_BANDWIDTH_SUPERWIDEBAND = 1104;
    /** 20 kHz bandwidth. */
    public static final int OPUS_BANDWIDTH_FULLBAND = 1105;

    // -----------------------------------------------------------------------
    // Encoder CTL request codes
    // -----------------------------------------------------------------------

    /** Set target bitrate in bits/s. */
    public static final int OPUS_SET_BITRATE_REQUEST = 4002;
    /** Set maximum allowed bandwidth. */
    public static final int OPUS_SET_MAX_BANDWIDTH_REQUEST = 4004;
    /** Enable or disable Variable Bit Rate (CBR if 0). */
    public static final int OPUS_SET_VBR_REQUEST = 4006;
    /** Set encoder complexity (0–10). */
    public static final int OPUS_SET_COMPLEXITY_REQUEST = 4010;
    /** Enable or disable in-band Forward Error Correction (1 = on). */
    public static final int OPUS_SET_INBAND_FEC_REQUEST = 4012;
    /** Set expected packet loss percentage (0–100). */
    public static final int OPUS_SET_PACKET_LOSS_PERC_REQUEST = 4014;

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private final NativeLibrary lib;

    private final Function    fnEncoderCreate;
    private final EncoderControl encoderControl;
    private final Function    fnEncode;
    private final Function    fnEncoderDestroy;

    private final Function fnDecoderCreate;
    private final Function fnDecode;
    private final Function fnDecoderDestroy;

    private final Function fnGetVersion;

    // -----------------------------------------------------------------------
    // Control interface
    // -----------------------------------------------------------------------

    /**
     * JNA mapping for the variadic {@code opus_encoder_ctl}.
     *
     * <p>The varargs are mapped by their runtime type, so an {@link Integer}
     * is passed as a 32-bit {@code int} (setters) and an {@link IntByReference}
     * as an {@code int*} (getters).
     */
    public interface EncoderControl extends Library {
        int opus_encoder_ctl(Pointer st, int request, Object... value);
    }

    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------

    private OpusNative(NativeLibrary lib) {
        this.lib = lib;

        this.fnEncoderCreate  = lib.getFunction("opus_encoder_create");
        // opus_encoder_ctl is variadic, so it is bound through a JNA Library interface rather than
        // a plain Function. Loading by the same file path (or bare file name, when the system search
        // found it) and options binds it to the same library that provided the other symbols.
        File libFile = lib.getFile();
        String libPath = libFile.getParent() == null ? libFile.getPath() : libFile.getAbsolutePath();
        this.encoderControl   = Native.load(libPath, EncoderControl.class, lib.getOptions());
        this.fnEncode         = lib.getFunction("opus_encode");
        this.fnEncoderDestroy = lib.getFunction("opus_encoder_destroy");

        this.fnDecoderCreate  = lib.getFunction("opus_decoder_create");
        this.fnDecode         = lib.getFunction("opus_decode");
        this.fnDecoderDestroy = lib.getFunction("opus_decoder_destroy");

        this.fnGetVersion     = lib.getFunction("opus_get_version_string");
    }

    // -----------------------------------------------------------------------
    // Factory
    // -----------------------------------------------------------------------

    /**
     * Attempts to load the native libopus library.
     *
     * @param nativesDirProperty directory to search first (may be null or empty)
     * @return a loaded {@code OpusNative}, or {@code null} if libopus could not
     *         be found on any search path
     */
    public static OpusNative tryLoad(String nativesDirProperty) {
        List<String> searchPaths = buildSearchPaths(nativesDirProperty);

        for (String path : searchPaths) {
            try {
                // Throws UnsatisfiedLinkError when nothing loads from this path. It is caught
                // below, so the loop moves on to the next candidate.
                NativeLibrary nativeLib = NativeLibrary.getInstance(path);
                // The constructor looks up every symbol eagerly. A library that loads but lacks
                // any of them fails here and is skipped rather than failing later at first use.
                OpusNative instance = new OpusNative(nativeLib);
                // The version call stays inside the try, so a library whose functions cannot be
                // invoked is also treated as not found.
                log.info("Loaded native libopus from '{}': {}", path, instance.getVersionString());
                return instance;
            } catch (UnsatisfiedLinkError | Exception e) {
                log.debug("Could not load opus from '{}': {}", path, e.getMessage());
            }
        }

        log.warn("Native libopus not found — falling back to Concentus. "
                + "Searched: {}", searchPaths);
        // Null is the only failure signal. Callers must check it and use their own fallback,
        // because this method never throws for a missing library.
        return null;
    }

    /**
     * Builds the ordered list of paths to attempt when loading {@code libopus}.
     *
     * <p>Search order:
     * <ol>
     *   <li>Configured directory, if given</li>
     *   <li>{@code natives/} relative to the working directory</li>
     *   <li>{@code build/resources/native/}</li>
     *   <li>Bare library name, resolved by JNA's library search</li>
     * </ol>
     */
    private static List<String> buildSearchPaths(String nativesDirProperty) {
        List<String> paths = new ArrayList<>();

        // Each platform gets its own file name. These names are only used for the directory
        // candidates; the bare name "opus" last in the list is left to JNA's own name mapping.
        String libName = isWindows() ? "opus.dll"
                       : Platform.isMac() ? "libopus.0.dylib"
                       : "libopus.so.0";

        // 1. Configured directory
        if (nativesDirProperty != null && !nativesDirProperty.isEmpty()) {
            // A null or empty directory adds no entry, so the search starts at natives/.
            paths.add(nativesDirProperty + File.separator + libName);
        }

        // 2. natives/ relative to the working directory
        paths.add("natives" + File.separator + libName);

        // 3. Build output directory
        paths.add("build" + File.separator + "resources" + File.separator
                + "native" + File.separator + libName);

        // 4. Bare name — let JNA resolve it via the system library paths
        paths.add("opus");

        return paths;
    }

    /** Returns {@code true} on Windows, based on the {@code os.name} system property. */
    private static boolean isWindows() {
        // A missing os.name is read as "" and treated as not Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    // -----------------------------------------------------------------------
    // Encoder API
    // -----------------------------------------------------------------------

    /**
     * Creates a native Opus encoder.
     *
     * @param sampleRate  sample rate in Hz (must match PCM input)
     * @param channels    number of audio channels (1 or 2)
     * @param application {@link #OPUS_APPLICATION_VOIP} or {@link #OPUS_APPLICATION_AUDIO}
     * @return opaque encoder handle
     * @throws RuntimeException if {@code opus_encoder_create} fails
     */
    public Pointer encoderCreate(int sampleRate, int channels, int application) {
        // Receives the native error code through an int*. It starts at 0 so a call that leaves it
        // untouched is judged by the returned pointer alone.
        IntByReference err = new IntByReference(0);
        Pointer enc = (Pointer) fnEncoderCreate.invoke(
                Pointer.class,
                new Object[]{sampleRate, channels, application, err});
        // A null handle or a non-zero error code both count as failure. Nothing is returned to the
        // caller in that case.
        if (enc == null || err.getValue() != 0) {
            throw new RuntimeException("opus_encoder_create failed: error=" + err.getValue());
        }
        return enc;
    }

    /**
     * Sets an encoder integer parameter (e.g. bitrate, complexity, VBR).
     *
     * <p>Calls {@code opus_encoder_ctl(enc, request, value)} with a single
     * integer value argument as used by {@code OPUS_SET_*} setter macros.
     *
     * @param encoder encoder handle
     * @param request the {@code OPUS_SET_*} constant
     * @param value   integer value to apply
     */
    public void encoderCtl(Pointer encoder, int request, int value) {
        // The int is boxed to Integer, so the variadic mapping passes it as a plain 32-bit int, as
        // OPUS_SET_* requests expect.
        checkControlResult(request, encoderControl.opus_encoder_ctl(encoder, request, value));
    }

    /**
     * Queries an encoder integer parameter (e.g. bitrate, sample rate, lookahead).
     *
     * <p>Calls {@code opus_encoder_ctl(enc, request, &out)} with a pointer output
     * argument as used by {@code OPUS_GET_*} getter macros.
     *
     * @param encoder encoder handle
     * @param request the {@code OPUS_GET_*} constant
     * @return the queried value
     */
    public int encoderGet(Pointer encoder, int request) {
        IntByReference result = new IntByReference();
        // Passing IntByReference sends an int* that the library writes into; the value is read
        // only after the call returns.
        checkControlResult(request, encoderControl.opus_encoder_ctl(encoder, request, result));
        return result.getValue();
    }

    private static void checkControlResult(int request, int error) {
        // Zero is success; any other code aborts with the request number in the message.
        if (error != 0) {
            throw new IllegalStateException(
                    "opus_encoder_ctl request=" + request + " failed: error=" + error);
        }
    }

    /**
     * Encodes {@code frameSize} PCM samples per channel as one Opus packet.
     *
     * @param encoder   encoder handle
     * @param pcm       interleaved 16-bit signed PCM samples (length == frameSize × channels)
     * @param frameSize number of samples per channel in this frame
     * @param output    output buffer for the compressed packet
     * @return number of bytes written to {@code output}, or a negative error code
     */
    public int encode(Pointer encoder, short[] pcm, int frameSize, byte[] output) {
        // output.length is passed as the maximum packet size, so the encoder is bounded by the
        // Java array. A negative return is an error code, not a length.
        return fnEncode.invokeInt(new Object[]{encoder, pcm, frameSize, output, output.length});
    }

    /** Releases encoder resources. */
    public void encoderDestroy(Pointer encoder) {
        // The handle must not be used after this call.
        fnEncoderDestroy.invoke(new Object[]{encoder});
    }

    // -----------------------------------------------------------------------
    // Decoder API
    // -----------------------------------------------------------------------

    /**
     * Creates a native Opus decoder.
     *
     * @param sampleRate output sample rate in Hz
     * @param channels   number of output channels (1 or 2)
     * @return opaque decoder handle
     * @throws RuntimeException if {@code opus_decoder_create} fails
     */
    public Pointer decoderCreate(int sampleRate, int channels) {
        IntByReference err = new IntByReference(0);
        // Same contract as encoderCreate: a non-null handle only counts when the error code is 0.
        Pointer dec = (Pointer) fnDecoderCreate.invoke(
                Pointer.class,
                new Object[]{sampleRate, channels, err});
        if (dec == null || err.getValue() != 0) {
            throw new RuntimeException("opus_decoder_create failed: error=" + err.getValue());
        }
        return dec;
    }

    /**
     * Decodes an Opus frame to PCM.
     *
     * @param decoder      decoder handle
     * @param data         compressed Opus packet bytes
     * @param dataLen      valid length of {@code data}
     * @param pcm          output buffer (length must be ≥ max frame size × channels)
     * @param maxFrameSize maximum number of samples per channel to decode
     * @return decoded samples per channel, or negative value on error
     */
    public int decode(Pointer decoder, byte[] data, int dataLen, short[] pcm, int maxFrameSize) {
        // The trailing 0 turns off forward-error-correction decoding, so the packet is decoded as
        // itself.
        return fnDecode.invokeInt(new Object[]{decoder, data, dataLen, pcm, maxFrameSize, 0});
    }

    /**
     * Generates a Packet Loss Concealment frame.
     *
     * <p>Calls the decoder with {@code data=null} and {@code dataLen=0} in place of a lost packet.
     *
     * @param decoder   decoder handle
     * @param pcm       output buffer
     * @param frameSize number of samples per channel
     * @return decoded (PLC) samples per channel
     */
    public int decodePlc(Pointer decoder, short[] pcm, int frameSize) {
        // A null packet with length 0 asks the decoder to synthesize frameSize samples per channel
        // in place of a lost packet. The decoder's state must be kept across calls for this to
        // continue the stream.
        return fnDecode.invokeInt(new Object[]{decoder, null, 0, pcm, frameSize, 0});
    }

    /** Releases decoder resources. */
    public void decoderDestroy(Pointer decoder) {
        fnDecoderDestroy.invoke(new Object[]{decoder});
    }

    // -----------------------------------------------------------------------
    // Version
    // -----------------------------------------------------------------------

    /** Returns the version string of the loaded libopus library. */
    public String getVersionString() {
        Pointer p = (Pointer) fnGetVersion.invoke(Pointer.class, new Object[0]);
        // The string is read from native memory; a null pointer yields "(unknown)" instead of
        // throwing.
        return p == null ? "(unknown)" : p.getString(0);
    }
}
