/*
 * Holds one user's observable state within one chat channel, so the same user in two channels has
 * two instances. Apart from the username and channel, everything is a JavaFX property that views
 * can bind to or listen on. The nullable values are exposed through Optional-returning getters,
 * while the properties themselves may hold null. Staff badge and category start with defaults and
 * the rest start empty or false.
 */
package com.alnofen.client.chat;

import com.alnofen.client.domain.PlayerBean;

import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

/**
 * A user as seen in one chat channel (or private chat). The player, when the lobby knows one of
 * that name, is attached by {@link ChatUserService}, which also fills the display properties.
 */
public class ChatChannelUser {

    /**
     * The username and channel are fixed for the object's lifetime; only the properties change.
     */
    private final String username;
    private final String channel;
    /**
     * ChannelTabController listens to this to show or hide topic editing for the own user.
     */
    private final BooleanProperty moderator = new SimpleBooleanProperty();
    /**
     * Null while no lobby player is attached; getPlayer returns an empty Optional in that case.
     */
    private final ObjectProperty<PlayerBean> player = new SimpleObjectProperty<>();
    /**
     * These display values start as null, which their getters report as an empty Optional.
     */
    private final ObjectProperty<Color> color = new SimpleObjectProperty<>();
    private final StringProperty countryName = new SimpleStringProperty();
    private final ObjectProperty<Image> countryFlag = new SimpleObjectProperty<>();
    private final ObjectProperty<Image> avatar = new SimpleObjectProperty<>();
    private final StringProperty clanTag = new SimpleStringProperty();
    private final ObjectProperty<Image> mapImage = new SimpleObjectProperty<>();
    private final ObjectProperty<Image> gameStatusImage = new SimpleObjectProperty<>();
    /**
     * The membership flags default to false.
     */
    private final BooleanProperty boostyMember = new SimpleBooleanProperty();
    private final BooleanProperty balanceCouncilMember = new SimpleBooleanProperty();
    private final BooleanProperty youtubePromotionMember = new SimpleBooleanProperty();
    /**
     * Starts as NONE, and setStaffBadge maps null to NONE. Only a direct set on the property can
     * store null.
     */
    private final ObjectProperty<ChatStaffBadge> staffBadge = new SimpleObjectProperty<>(ChatStaffBadge.NONE);
    /**
     * Starts as CHAT_ONLY; setCategory stores null as given, unlike the staff badge setter.
     */
    private final ObjectProperty<ChatUserCategory> category = new SimpleObjectProperty<>(ChatUserCategory.CHAT_ONLY);
    /**
     * Starts false.
     */
    private final BooleanProperty displayed = new SimpleBooleanProperty();

    /**
     * A user created without the flag is not a moderator.
     */
    public ChatChannelUser(String username, String channel) {
        this(username, channel, false);
    }

    public ChatChannelUser(String username, String channel, boolean moderator) {
        this.username = username;
        this.channel = channel;
        this.moderator.set(moderator);
    }

    public String getUsername() { return username; }
    public String getChannel() { return channel; }

    public boolean isModerator() { return moderator.get(); }
    public void setModerator(boolean value) { moderator.set(value); }
    public BooleanProperty moderatorProperty() { return moderator; }

    /**
     * The property may hold null; the getter wraps it so callers test for presence instead of
     * null.
     */
    public Optional<PlayerBean> getPlayer() { return Optional.ofNullable(player.get()); }
    public void setPlayer(PlayerBean value) { player.set(value); }
    public ObjectProperty<PlayerBean> playerProperty() { return player; }

    public Optional<Color> getColor() { return Optional.ofNullable(color.get()); }
    public void setColor(Color value) { color.set(value); }
    public ObjectProperty<Color> colorProperty() { return color; }

    public Optional<String> getCountryName() { return Optional.ofNullable(countryName.get()); }
    public void setCountryName(String value) { countryName.set(value); }
    public StringProperty countryNameProperty() { return countryName; }

    public Optional<Image> getCountryFlag() { return Optional.ofNullable(countryFlag.get()); }
    public void setCountryFlag(Image value) { countryFlag.set(value); }
    public ObjectProperty<Image> countryFlagProperty() { return countryFlag; }

    public Optional<Image> getAvatar() { return Optional.ofNullable(avatar.get()); }
    public void setAvatar(Image value) { avatar.set(value); }
    public ObjectProperty<Image> avatarProperty() { return avatar; }

    public Optional<String> getClanTag() { return Optional.ofNullable(clanTag.get()); }
    public void setClanTag(String value) { clanTag.set(value); }
    public StringProperty clanTagProperty() { return clanTag; }

    public Optional<Image> getMapImage() { return Optional.ofNullable(mapImage.get()); }
    public void setMapImage(Image value) { mapImage.set(value); }
    public ObjectProperty<Image> mapImageProperty() { return mapImage; }

    public Optional<Image> getGameStatusImage() { return Optional.ofNullable(gameStatusImage.get()); }
    public void setGameStatusImage(Image value) { gameStatusImage.set(value); }
    public ObjectProperty<Image> gameStatusImageProperty() { return gameStatusImage; }

    public boolean isBoostyMember() { return boostyMember.get(); }
    public void setBoostyMember(boolean value) { boostyMember.set(value); }
    public BooleanProperty boostyMemberProperty() { return boostyMember; }

    public boolean isBalanceCouncilMember() { return balanceCouncilMember.get(); }
    public void setBalanceCouncilMember(boolean value) { balanceCouncilMember.set(value); }
    public BooleanProperty balanceCouncilMemberProperty() { return balanceCouncilMember; }

    public boolean isYoutubePromotionMember() { return youtubePromotionMember.get(); }
    public void setYoutubePromotionMember(boolean value) { youtubePromotionMember.set(value); }
    public BooleanProperty youtubePromotionMemberProperty() { return youtubePromotionMember; }

    public ChatStaffBadge getStaffBadge() { return staffBadge.get(); }
    /**
     * Mapping null to NONE keeps getStaffBadge non-null for listeners and renderers.
     */
    public void setStaffBadge(ChatStaffBadge value) { staffBadge.set(value == null ? ChatStaffBadge.NONE : value); }
    public ObjectProperty<ChatStaffBadge> staffBadgeProperty() { return staffBadge; }

    public ChatUserCategory getCategory() { return category.get(); }
    public void setCategory(ChatUserCategory value) { category.set(value); }
    public ObjectProperty<ChatUserCategory> categoryProperty() { return category; }

    public boolean isDisplayed() { return displayed.get(); }
    public void setDisplayed(boolean value) { displayed.set(value); }
    public BooleanProperty displayedProperty() { return displayed; }
}
