package com.alnofen.client.voice.mumble;

/**
 * Mumble packet type codes (TCP message types), voice codec identifiers
 * and Opus framing constants.
 */
public final class MumblePacketType {

    // -----------------------------------------------------------------------
    // TCP message types
    // -----------------------------------------------------------------------

    public static final int VERSION              = 0;
    /**
     * These numbers are the protocol's wire values. Renumbering any of them breaks communication
     * with servers.
     */
    public static final int UDP_TUNNEL           = 1;
    public static final int AUTHENTICATE         = 2;
    public static final int PING                 = 3;
    public static final int REJECT               = 4;
    public static final int SERVER_SYNC          = 5;
    public static final int CHANNEL_REMOVE       = 6;
    public static final int CHANNEL_STATE        = 7;
    public static final int USER_REMOVE          = 8;
    public static final int USER_STATE           = 9;
    public static final int BAN_LIST             = 10;
    public static final int TEXT_MESSAGE         = 11;
    public static final int PERMISSION_DENIED    = 12;
    public static final int ACL                  = 13;
    public static final int QUERY_USERS          = 14;
    public static final int CRYPT_SETUP          = 15;
    public static final int CONTEXT_ACTION_MODIFY = 16;
    public static final int CONTEXT_ACTION       = 17;
    public static final int USER_LIST            = 18;
    public static final int VOICE_TARGET         = 19;
    public static final int PERMISSION_QUERY     = 20;
    public static final int CODEC_VERSION        = 21;
    public static final int USER_STATS           = 22;
    public static final int REQUEST_BLOB         = 23;
    public static final int SERVER_CONFIG        = 24;
    public static final int SUGGEST_CONFIG       = 25;

    // -----------------------------------------------------------------------
    // UDP voice codec identifiers
    // -----------------------------------------------------------------------

    public static final int CODEC_CELT_ALPHA  = 0;
    public static final int CODEC_SPEEX       = 2;
    public static final int CODEC_CELT_BETA   = 3;
    /**
     * For example, an Opus length VarInt of 0x2000 | 120 = 8312 marks a final 120-byte frame. The
     * length itself is limited to 13 bits, at most 8191.
     */
    public static final int CODEC_OPUS        = 4;

    // -----------------------------------------------------------------------
    // Opus UDP frame framing constants
    //
    // The Opus payload length is carried in the low 13 bits of the length
    // VarInt; bit 0x2000 marks the terminator frame (end of transmission).
    // -----------------------------------------------------------------------

    /** Bit flag in the length VarInt of an Opus voice datagram that signals
     *  end of transmission (terminator frame). */
    public static final long OPUS_TERMINATE_FLAG = 0x2000L;

    /**
     * Constants holder only; no instances.
     */
    private MumblePacketType() {}
}
