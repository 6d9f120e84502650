/*
 * Renders one chat message as a row: updateCell binds a message, resolves its ChatChannelUser
 * through ChatService and fills the username, time, avatar, clan, flag and badge views, then
 * splits the body into text, mention, emoticon, URL and channel nodes inside a TextFlow. While a
 * user is bound, invalidation listeners on that user's properties refresh the matching views.
 * unbindUser detaches them at the start of each updateCell, so a reused controller does not react
 * to an earlier user. A per-row context menu, opened by a context menu request or the "..."
 * button, copies the message text and shares hover and highlight state with the mouse handlers.
 * initialize must run before updateCell, because it builds the mention pattern, tooltips, avatar
 * clip and menu that later calls use.
 */
package com.alnofen.client.chat;

import com.alnofen.client.chat.emoticons.EmoticonService;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.user.UserService;
import com.alnofen.client.util.TimeService;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.PopupWindow;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, which matters because every field
 * below holds state for exactly one row.
 */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class LegacyChatMessageCellController implements Controller<VBox> {

    /**
     * Added to root only while the row's context menu is showing, and removed again when it hides.
     */
    private static final String CSS_CLASS_ROW_MENU_OPEN = "legacy-chat-row-menu-open";

    /**
     * Matches a '#', a letter and at least one more non-space character, so "#a" is plain text but
     * "#ab" becomes a link. A match that follows whitespace includes that whitespace, which
     * appendChannelToken splits off again.
     */
    private static final Pattern CHANNEL_USER_PATTERN = Pattern.compile("(^|\\s)#[a-zA-Z]\\S+",
            Pattern.CASE_INSENSITIVE);
    /**
     * Stops at the first whitespace, so a URL token is taken as one run of non-space characters
     * after the scheme.
     */
    private static final Pattern URL_IN_TEXT = Pattern
            .compile("(https?://\\S+)|(ftp://\\S+)", Pattern.CASE_INSENSITIVE);
    /**
     * Pulls the '#'-prefixed part out of a channel token that may start with whitespace, e.g. "
     * #abc" gives "#abc".
     */
    private static final Pattern CHANNEL_TOKEN_PATTERN = Pattern.compile("^\\s*(#\\S+)");

    private final ChatService chatService;
    private final PlatformService platformService;
    private final EmoticonService emoticonService;
    private final TimeService timeService;
    private final UserService userService;
    private final PlayerService playerService;
    private final PreferencesService preferencesService;
    private final EventBus eventBus;
    private final I18n i18n;
    private final UiService uiService;

    /**
     * Null whenever the row is empty; the context menu, the "..." button and the copy action all
     * check this before doing anything.
     */
    private ChatMessage boundMessage;
    private ContextMenu rowContextMenu;
    private MenuItem copyMessageItem;

    /**
     * The badge views and contextMenuButton are null-checked throughout, so the layout may leave
     * them out. root, messageFlow and the other nodes are used unchecked and must be present.
     */
    public VBox root;
    public HBox detailsContainer;
    public ImageView avatarImageView;
    public ImageView countryImageView;
    public Label clanLabel;
    public ImageView youtubePromotionBadgeImageView;
    public ImageView balanceCouncilBadgeImageView;
    public ImageView boostyBadgeImageView;
    public ImageView staffBadgeImageView;
    public Label usernameLabel;
    public Label timeLabelInline;
    public HBox messageRow;
    public Region messageIndentSpacer;
    public TextFlow messageFlow;
    public Label timeLabelTrailing;
    public Button contextMenuButton;

    /**
     * Built once in initialize from the username known at that moment; a later change of username
     * is not picked up.
     */
    private Pattern mentionPattern;
    /**
     * The user whose properties currently carry this controller's listeners; null when no message
     * is bound.
     */
    private ChatChannelUser boundUser;
    /**
     * Mirrors the bound row's {@code showDetails} flag so listeners can reapply layout without rebinding.
     */
    private boolean cellShowDetails;
    private Tooltip avatarTooltip;
    private Tooltip staffBadgeTooltip;
    private Tooltip youtubePromotionBadgeTooltip;
    private Tooltip balanceCouncilBadgeTooltip;
    private Tooltip boostyBadgeTooltip;

    /**
     * Coalesces bursts of {@code staffBadge} updates into a single deferred refresh of the row.
     */
    private final AtomicBoolean staffBadgeUpdateScheduled = new AtomicBoolean(false);
    /**
     * Same coalescing as for the staff badge, shared by the three group membership properties,
     * which all use one listener.
     */
    private final AtomicBoolean publicBadgesUpdateScheduled = new AtomicBoolean(false);

    /**
     * The listeners are fields, not fresh lambdas, so unbindUser can remove exactly the instances
     * that updateCell added.
     */
    private final InvalidationListener colorInvalidation = o -> applyUsernameColor();
    private final InvalidationListener avatarInvalidation = o -> applyAvatarFromBoundUser();
    private final InvalidationListener clanInvalidation = o -> applyClanFromBoundUser();
    private final InvalidationListener countryInvalidation = o -> applyCountryFromBoundUser();
    /**
     * compareAndSet lets only the first invalidation in a burst queue a runnable. The flag is
     * cleared before the refresh, so a change that arrives during the refresh queues another one.
     * The refresh reads boundUser when it runs, so it applies to whichever user is bound at that
     * time.
     */
    private final InvalidationListener staffBadgeInvalidation = o -> {
        if (staffBadgeUpdateScheduled.compareAndSet(false, true)) {
            JavaFxUtil.runLater(() -> {
                staffBadgeUpdateScheduled.set(false);
                applyStaffBadgeFromBoundUser();
            });
        }
    };

    private final InvalidationListener publicGroupBadgesInvalidation = o -> {
        if (publicBadgesUpdateScheduled.compareAndSet(false, true)) {
            JavaFxUtil.runLater(() -> {
                publicBadgesUpdateScheduled.set(false);
                applyPublicGroupBadgesFromBoundUser();
            });
        }
    };

    // Registered through a WeakInvalidationListener on the long-lived preferences property,
    // so the preference does not keep this cell controller alive.
    private final InvalidationListener censorshipInvalidation = ignored -> renderCensoredBody();

    @Override
    public void initialize() {
        // A WeakInvalidationListener holds its delegate only weakly, so censorshipInvalidation
        // must stay a field; a local lambda could be collected and the row would stop reacting to
        // the preference.
        preferencesService.getPreferences().getChat().censorshipProperty()
                .addListener(new WeakInvalidationListener(censorshipInvalidation));
        // The name is quoted, so regex characters in it match literally. The groups on both sides
        // take one non-alphanumeric, non-hyphen character or a string edge. For username "bob",
        // "hi bob!" matches " bob!", while "bobby" and "bob-x" do not match.
        mentionPattern = Pattern.compile("(^|[^A-Za-z0-9-])" + Pattern.quote(userService.getUsername())
                + "([^A-Za-z0-9-]|$)", Pattern.CASE_INSENSITIVE);

        // Collapses the whole details header out of the layout when updateCell hides it for rows
        // that do not show details.
        JavaFxUtil.bindManagedToVisible(detailsContainer);

        // Clip the avatar ImageView to a rounded rectangle.
        final double avatarClipW = 40;
        final double avatarClipH = 20;
        final double avatarArc = 6;
        // Fixed 40 by 20 clip with corner arcs of 6, so larger avatar images are cut to that area.
        Rectangle clip = new Rectangle(avatarClipW, avatarClipH);
        clip.setArcWidth(avatarArc);
        clip.setArcHeight(avatarArc);
        avatarImageView.setClip(clip);

        avatarTooltip = new Tooltip();
        // Anchor the tooltip popup at the top-left corner of its content.
        avatarTooltip.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
        Tooltip.install(avatarImageView, avatarTooltip);

        JavaFxUtil.bindManagedToVisible(avatarImageView);
        // The flag shows only when applyCountryFromBoundUser set an image, and because managed
        // follows visible it takes no space otherwise.
        JavaFxUtil.bind(countryImageView.visibleProperty(), countryImageView.imageProperty().isNotNull());
        JavaFxUtil.bindManagedToVisible(countryImageView);

        // Each optional badge gets its own tooltip, whose text is set or cleared together with the
        // badge image.
        if (youtubePromotionBadgeImageView != null) {
            JavaFxUtil.bindManagedToVisible(youtubePromotionBadgeImageView);
            youtubePromotionBadgeTooltip = new Tooltip();
            Tooltip.install(youtubePromotionBadgeImageView, youtubePromotionBadgeTooltip);
        }
        if (balanceCouncilBadgeImageView != null) {
            JavaFxUtil.bindManagedToVisible(balanceCouncilBadgeImageView);
            balanceCouncilBadgeTooltip = new Tooltip();
            Tooltip.install(balanceCouncilBadgeImageView, balanceCouncilBadgeTooltip);
        }
        if (boostyBadgeImageView != null) {
            JavaFxUtil.bindManagedToVisible(boostyBadgeImageView);
            boostyBadgeTooltip = new Tooltip();
            Tooltip.install(boostyBadgeImageView, boostyBadgeTooltip);
        }
        if (staffBadgeImageView != null) {
            JavaFxUtil.bindManagedToVisible(staffBadgeImageView);
            staffBadgeTooltip = new Tooltip();
            Tooltip.install(staffBadgeImageView, staffBadgeTooltip);
        }

        // A primary click on another user's name posts an InitiatePrivateChatEvent. Other buttons,
        // blank names and the user's own name in any letter case do nothing.
        usernameLabel.setOnMouseClicked(e -> {
            if (e.getButton() != MouseButton.PRIMARY) {
                return;
            }
            final String name = usernameLabel.getText();
            if (StringUtils.isBlank(name)) {
                return;
            }
            if (name.equalsIgnoreCase(userService.getUsername())) {
                return;
            }
            eventBus.post(new InitiatePrivateChatEvent(name));
        });

        // One menu per controller, reused for every message the row shows; the handlers read
        // boundMessage when they run, not when they were set.
        copyMessageItem = new MenuItem(i18n.get("chat.copyMessage"));
        copyMessageItem.setOnAction(e -> copyPlainMessageToClipboard());
        rowContextMenu = new ContextMenu(copyMessageItem);
        rowContextMenu.setOnShowing(e -> {
            // Disables Copy when the bound message is empty or missing, so it can never copy stale
            // or empty text.
            boolean hasText = boundMessage != null && StringUtils.isNotEmpty(boundMessage.getMessage());
            copyMessageItem.setDisable(!hasText);
            setRowMenuOpenHighlight(true);
            // Keep the "..." button visible while the menu is open.
            if (contextMenuButton != null && boundMessage != null) {
                contextMenuButton.setVisible(true);
            }
            // Apply the theme colors once the popup's scene is available.
            JavaFxUtil.runLater(() -> {
                var scene = rowContextMenu.getScene();
                if (scene != null && scene.getRoot() != null) {
                    uiService.applyEtherealPreferenceColorsTo(scene.getRoot());
                }
            });
        });
        // Clears the highlight at once, while the button stays visible if the pointer is still
        // over the row.
        rowContextMenu.setOnHidden(e -> {
            setRowMenuOpenHighlight(false);
            // Deferred so the row's hover state is up to date when it is read.
            JavaFxUtil.runLater(() -> {
                if (contextMenuButton == null) {
                    return;
                }
                // Keep the button visible as long as the row is still hovered.
                if (root.isHover()) {
                    return;
                }
                contextMenuButton.setVisible(false);
            });
        });
        // Registered as a filter, so it runs before handlers on child nodes and can take the
        // request for the row unless the target is a hyperlink.
        root.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, this::onRowContextMenuRequested);
        if (contextMenuButton != null) {
            JavaFxUtil.bindManagedToVisible(contextMenuButton);
        }
    }


    /**
     * Shows the "..." button while the pointer is over a row that holds a message; empty rows keep
     * it hidden.
     */
    public void onMouseEntered(MouseEvent event) {
        if (contextMenuButton != null && boundMessage != null) {
            contextMenuButton.setVisible(true);
        }
    }


    /**
     * Leaves the button visible while the menu is open, since moving to the menu popup makes the
     * pointer leave the row; onHidden hides it later.
     */
    public void onMouseExited(MouseEvent event) {
        if (contextMenuButton == null) {
            return;
        }
        if (rowContextMenu.isShowing()) {
            return;
        }
        contextMenuButton.setVisible(false);
    }

    /**
     * Toggles the highlight style class on the row while its context menu is open.
     */
    private void setRowMenuOpenHighlight(boolean menuOpen) {
        if (root == null) {
            return;
        }
        if (menuOpen) {
            if (!root.getStyleClass().contains(CSS_CLASS_ROW_MENU_OPEN)) {
                root.getStyleClass().add(CSS_CLASS_ROW_MENU_OPEN);
            }
        } else {
            root.getStyleClass().remove(CSS_CLASS_ROW_MENU_OPEN);
        }
    }

    /**
     * Drops the menu below the button; does nothing for an empty row.
     */
    public void onContextMenuButtonClicked(ActionEvent event) {
        if (boundMessage == null) {
            return;
        }
        rowContextMenu.show(contextMenuButton, Side.BOTTOM, 0, 0);
    }

    /**
     * Opens the row's context menu on a context menu request, except over hyperlinks.
     */
    private void onRowContextMenuRequested(ContextMenuEvent e) {
        if (e.getTarget() instanceof Hyperlink) {
            // Leave the event to the hyperlink
            return;
        }
        if (boundMessage == null) {
            return;
        }
        // Consuming the event stops any other context menu from opening for the same request.
        e.consume();
        rowContextMenu.show(root, e.getScreenX(), e.getScreenY());
    }

    /**
     * Copies the stored message text, not the masked text the row may be showing.
     */
    private void copyPlainMessageToClipboard() {
        if (boundMessage == null || boundMessage.getMessage() == null) {
            return;
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(boundMessage.getMessage());
        Clipboard.getSystemClipboard().setContent(content);
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    /**
     * channelKey and resolveChatUserViaIrcChannel choose which ChatService.getOrCreateChatUser
     * overload resolves the sender: true uses the two-argument form, false passes an extra false
     * flag.
     */
    public void updateCell(ChatMessage message,
                           boolean showDetails,
                           String channelKey,
                           boolean resolveChatUserViaIrcChannel) {
        // All the node and listener changes below must happen on the JavaFX application thread.
        JavaFxUtil.assertApplicationThread();
        // Runs before the null check, so an emptied row also stops following its previous user.
        unbindUser();

        if (message == null) {
            // Reset every piece of per-row state so a recycled empty cell keeps nothing of the
            // previous message; {@code boundMessage} must be nulled so its context menu can't be opened.
            setRowMenuOpenHighlight(false);
            boundMessage = null;
            root.setVisible(false);
            messageFlow.getChildren().clear();
            avatarImageView.setImage(null);
            countryImageView.setImage(null);
            clanLabel.setText("");
            avatarTooltip.setText("");
            if (youtubePromotionBadgeImageView != null) {
                youtubePromotionBadgeImageView.setImage(null);
                youtubePromotionBadgeImageView.setVisible(false);
            }
            if (balanceCouncilBadgeImageView != null) {
                balanceCouncilBadgeImageView.setImage(null);
                balanceCouncilBadgeImageView.setVisible(false);
            }
            if (boostyBadgeImageView != null) {
                boostyBadgeImageView.setImage(null);
                boostyBadgeImageView.setVisible(false);
            }
            if (youtubePromotionBadgeTooltip != null) {
                youtubePromotionBadgeTooltip.setText("");
            }
            if (balanceCouncilBadgeTooltip != null) {
                balanceCouncilBadgeTooltip.setText("");
            }
            if (boostyBadgeTooltip != null) {
                boostyBadgeTooltip.setText("");
            }
            if (staffBadgeImageView != null) {
                staffBadgeImageView.setImage(null);
                staffBadgeImageView.setVisible(false);
            }
            if (staffBadgeTooltip != null) {
                staffBadgeTooltip.setText("");
            }
            avatarImageView.setVisible(false);
            timeLabelInline.setText("");
            timeLabelTrailing.setText("");
            if (contextMenuButton != null) {
                contextMenuButton.setVisible(false);
            }

            return;
        }
        // Must be stored before applyChatFormatLayout and the listener triggers below, because
        // they read cellShowDetails for time placement, avatar and clan visibility.
        cellShowDetails = showDetails;
        boundMessage = message;
        root.setVisible(true);

        detailsContainer.setVisible(showDetails);

        usernameLabel.setText(message.getUsername());

        // The formatted time goes to either the inline or the trailing label, depending on format
        // and showDetails.
        String timeStr = timeService.asShortTime(message.getTime());
        applyChatFormatLayout(timeStr);

        boundUser = resolveChatUserViaIrcChannel
                ? chatService.getOrCreateChatUser(message.getUsername(), channelKey)
                : chatService.getOrCreateChatUser(message.getUsername(), channelKey, false);
        // The color listener is only added, not triggered, so applyUsernameColor below gives the
        // first color.
        boundUser.colorProperty().addListener(colorInvalidation);
        JavaFxUtil.addAndTriggerListener(boundUser.avatarProperty(), avatarInvalidation);
        JavaFxUtil.addAndTriggerListener(boundUser.clanTagProperty(), clanInvalidation);
        JavaFxUtil.addAndTriggerListener(boundUser.countryFlagProperty(), countryInvalidation);
        // The triggered staff and group listeners only queue a deferred refresh; the direct apply
        // calls below fill the badges at once, so the row is complete when updateCell returns.
        JavaFxUtil.addAndTriggerListener(boundUser.staffBadgeProperty(), staffBadgeInvalidation);
        // Three properties share this listener, so their three triggers collapse into one queued
        // refresh through publicBadgesUpdateScheduled.
        JavaFxUtil.addAndTriggerListener(boundUser.youtubePromotionMemberProperty(), publicGroupBadgesInvalidation);
        JavaFxUtil.addAndTriggerListener(boundUser.balanceCouncilMemberProperty(), publicGroupBadgesInvalidation);
        JavaFxUtil.addAndTriggerListener(boundUser.boostyMemberProperty(), publicGroupBadgesInvalidation);

        applyUsernameColor();
        applyClanFromBoundUser();
        applyCountryFromBoundUser();
        applyStaffBadgeFromBoundUser();
        applyPublicGroupBadgesFromBoundUser();
        // Both style-class methods run after boundUser is set, because they read its moderator
        // flag.
        applyUserStyleClasses(message.getUsername());
        applyUsernameStyleClasses(message.getUsername());

        // Cleared first so a reused row that showed an action message does not keep the class for
        // a normal one.
        root.getStyleClass().removeAll("chat-action");
        if (message.isAction()) {
            root.getStyleClass().add("chat-action");
        }

        // The body is rebuilt from scratch on every update; renderCensoredBody appends the new
        // nodes.
        messageFlow.getChildren().clear();
        renderCensoredBody();
    }

    /**
     * Rebuilds the body with the current censorship preference. Called on each new binding from
     * {@link #updateCell} and whenever the censorship preference changes.
     */
    private void renderCensoredBody() {
        // Also reached from the preference listener while the row is empty, where it must leave
        // the cleared flow alone.
        if (boundMessage == null) {
            return;
        }
        messageFlow.getChildren().clear();
        // ChatCensorship.mask receives the raw text and the current censorship flag, and its
        // result is what gets split into nodes.
        fillMessageBody(
                ChatCensorship.mask(
                        boundMessage.getMessage(),
                        preferencesService.getPreferences().getChat().isCensorship()),
                boundMessage.isAction());
    }

    /**
     * Removes each listener from the same property updateCell added it to, including the shared
     * group listener from all three membership properties.
     */
    private void unbindUser() {
        if (boundUser != null) {
            boundUser.colorProperty().removeListener(colorInvalidation);
            JavaFxUtil.removeListener(boundUser.avatarProperty(), avatarInvalidation);
            JavaFxUtil.removeListener(boundUser.clanTagProperty(), clanInvalidation);
            JavaFxUtil.removeListener(boundUser.countryFlagProperty(), countryInvalidation);
            JavaFxUtil.removeListener(boundUser.staffBadgeProperty(), staffBadgeInvalidation);
            JavaFxUtil.removeListener(boundUser.youtubePromotionMemberProperty(), publicGroupBadgesInvalidation);
            JavaFxUtil.removeListener(boundUser.balanceCouncilMemberProperty(), publicGroupBadgesInvalidation);
            JavaFxUtil.removeListener(boundUser.boostyMemberProperty(), publicGroupBadgesInvalidation);

            boundUser = null;
        }
    }

    /**
     * Reads the chat format preference on each call, so a format change shows up on a row the next
     * time it is updated.
     */
    private void applyChatFormatLayout(String timeStr) {
        var format = preferencesService.getPreferences().getChat().getChatFormat();
        boolean extended = format == ChatFormat.EXTENDED;
        root.getStyleClass().removeAll("legacy-chat-format-extended", "legacy-chat-format-compact");
        root.getStyleClass().add(extended ? "legacy-chat-format-extended" : "legacy-chat-format-compact");

        // Indent of 16 in the extended format and 4 in the compact one.
        messageIndentSpacer.setPrefWidth(extended ? 16 : 4);

        // Extended with details puts the time next to the name; any other case, e.g. compact with
        // details, puts it after the message. Visible and managed are set together, so the hidden
        // label takes no space.
        boolean timeInline = extended && cellShowDetails;
        if (timeInline) {
            timeLabelInline.setText(timeStr);
            timeLabelInline.setVisible(true);
            timeLabelInline.setManaged(true);
            timeLabelTrailing.setText("");
            timeLabelTrailing.setVisible(false);
            timeLabelTrailing.setManaged(false);
        } else {
            timeLabelInline.setText("");
            timeLabelInline.setVisible(false);
            timeLabelInline.setManaged(false);
            timeLabelTrailing.setText(timeStr);
            timeLabelTrailing.setVisible(true);
            timeLabelTrailing.setManaged(true);
        }
    }

    /**
     * Called through avatarInvalidation whenever the avatar image changes, and once when
     * updateCell triggers it.
     */
    private void applyAvatarFromBoundUser() {
        if (boundUser == null) {
            return;
        }
        // A missing avatar clears the image, and a missing player or avatar description gives an
        // empty tooltip.
        avatarImageView.setImage(boundUser.getAvatar().orElse(null));
        String desc = boundUser.getPlayer()
                               .map(PlayerBean::getAvatar)
                               .map(AvatarBean::getDescription)
                               .orElse("");
        avatarTooltip.setText(desc);
        applyAvatarVisibility();
    }

    /**
     * Shows the avatar only when details are shown, the player has an avatar URL and the avatar
     * image loaded without error. Managed follows visible, so a hidden avatar takes no layout space.
     */
    private void applyAvatarVisibility() {
        // Needs both an avatar URL on the player and a loaded image that is not in error; either
        // one alone leaves the avatar hidden.
        boolean hasAvatar = boundUser != null
                && boundUser.getPlayer()
                            .map(PlayerBean::getAvatar)
                            .map(AvatarBean::getUrl)
                            .isPresent()
                && boundUser.getAvatar()
                            .map(img -> !img.isError())
                            .orElse(false);
        boolean showAvatar = cellShowDetails && hasAvatar;
        avatarImageView.setVisible(showAvatar);
    }

    /**
     * The label is not bound to anything, so visible and managed are both set here; a blank tag
     * hides it even when details are shown.
     */
    private void applyClanFromBoundUser() {
        if (boundUser == null) {
            return;
        }
        String tag = boundUser.getClanTag().orElse("");
        clanLabel.setText(StringUtils.isBlank(tag) ? "" : tag);
        boolean hasClan = StringUtils.isNotBlank(tag);
        clanLabel.setVisible(hasClan && cellShowDetails);
        clanLabel.setManaged(hasClan && cellShowDetails);
    }

    /**
     * Only the image is set here; the binding from initialize derives visibility from it.
     */
    private void applyCountryFromBoundUser() {
        if (boundUser == null) {
            return;
        }
        countryImageView.setImage(boundUser.getCountryFlag().orElse(null));
    }

    /**
     * Each badge shows only while its membership flag is true and its view exists; a false flag
     * clears the image, hides the view and empties the tooltip.
     */
    private void applyPublicGroupBadgesFromBoundUser() {
        if (boundUser == null) {
            return;
        }
        boolean yt = boundUser.isYoutubePromotionMember();
        boolean bal = boundUser.isBalanceCouncilMember();
        boolean boosty = boundUser.isBoostyMember();

        if (youtubePromotionBadgeImageView != null) {
            Image ytImg = yt ? ChatPublicBadgeImages.YOUTUBE_PROMOTION : null;
            youtubePromotionBadgeImageView.setImage(ytImg);
            youtubePromotionBadgeImageView.setVisible(ytImg != null);
            if (youtubePromotionBadgeTooltip != null) {
                youtubePromotionBadgeTooltip.setText(yt ? i18n.get("chat.publicBadge.youtubePromotion") : "");
            }
        }
        if (balanceCouncilBadgeImageView != null) {
            Image balImg = bal ? ChatPublicBadgeImages.BALANCE_COUNCIL : null;
            balanceCouncilBadgeImageView.setImage(balImg);
            balanceCouncilBadgeImageView.setVisible(balImg != null);
            if (balanceCouncilBadgeTooltip != null) {
                balanceCouncilBadgeTooltip.setText(bal ? i18n.get("chat.publicBadge.balanceCouncil") : "");
            }
        }
        if (boostyBadgeImageView != null) {
            Image boostyImg = boosty ? ChatPublicBadgeImages.BOOSTY : null;
            boostyBadgeImageView.setImage(boostyImg);
            boostyBadgeImageView.setVisible(boostyImg != null);
            if (boostyBadgeTooltip != null) {
                boostyBadgeTooltip.setText(boosty ? i18n.get("chat.publicBadge.boosty") : "");
            }
        }
    }

    /**
     * Both NONE and null clear the badge. Any value other than ADMINISTRATOR or MODERATOR maps to
     * no image and an empty tooltip, so the view is hidden.
     */
    private void applyStaffBadgeFromBoundUser() {
        if (staffBadgeImageView == null || boundUser == null) {
            return;
        }
        ChatStaffBadge badge = boundUser.getStaffBadge();
        if (badge == null || badge == ChatStaffBadge.NONE) {
            staffBadgeImageView.setImage(null);
            staffBadgeImageView.setVisible(false);
            if (staffBadgeTooltip != null) {
                staffBadgeTooltip.setText("");
            }
            return;
        }
        Image img = switch (badge) {
            case ADMINISTRATOR -> ChatStaffBadgeImages.ADMIN;
            case MODERATOR -> ChatStaffBadgeImages.MODERATOR;
            default -> null;
        };
        staffBadgeImageView.setImage(img);
        staffBadgeImageView.setVisible(img != null);
        if (staffBadgeTooltip != null) {
            var text = switch (badge) {
                case ADMINISTRATOR -> i18n.get("chat.staffBadge.administrator");
                case MODERATOR -> i18n.get("chat.staffBadge.moderator");
                default -> "";
            };
            staffBadgeTooltip.setText(text);
        }
    }

    /**
     * Falls back to a fixed light color when the user has no color, so a reused label never keeps
     * an earlier user's color.
     */
    private void applyUsernameColor() {
        if (boundUser == null) {
            return;
        }
        boundUser.getColor()
                 .ifPresentOrElse(usernameLabel::setTextFill,
                         () -> usernameLabel.setTextFill(Color.web("#fafafa")));
    }

    /**
     * Removes the classes this method adds under fixed names before adding new ones, so a reused
     * label does not keep them.
     */
    private void applyUsernameStyleClasses(String username) {
        usernameLabel.getStyleClass().removeIf(s ->
                "friend".equals(s)
                        || "foe".equals(s)
                        || "moderator".equals(s)
                        || "chat_only".equals(s));
        // An online player adds the CSS class of its social status when that class is not blank; a
        // sender not found online is marked "chat_only".
        playerService.getPlayerByNameIfOnline(username).ifPresentOrElse(player -> {
            if (player.getSocialStatus() != null && StringUtils.isNotBlank(player.getSocialStatus().getCssClass())) {
                usernameLabel.getStyleClass().add(player.getSocialStatus().getCssClass());
            }
        }, () -> usernameLabel.getStyleClass().add("chat_only"));
        if (boundUser != null && boundUser.isModerator()) {
            usernameLabel.getStyleClass().add("moderator");
        }
    }

    /**
     * Every "user-" class is removed before the current one is added, so the row carries at most
     * one. The username is used in the class exactly as sent.
     */
    private void applyUserStyleClasses(String username) {
        root.getStyleClass().removeIf(s -> s.startsWith("user-") || "moderator".equals(s));
        root.getStyleClass().add("user-" + username);
        if (boundUser != null && boundUser.isModerator()) {
            root.getStyleClass().add("moderator");
        }
    }

    private void fillMessageBody(String raw, boolean action) {
        if (StringUtils.isEmpty(raw)) {
            return;
        }
        Pattern emoticonPattern = emoticonService.getEmoticonShortcodeDetectorPattern();
        String remaining = raw;
        // Each pass cuts remaining at bestEnd, so the loop ends once no pattern matches or the
        // text is used up.
        while (!remaining.isEmpty()) {
            int bestPos = Integer.MAX_VALUE;
            int bestEnd = 0;
            TokenKind bestKind = null;

            Matcher em = emoticonPattern.matcher(remaining);
            if (em.find() && em.start() < bestPos) {
                bestPos = em.start();
                bestEnd = em.end();
                bestKind = TokenKind.EMOTICON;
            }

            Matcher um = URL_IN_TEXT.matcher(remaining);
            if (um.find() && um.start() < bestPos) {
                bestPos = um.start();
                bestEnd = um.end();
                bestKind = TokenKind.URL;
            }

            Matcher cm = CHANNEL_USER_PATTERN.matcher(remaining);
            if (cm.find() && cm.start() < bestPos) {
                bestPos = cm.start();
                bestEnd = cm.end();
                bestKind = TokenKind.CHANNEL;
            }

            // No match at all: the rest is plain text and the loop ends.
            if (bestPos == Integer.MAX_VALUE) {
                appendTextWithMentions(remaining, action);
                break;
            }

            if (bestPos > 0) {
                appendTextWithMentions(remaining.substring(0, bestPos), action);
            }
            String token = remaining.substring(bestPos, bestEnd);
            switch (bestKind) {
                case EMOTICON -> appendEmoticon(token);
                // Trimmed because the token is passed as the link text and to the browser.
                case URL -> appendUrl(token.trim());
                case CHANNEL -> appendChannelToken(token);
                default -> {
                }
            }
            remaining = remaining.substring(bestEnd);
        }
    }

    /**
     * Shows the image at 24 by 24 with its ratio kept; a missing or failed image falls back to the
     * shortcode as plain text.
     */
    private void appendEmoticon(String shortcode) {
        Image img = emoticonService.getImageByShortcode(shortcode);
        if (img != null && !img.isError()) {
            ImageView imageView = new ImageView(img);
            imageView.setFitWidth(24);
            imageView.setFitHeight(24);
            imageView.setPreserveRatio(true);
            messageFlow.getChildren().add(imageView);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Emoticon not rendered for '{}': imagePresent={}, error={}",
                        shortcode,
                        img != null,
                        img != null && img.getException() != null
                                ? img.getException().getMessage()
                                : "none");
            }
            messageFlow.getChildren().add(textNode(shortcode, false, false));
        }
    }

    private void appendUrl(String url) {
        Hyperlink link = new Hyperlink(url);
        // Opens the link via the platform service.
        link.setOnAction(e -> platformService.showDocument(url));
        messageFlow.getChildren().add(link);
    }

    /**
     * Renders a channel token as a link that joins the channel via
     * {@link ChatService#joinChannel(String)} with the leading '#' stripped.
     */
    private void appendChannelToken(String token) {
        // Falls back to the trimmed token when no '#' part is found at its start.
        Matcher m = CHANNEL_TOKEN_PATTERN.matcher(token);
        String channel = m.find() ? m.group(1) : token.trim();
        // A positive index means the token began with whitespace taken in by CHANNEL_USER_PATTERN;
        // that prefix is kept as plain text ahead of the link.
        int leading = token.indexOf('#');
        if (leading > 0) {
            messageFlow.getChildren().add(textNode(token.substring(0, leading), false, false));
        }
        Hyperlink link = new Hyperlink(channel);
        link.setOnAction(e -> {
            // The link shows "#abc" while joinChannel receives "abc".
            String name = channel.startsWith("#") ? channel.substring(1) : channel;
            chatService.joinChannel(name);
        });
        messageFlow.getChildren().add(link);
    }

    /**
     * Splits text on mentions of the own username and emits text nodes; mentions get the "self"
     * style class and action messages the "chat-action" style class.
     */
    private void appendTextWithMentions(String chunk, boolean action) {
        if (StringUtils.isEmpty(chunk)) {
            return;
        }
        // Each match includes its boundary characters, so the highlighted "self" node for "hi
        // bob!" is " bob!" and the plain nodes around it are "hi" and nothing.
        Matcher m = mentionPattern.matcher(chunk);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) {
                messageFlow.getChildren().add(textNode(chunk.substring(last, m.start()), action, false));
            }
            messageFlow.getChildren().add(textNode(m.group(), action, true));
            last = m.end();
        }
        if (last < chunk.length()) {
            messageFlow.getChildren().add(textNode(chunk.substring(last), action, false));
        }
    }

    /**
     * Returns a Text node with the "chat-action" class when action is set and the "self" class
     * when self is set.
     */
    private Text textNode(String s, boolean action, boolean self) {
        Text t = new Text(s);
        if (action) {
            t.getStyleClass().add("chat-action");
        }
        if (self) {
            t.getStyleClass().add("self");
        }
        return t;
    }

    /**
     * The kinds fillMessageBody can choose for the next token; its switch handles each one.
     */
    private enum TokenKind {
        URL,
        CHANNEL,
        EMOTICON
    }
}
