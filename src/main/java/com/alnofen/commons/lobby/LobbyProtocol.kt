/*
 * Turns lobby messages into JSON lines and back, keeping the command name out of the data classes.
 * The writers serialize an object to a tree and add "command" from CLIENT_COMMANDS or
 * SERVER_NAMES. The readers find the class by "command", and by "action" for shared commands, then
 * remove those keys and bind the rest. Every conversion goes through the one MAPPER. A class
 * missing from these maps throws when written and reads as unknown.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * The lobby wire format: one JSON object per line, its "command" field naming the message.
 * Avatar and admin requests share one command each and differ by their "action"; a message of
 * the running game carries its own command and the target "game".
 */
object LobbyProtocol {

    /**
     * Maps a request class to its command. Avatar and admin classes share one command, so
     * readClient's reverse lookup takes the first entry in this order when ACTIONS has no match,
     * e.g. BroadcastRequest for "admin".
     */
    private val CLIENT_COMMANDS: Map<Class<out ClientMessage>, String> = mapOf(
        AskSessionRequest::class.java to "ask_session",
        AuthenticateRequest::class.java to "authenticate",
        UidV2ProofRequest::class.java to "uid_v2_proof",
        AddFriendRequest::class.java to "add_friend",
        AddFoeRequest::class.java to "add_foe",
        RemoveFriendRequest::class.java to "remove_friend",
        RemoveFoeRequest::class.java to "remove_foe",
        AvatarListRequest::class.java to "avatar",
        SelectAvatarRequest::class.java to "avatar",
        BroadcastRequest::class.java to "admin",
        ClosePlayerGameRequest::class.java to "admin",
        ClosePlayerLobbyRequest::class.java to "admin",
        GrantSubscriptionRequest::class.java to "admin",
        ChangeGameTitleRequest::class.java to "change_game_title",
        HostGameRequest::class.java to "game_host",
        JoinGameRequest::class.java to "game_join",
        JoinClientLobbyRequest::class.java to "join_client_lobby",
        SetClientLobbyOptionRequest::class.java to "set_client_lobby_option",
        ClientLobbyChatRequest::class.java to "client_lobby_chat",
        KickClientLobbyRequest::class.java to "client_lobby_kick",
        BanClientLobbyRequest::class.java to "client_lobby_ban",
        UnbanClientLobbyRequest::class.java to "client_lobby_unban",
        MoveClientLobbyRequest::class.java to "client_lobby_move",
        RetryClientLobbyGameRequest::class.java to "client_lobby_retry",
        OpenLobbyRecoveryRequest::class.java to "open_lobby_recovery",
        AcceptInviteToPartyRequest::class.java to "accept_party_invite",
        InviteToPartyRequest::class.java to "invite_to_party",
        KickPlayerFromPartyRequest::class.java to "kick_player_from_party",
        PartyChatRequest::class.java to "party_chat",
        MatchmakerSearchRequest::class.java to "matchmaker_search",
        SupportDiagnosticRequest::class.java to "support_diagnostic_request",
        SupportDiagnosticResult::class.java to "support_diagnostic_result",
    )

    /** Requests without fields, sent as the bare command. */
    const val CREATE_CLIENT_LOBBY = "create_client_lobby"
    const val LEAVE_CLIENT_LOBBY = "leave_client_lobby"
    const val START_CLIENT_LOBBY = "client_lobby_start"
    const val LEAVE_PARTY = "leave_party"
    /**
     * The "target" value that marks a message of the running game; readClient checks it before any
     * command lookup.
     */
    const val GAME_TARGET = "game"

    /**
     * Keys are command, slash, action, e.g. {"command":"admin","action":"grant_subscription"}
     * builds "admin/grant_subscription" and picks GrantSubscriptionRequest. A class's default
     * action must equal the part after the slash for a written message to read back as the same
     * class.
     */
    private val ACTIONS: Map<String, Class<out ClientMessage>> = mapOf(
        "avatar/list_avatar" to AvatarListRequest::class.java,
        "avatar/select" to SelectAvatarRequest::class.java,
        "admin/broadcast" to BroadcastRequest::class.java,
        "admin/closeFA" to ClosePlayerGameRequest::class.java,
        "admin/closelobby" to ClosePlayerLobbyRequest::class.java,
        "admin/grant_subscription" to GrantSubscriptionRequest::class.java,
    )

    /**
     * Maps a server command to its class for readServer; each class appears once, so SERVER_NAMES
     * can invert it.
     */
    private val SERVER_COMMANDS: Map<String, Class<out ServerMessage>> = mapOf(
        "session" to SessionResponse::class.java,
        "welcome" to LoginSuccessResponse::class.java,
        "authentication_failed" to AuthenticationFailedResponse::class.java,
        "uid_v2_challenge" to UidV2Challenge::class.java,
        "notice" to NoticeInfo::class.java,
        "player_info" to PlayerInfo::class.java,
        "player_offline" to PlayerOfflineInfo::class.java,
        "social" to SocialInfo::class.java,
        "avatar" to AvatarListInfo::class.java,
        "game_info" to GameInfo::class.java,
        "game_launch" to GameLaunchResponse::class.java,
        "client_lobby_info" to ClientLobbyInfo::class.java,
        "client_lobby_chat" to ClientLobbyChat::class.java,
        "client_lobby_kicked" to ClientLobbyKicked::class.java,
        "client_lobby_start_failed" to ClientLobbyStartFailed::class.java,
        "update_party" to PartyInfo::class.java,
        "party_chat" to PartyChat::class.java,
        "party_invite" to PartyInvite::class.java,
        "kicked_from_party" to PartyKick::class.java,
        "search_info" to SearchInfo::class.java,
        "matchmaker_info" to MatchmakerInfo::class.java,
        "match_found" to MatchmakerMatchFoundResponse::class.java,
        "match_cancelled" to MatchmakerMatchCancelledResponse::class.java,
        "support_diagnostic" to SupportDiagnosticInfo::class.java,
    )

    /**
     * Inverts SERVER_COMMANDS for writeServer; associate keeps the last pair if a class were
     * listed twice.
     */
    private val SERVER_NAMES: Map<Class<out ServerMessage>, String> =
        SERVER_COMMANDS.entries.associate { (name, type) -> type to name }

    @JvmField
    val MAPPER: ObjectMapper = jacksonObjectMapper()
        .findAndRegisterModules()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /** One line (without its line break) for a request. */
    @JvmStatic
    fun writeClient(message: ClientMessage): String {
        // Serializes to a tree first so the command can be added to the same object.
        val tree = MAPPER.valueToTree<ObjectNode>(message)
        // Game messages skip the lookup because the data class already carries their own command
        // and the "game" target.
        if (message !is GpgGameOutboundMessage) {
            // The lookup uses the exact runtime class; an unlisted ClientMessage throws here and
            // no line is produced.
            val command = CLIENT_COMMANDS[message.javaClass]
                ?: throw IllegalArgumentException("No command for " + message.javaClass.name)
            // The command is added after the data fields, so it replaces any "command" the tree
            // already had.
            tree.put("command", command)
        }
        // The mapper is not set to indent, so the output has no line breaks and stays one line per
        // message.
        return MAPPER.writeValueAsString(tree)
    }

    /** One line for a request that is only its command, such as [CREATE_CLIENT_LOBBY]. */
    @JvmStatic
    fun writeCommand(command: String): String =
        MAPPER.writeValueAsString(MAPPER.createObjectNode().put("command", command))

    /** One line for a server message. */
    @JvmStatic
    fun writeServer(message: ServerMessage): String {
        val tree = MAPPER.valueToTree<ObjectNode>(message)
        // Unlike writeClient, this has no exemption: every server message class must be in
        // SERVER_COMMANDS.
        tree.put("command", SERVER_NAMES[message.javaClass]
            ?: throw IllegalArgumentException("No command for " + message.javaClass.name))
        return MAPPER.writeValueAsString(tree)
    }

    /** Reads a server line; null for a command this client does not know. */
    @JvmStatic
    fun readServer(line: String): ServerMessage? {
        // A line that parses to an array or a scalar gives null. Malformed JSON throws from
        // readTree instead.
        val tree = MAPPER.readTree(line) as? ObjectNode ?: return null
        // A missing command reads as "" through path().asText(). That matches no key, so the
        // result is null.
        val type = SERVER_COMMANDS[tree.path("command").asText()] ?: return null
        // The command is not a field of the message classes, so it is removed before binding.
        tree.remove("command")
        // A known command whose line lacks a required non-null field makes treeToValue throw
        // rather than return null.
        return MAPPER.treeToValue(tree, type)
    }

    /**
     * Reads a client line as the server does: a message class, or the command as a string for
     * the bare commands, or null for an unknown command.
     */
    @JvmStatic
    fun readClient(line: String): Any? {
        val tree = MAPPER.readTree(line) as? ObjectNode ?: return null
        // The target is checked first, so a game message is recognized whatever its command is.
        // asText(null) gives null for a missing target, and the constant-first equals handles
        // that.
        if (GAME_TARGET == tree.path("target").asText(null)) {
            return MAPPER.treeToValue(tree, GpgGameOutboundMessage::class.java)
        }
        // A missing command becomes "".
        val command = tree.path("command").asText()
        // The action key is tried first, e.g. "avatar" with "select" gives SelectAvatarRequest. A
        // line without an action builds a key like "game_host/", which is in no map, so the first
        // class mapped to the command is used, here HostGameRequest.
        val type = ACTIONS[command + "/" + tree.path("action").asText()]
            ?: CLIENT_COMMANDS.entries.firstOrNull { it.value == command }?.key
            ?: return command.takeIf {
                // Only the four field-less commands come back as strings; any other unknown
                // command, "" included, gives null.
                it in setOf(CREATE_CLIENT_LOBBY, LEAVE_CLIENT_LOBBY, START_CLIENT_LOBBY, LEAVE_PARTY)
            }
        tree.remove("command")
        // An avatar list request is returned as a new instance without binding the tree.
        if (type == AvatarListRequest::class.java) return AvatarListRequest()
        // The action is removed before binding, so the admin and avatar classes shown take it from
        // their constructor default.
        tree.remove("action")
        return MAPPER.treeToValue(tree, type)
    }
}
