/*
 * Implements the chat over an IRC connection using the Kitteh library, and mirrors its state into
 * observable channels. The bus login event triggers connect, and logout triggers disconnect.
 * Library events arrive in the @Handler methods and update two concurrent maps: channels by name,
 * and users by channel and lower-cased nick. The observable channel map and each channel's lists
 * are only changed through runLater. Incoming and outgoing lines both pass through addMessage,
 * which appends, stores and posts them; for incoming private lines or mentions it also plays a
 * sound and may raise sidebar attention. New chat users are announced on the event bus.
 */
package com.alnofen.client.chat;

import com.alnofen.client.audio.AudioService;
import com.alnofen.client.chat.event.ChatMessageEvent;
import com.alnofen.client.chat.event.ChatSidebarAttentionEvent;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.user.UserService;
import com.alnofen.client.user.event.LoggedOutEvent;
import com.alnofen.client.user.event.LoginSuccessEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.engio.mbassy.listener.Handler;

import org.kitteh.irc.client.library.Client;
import org.kitteh.irc.client.library.element.Channel;
import org.kitteh.irc.client.library.element.User;
import org.kitteh.irc.client.library.event.channel.ChannelCtcpEvent;
import org.kitteh.irc.client.library.event.channel.ChannelJoinEvent;
import org.kitteh.irc.client.library.event.channel.ChannelKickEvent;
import org.kitteh.irc.client.library.event.channel.ChannelMessageEvent;
import org.kitteh.irc.client.library.event.channel.ChannelPartEvent;
import org.kitteh.irc.client.library.event.channel.ChannelTopicEvent;
import org.kitteh.irc.client.library.event.channel.ChannelUsersUpdatedEvent;
import org.kitteh.irc.client.library.event.client.ClientNegotiationCompleteEvent;
import org.kitteh.irc.client.library.event.connection.ClientConnectionEndedEvent;
import org.kitteh.irc.client.library.event.user.PrivateCtcpQueryEvent;
import org.kitteh.irc.client.library.event.user.PrivateMessageEvent;
import org.kitteh.irc.client.library.event.user.UserQuitEvent;
import org.kitteh.irc.client.library.exception.KittehNagException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * {@link ChatService} over IRC (Kitteh IRC client library). Connects after login with the user's
 * name to the remote configuration's IRC endpoint and joins the default channel. Every received
 * line is kept in its {@link ChatChannel} (on the JavaFX thread), stored in the
 * {@link ChatMessageStore} and posted as a {@link ChatMessageEvent}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class KittehChatService implements ChatService, InitializingBean {

    /**
     * Prefix of a CTCP action payload. Incoming CTCP lines without it are ignored, and with it the
     * prefix's length is cut off, so 'ACTION waves' becomes 'waves'.
     */
    private static final String ACTION_PREFIX = "ACTION ";

    private final ClientProperties clientProperties;
    private final UserService userService;
    private final ChatMessageStore messageStore;
    private final AudioService audioService;
    private final EventBus eventBus;
    private final Environment environment;

    /**
     * Starts as DISCONNECTED. It becomes CONNECTING on connect or while the library reconnects,
     * and CONNECTED after negotiation completes.
     */
    private final ReadOnlyObjectWrapper<ConnectionState> connectionState =
            new ReadOnlyObjectWrapper<>(ConnectionState.DISCONNECTED);
    private final ObservableMap<String, ChatChannel> channels = FXCollections.observableHashMap();
    /** The same channels, created from any thread; {@link #channels} follows on the JavaFX thread. */
    private final Map<String, ChatChannel> channelsByName = new ConcurrentHashMap<>();
    /** Channel name -> lower-case user name -> user. */
    private final Map<String, Map<String, ChatChannelUser>> chatUsers = new ConcurrentHashMap<>();
    /**
     * Volatile so handlers and background sends see the latest client; null means not connected.
     * Readers copy it to a local before use.
     */
    private volatile Client client;

    @Override
    public void afterPropertiesSet() {
        eventBus.register(this);
    }

    @Subscribe
    public void onLoginSuccess(LoginSuccessEvent event) {
        connect();
    }

    @Subscribe
    public void onLoggedOut(LoggedOutEvent event) {
        disconnect();
    }

    @Override
    public synchronized void connect() {
        // A second connect while a client exists does nothing, so repeated login events do not
        // open a second connection.
        if (client != null) {
            return;
        }
        String host = clientProperties.getIrc().getHost();
        int port = clientProperties.getIrc().getPort();
        // The logged-in user name serves as nick, user name and real name.
        String nick = userService.getUsername();
        connectionState.set(ConnectionState.CONNECTING);
        // Plain-text connection to the configured host and port; the library's exceptions are
        // routed to onClientException.
        client = Client.builder()
                .nick(nick)
                .user(nick)
                .realName(nick)
                .server().host(host).port(port, Client.Builder.Server.SecurityType.INSECURE).then()
                .listeners().exception(KittehChatService::onClientException).then()
                .build();
        // Registered before connect, so the negotiation-complete event reaches onConnected.
        client.getEventManager().registerEventListener(this);
        client.connect();
    }

    private static void onClientException(Exception e) {
        // The library's nags (e.g. about the plain-text connection) are advice, not failures.
        if (e instanceof KittehNagException) {
            log.debug("IRC client: {}", e.getMessage());
        } else {
            log.warn("IRC client error", e);
        }
    }

    @Override
    public synchronized void disconnect() {
        // The field is cleared before shutdown, so onConnectionEnded sees a different client and
        // leaves the DISCONNECTED state set below untouched.
        Client current = client;
        client = null;
        if (current != null) {
            current.shutdown();
        }
        // All channels and users are dropped. A later connect starts from empty and rejoins only
        // the default channel.
        chatUsers.clear();
        channelsByName.clear();
        JavaFxUtil.runLater(channels::clear);
        connectionState.set(ConnectionState.DISCONNECTED);
    }

    @Override
    public ReadOnlyObjectProperty<ConnectionState> connectionStateProperty() {
        return connectionState.getReadOnlyProperty();
    }

    @Override
    public String getDefaultChannelName() {
        // Falls back to the built-in name when the property is not set.
        return environment.getProperty("faf-client.irc.default-channel", "#aeolus");
    }

    @Override
    public void joinChannel(String channelName) {
        // Example: 'general' becomes '#general', while '#general' is kept as it is.
        String name = channelName.startsWith("#") ? channelName : "#" + channelName;
        // The channel exists locally even when offline; onConnected joins it once the connection
        // is up.
        getOrCreateChannel(name);
        Client current = client;
        if (current != null) {
            current.addChannel(name);
        }
    }

    @Override
    public void leaveChannel(String channelName) {
        Client current = client;
        // Private conversations have no IRC channel to part, so only '#' names are sent to the
        // server; local state is dropped in both cases.
        if (current != null && channelName.startsWith("#")) {
            current.removeChannel(channelName);
        }
        chatUsers.remove(channelName);
        channelsByName.remove(channelName);
        JavaFxUtil.runLater(() -> channels.remove(channelName));
    }

    @Override
    public CompletableFuture<Void> sendMessageInBackground(String target, String message) {
        // Runs on the common pool. When not connected, the future fails with IllegalStateException
        // before anything is recorded.
        return CompletableFuture.runAsync(() -> {
            requireClient().sendMessage(target, message);
            // The own line is recorded as outgoing, so it is stored and posted but plays no sound.
            addMessage(new ChatMessage(target, Instant.now(), requireClient().getNick(), message), false);
        });
    }

    @Override
    public CompletableFuture<Void> sendActionInBackground(String target, String action) {
        return CompletableFuture.runAsync(() -> {
            // Sent as a CTCP payload with the ACTION prefix, and recorded without the prefix,
            // flagged as an action.
            requireClient().sendCtcpMessage(target, ACTION_PREFIX + action);
            addMessage(new ChatMessage(target, Instant.now(), requireClient().getNick(), action, true), false);
        });
    }

    @Override
    public void setChannelTopic(String channelName, String topic) {
        // Throws when not connected; a channel the client does not know is skipped.
        requireClient().getChannel(channelName).ifPresent(channel -> channel.setTopic(topic));
    }

    @Override
    public ObservableMap<String, ChatChannel> getChannels() {
        return channels;
    }

    @Override
    public ChatChannel getOrCreateChannel(String channelName) {
        // computeIfAbsent gives one ChatChannel per name even under concurrent calls. The
        // observable map receives it later on the JavaFX thread, where putIfAbsent keeps an entry
        // that is already present.
        return channelsByName.computeIfAbsent(channelName, name -> {
            ChatChannel created = new ChatChannel(name);
            JavaFxUtil.runLater(() -> channels.putIfAbsent(name, created));
            return created;
        });
    }

    @Override
    public ChatChannelUser getOrCreateChatUser(String username, String channelName) {
        // Operators of the IRC channel are the chat's moderators.
        boolean moderator = Optional.ofNullable(client)
                .flatMap(c -> c.getChannel(channelName))
                .flatMap(c -> c.getUserModes(username))
                .map(modes -> modes.stream().anyMatch(mode -> mode.getNickPrefix() == '@'))
                .orElse(false);
        // Not connected, an unknown channel, or a user without modes all give false.
        return getOrCreateChatUser(username, channelName, moderator);
    }

    @Override
    public ChatChannelUser getOrCreateChatUser(String username, String channelName, boolean moderator) {
        // Users are kept per channel, so the same nick in two channels gives two ChatChannelUser
        // objects.
        Map<String, ChatChannelUser> users = chatUsers.computeIfAbsent(channelName, k -> new ConcurrentHashMap<>());
        String key = username.toLowerCase(Locale.ROOT);
        ChatChannelUser existing = users.get(key);
        if (existing != null) {
            // The flag can be raised here but never cleared: an existing moderator stays one even
            // when this is called with false.
            existing.setModerator(moderator || existing.isModerator());
            return existing;
        }
        ChatChannelUser created = new ChatChannelUser(username, channelName, moderator);
        // If another thread inserted first, its object wins and this one is discarded without an
        // event, so ChatUserCreatedEvent fires once per channel and name.
        ChatChannelUser raced = users.putIfAbsent(key, created);
        if (raced != null) {
            return raced;
        }
        eventBus.post(new ChatUserCreatedEvent(created));
        return created;
    }

    private Client requireClient() {
        Client current = client;
        if (current == null) {
            throw new IllegalStateException("Chat is not connected");
        }
        return current;
    }

    /**
     * Compares ignoring case, like the user maps do.
     */
    private boolean isOwn(User user) {
        Client current = client;
        return current != null && current.getNick().equalsIgnoreCase(user.getNick());
    }

    private void addMessage(ChatMessage message, boolean incoming) {
        ChatChannel channel = getOrCreateChannel(message.getSource());
        // The visible list changes later on the JavaFX thread, while storing and posting happen at
        // once on the caller's thread, so subscribers can see the event before the row appears.
        JavaFxUtil.runLater(() -> channel.getMessages().add(message));
        // The store's sequence number travels with the posted event.
        long sequence = messageStore.add(message);
        eventBus.post(new ChatMessageEvent(sequence, message));
        if (!incoming) {
            return;
        }
        // Private and mention handling exclude each other: a private line never goes through the
        // mention check.
        if (message.isPrivate()) {
            audioService.playPrivateMessageSound();
            // The attention event is posted only when the store call returns true.
            if (messageStore.markPrivateMessageUnreadIfChatHidden()) {
                eventBus.post(new ChatSidebarAttentionEvent());
            }
        } else if (ChatMentionMatcher.isMention(message.getMessage(), userService.getUsername(), false)) {
            audioService.playChatMentionSound();
            if (messageStore.markMentionUnreadIfChatHidden()) {
                eventBus.post(new ChatSidebarAttentionEvent());
            }
        }
    }

    private void addUser(String channelName, String username) {
        ChatChannelUser user = getOrCreateChatUser(username, channelName);
        ChatChannel channel = getOrCreateChannel(channelName);
        // The channel's user map is keyed by the nick as received, while chatUsers uses the
        // lower-cased nick.
        JavaFxUtil.runLater(() -> channel.getUsers().put(username, user));
    }

    private void removeUser(String channelName, String username) {
        Map<String, ChatChannelUser> users = chatUsers.get(channelName);
        if (users != null) {
            // Lower-cased to match the key getOrCreateChatUser stored.
            users.remove(username.toLowerCase(Locale.ROOT));
        }
        ChatChannel channel = channelsByName.get(channelName);
        if (channel != null) {
            // The observable map is keyed by the nick as received, so removal uses that same
            // spelling.
            JavaFxUtil.runLater(() -> channel.getUsers().remove(username));
        }
    }

    @Handler
    public void onConnected(ClientNegotiationCompleteEvent event) {
        connectionState.set(ConnectionState.CONNECTED);
        // Joins the default channel first, then re-adds every '#' channel already known locally;
        // private conversations are skipped.
        joinChannel(getDefaultChannelName());
        // Channels opened before the connection came up (e.g. from a link) are joined now.
        channelsByName.keySet().stream().filter(name -> name.startsWith("#")).forEach(event.getClient()::addChannel);
    }

    @Handler
    public void onConnectionEnded(ClientConnectionEndedEvent event) {
        // Events from a client that disconnect has already replaced are ignored.
        if (event.getClient() == client) {
            // While the library will attempt to reconnect, the state shows CONNECTING rather than
            // DISCONNECTED.
            connectionState.set(event.willAttemptReconnect() ? ConnectionState.CONNECTING : ConnectionState.DISCONNECTED);
        }
    }

    @Handler
    public void onChannelMessage(ChannelMessageEvent event) {
        // Timestamped on arrival here, not with a server time.
        addMessage(new ChatMessage(event.getChannel().getName(), Instant.now(), event.getActor().getNick(),
                event.getMessage()), true);
    }

    @Handler
    public void onChannelAction(ChannelCtcpEvent event) {
        if (event.getMessage().startsWith(ACTION_PREFIX)) {
            addMessage(new ChatMessage(event.getChannel().getName(), Instant.now(), event.getActor().getNick(),
                    event.getMessage().substring(ACTION_PREFIX.length()), true), true);
        }
    }

    @Handler
    public void onPrivateMessage(PrivateMessageEvent event) {
        String sender = event.getActor().getNick();
        // For a private line the sender is also the source, so the conversation is named after the
        // other user.
        addMessage(new ChatMessage(sender, Instant.now(), sender, event.getMessage()), true);
    }

    @Handler
    public void onPrivateAction(PrivateCtcpQueryEvent event) {
        if (event.getMessage().startsWith(ACTION_PREFIX)) {
            String sender = event.getActor().getNick();
            addMessage(new ChatMessage(sender, Instant.now(), sender,
                    event.getMessage().substring(ACTION_PREFIX.length()), true), true);
        }
    }

    @Handler
    public void onUsersUpdated(ChannelUsersUpdatedEvent event) {
        Channel channel = event.getChannel();
        // Adds every nick on the channel. Existing users are reused through the lookup maps, so a
        // repeated update does not duplicate anyone.
        channel.getNicknames().forEach(nick -> addUser(channel.getName(), nick));
    }

    @Handler
    public void onJoin(ChannelJoinEvent event) {
        addUser(event.getChannel().getName(), event.getUser().getNick());
    }

    @Handler
    public void onPart(ChannelPartEvent event) {
        // Own parts are ignored here; leaveChannel has already dropped the channel locally.
        if (isOwn(event.getUser())) {
            return;
        }
        removeUser(event.getChannel().getName(), event.getUser().getNick());
    }

    @Handler
    public void onKick(ChannelKickEvent event) {
        // Any kicked nick is removed, the own one included.
        removeUser(event.getChannel().getName(), event.getTarget().getNick());
    }

    @Handler
    public void onQuit(UserQuitEvent event) {
        // A quit leaves the server entirely, so the nick is removed from every channel known to
        // chatUsers.
        chatUsers.keySet().forEach(channelName -> removeUser(channelName, event.getUser().getNick()));
    }

    @Handler
    public void onTopic(ChannelTopicEvent event) {
        ChatChannel channel = getOrCreateChannel(event.getChannel().getName());
        // A topic without a value is shown as empty text.
        String topic = event.getNewTopic().getValue().orElse("");
        JavaFxUtil.runLater(() -> channel.setTopic(topic));
    }
}
