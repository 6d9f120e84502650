/*
 * Keeps an avatar combo box filled and in step with the player's avatar, and shows or hides its
 * host pane. The constructor installs cells, listens to both the combo selection and the player's
 * avatar property, hides the host and disables the combo, then starts the avatar fetch unless it
 * was deferred. When the fetch completes, the FX thread fills the combo with a synthetic no-avatar
 * entry followed by the fetched avatars and selects the entry matching the player's avatar. It
 * then either fades the host in or keeps it out of layout. User picks are written to the player
 * bean and sent through changeAvatar, while selection changes made by this class run under
 * updatingSelection so they are not sent back. After close, pending loads and syncs find closed
 * set and do nothing.
 */
package com.alnofen.client.avatar;

import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.StringListCell;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.SocialStatus;

import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * Keeps a user-info avatar combo box populated and synced with {@link PlayerBean#getAvatar()}
 * when the current player is {@link SocialStatus#SELF}.
 */
public final class SelfAvatarComboBinding implements AutoCloseable {

  /**
   * Floor for the host's minimum height when revealed: a preferred height of 60 is raised to 96,
   * while 140 is kept.
   */
  private static final double RESERVED_AVATAR_SECTION_MIN_HEIGHT = 96;

  private final ComboBox<AvatarBean> comboBox;
  private final PlayerBean player;
  private final AvatarService avatarService;
  /**
   * Synthetic entry always placed at index 0 by a load; computeVisible compares by identity with
   * it.
   */
  private final AvatarBean noAvatar;
  private final Consumer<Boolean> visibilityConsumer;
  private final Pane managedHost;

  /**
   * True while this class changes the combo selection, so selectionListener does not treat the
   * change as a user pick.
   */
  private volatile boolean updatingSelection;
  private volatile boolean closed;

  /**
   * Only one fade runs at a time; every layout change stops and clears it first.
   */
  private FadeTransition visibilityFade;

  private final InvalidationListener selectionListener;
  private final InvalidationListener avatarListener;

  public SelfAvatarComboBinding(ComboBox<AvatarBean> comboBox,
                                PlayerBean player,
                                AvatarService avatarService,
                                I18n i18n,
                                Consumer<Boolean> visibilityConsumer,
                                Pane managedHost) {
    this(comboBox, player, avatarService, i18n, visibilityConsumer, managedHost, false);
  }

  /**
   * @param deferInitialAvatarListLoad if true, do not call {@link AvatarService#getAvailableAvatars()} immediately;
   *                                   caller must invoke {@link #refresh()}.
   */
  public SelfAvatarComboBinding(ComboBox<AvatarBean> comboBox,
                                PlayerBean player,
                                AvatarService avatarService,
                                I18n i18n,
                                Consumer<Boolean> visibilityConsumer,
                                Pane managedHost,
                                boolean deferInitialAvatarListLoad) {
    this.comboBox = comboBox;
    this.player = player;
    this.avatarService = avatarService;
    // A null consumer becomes a no-op, so later calls need no null check.
    this.visibilityConsumer = visibilityConsumer != null ? visibilityConsumer : visible -> {
    };
    this.managedHost = managedHost;

    this.noAvatar = new AvatarBean();
    noAvatar.setDescription(i18n.get("chat.userContext.noAvatar"));

    // Setting the player's avatar fires avatarListener, which reselects the same item under the
    // updatingSelection guard, so the change does not loop back into changeAvatar.
    selectionListener = observable -> {
      if (updatingSelection) return;
      var selectedAvatar = comboBox.getSelectionModel().getSelectedItem();
      if (selectedAvatar == null) return;
      player.setAvatar(selectedAvatar);
      avatarService.changeAvatar(selectedAvatar);
    };
    avatarListener = observable -> syncSelectionToCurrentAvatar();

    // The button cell is set separately because the cell factory only builds the dropdown rows.
    comboBox.setCellFactory(listView -> new StringListCell<>(AvatarBean::getDescription, avatarBean -> new ImageView(avatarService.loadAvatar(avatarBean))));
    comboBox.setButtonCell(new StringListCell<>(AvatarBean::getDescription, avatarBean -> new ImageView(avatarService.loadAvatar(avatarBean))));

    JavaFxUtil.addListener(comboBox.getSelectionModel().selectedItemProperty(), selectionListener);
    player.avatarProperty().addListener(avatarListener);

    // The host stays hidden and the combo disabled until a completed load decides visibility.
    beginAvatarSectionLoadLayout();
    if (!deferInitialAvatarListLoad) {
      loadAvailableAvatars();
    }
  }

  private void beginAvatarSectionLoadLayout() {
    if (managedHost == null) {
      comboBox.setDisable(true);
      return;
    }
    if (visibilityFade != null) {
      visibilityFade.stop();
      visibilityFade = null;
    }
    // -1 restores the computed minimum height; an unmanaged host takes no space in its parent's
    // layout.
    managedHost.setMinHeight(-1);
    managedHost.setOpacity(1);
    managedHost.setManaged(false);
    managedHost.setVisible(false);
    comboBox.setDisable(true);
  }

  private void revealAvatarSectionWithFade() {
    if (closed) {
      return;
    }
    if (managedHost == null) {
      comboBox.setDisable(false);
      visibilityConsumer.accept(true);
      return;
    }
    if (visibilityFade != null) {
      visibilityFade.stop();
      visibilityFade = null;
    }
    comboBox.setDisable(false);
    managedHost.setManaged(true);
    managedHost.setVisible(true);
    // CSS and layout are applied first so width and preferred height reflect the content after
    // being unmanaged; a width of 0 before the first layout falls back to prefWidth.
    managedHost.applyCss();
    managedHost.layout();
    double w = managedHost.getWidth() > 0 ? managedHost.getWidth() : managedHost.prefWidth(-1);
    double targetH = Math.max(RESERVED_AVATAR_SECTION_MIN_HEIGHT, managedHost.prefHeight(w > 0 ? w : -1));
    // Pinning the minimum height reserves the section's space while it fades from opacity 0 to 1
    // over 200 ms.
    managedHost.setMinHeight(targetH);
    managedHost.setOpacity(0);
    visibilityConsumer.accept(true);
    visibilityFade = new FadeTransition(Duration.millis(200), managedHost);
    visibilityFade.setInterpolator(Interpolator.EASE_OUT);
    visibilityFade.setToValue(1);
    // Clearing the field once finished means later calls do not stop an ended transition.
    visibilityFade.setOnFinished(e -> visibilityFade = null);
    visibilityFade.play();
  }

  private void removeAvatarSectionFromLayout() {
    if (managedHost == null) {
      comboBox.setDisable(true);
      visibilityConsumer.accept(false);
      return;
    }
    if (visibilityFade != null) {
      visibilityFade.stop();
      visibilityFade = null;
    }
    managedHost.setOpacity(1);
    managedHost.setMinHeight(-1);
    managedHost.setManaged(false);
    managedHost.setVisible(false);
    comboBox.setDisable(true);
    visibilityConsumer.accept(false);
  }

  /**
   * Visible only for the SELF player with at least one real avatar after the no-avatar slot; an
   * empty fetch gives size 1 and hides the section.
   */
  private boolean computeVisible() {
    return player != null && player.getSocialStatus() == SocialStatus.SELF
      && comboBox.getItems().size() > 1
      && comboBox.getItems().get(0) == noAvatar;
  }

  /**
   * Required after constructing with deferInitialAvatarListLoad true; ignored for players other
   * than SELF.
   */
  public void refresh() {
    if (player == null || player.getSocialStatus() != SocialStatus.SELF) {
      return;
    }
    loadAvailableAvatars();
  }

  private void loadAvailableAvatars() {
    // The callback may run off the FX thread, so combo changes are posted with runLater; if the
    // future fails, thenAccept never runs and the section stays hidden and disabled.
    avatarService.getAvailableAvatars().thenAccept(avatars -> {
      ObservableList<AvatarBean> items = FXCollections.observableArrayList(avatars);
      items.add(0, noAvatar);
      JavaFxUtil.runLater(() -> {
        if (closed) return;
        // Guarded because replacing the items can change the selection.
        updatingSelection = true;
        comboBox.getItems().setAll(items);
        syncSelectionToCurrentAvatar();
        updatingSelection = false;
        if (computeVisible()) {
          revealAvatarSectionWithFade();
        } else {
          removeAvatarSectionFromLayout();
        }
      });
    });
  }

  private void syncSelectionToCurrentAvatar() {
    if (closed) {
      return;
    }
    if (player == null) {
      return;
    }
    // Avatar property changes may arrive on any thread and are rerouted to the FX thread; closed
    // is checked again because close may run before the posted call.
    if (!Platform.isFxApplicationThread()) {
      JavaFxUtil.runLater(this::syncSelectionToCurrentAvatar);
      return;
    }
    if (closed) {
      return;
    }
    var currentAvatar = player.getAvatar();
    // Restores the earlier flag rather than clearing it, because loadAvailableAvatars already
    // holds it true when calling here.
    var wasUpdatingSelection = updatingSelection;
    updatingSelection = true;
    try {
      AvatarBean match = resolveComboItemForCurrentAvatar(currentAvatar);
      comboBox.getSelectionModel().select(match);
    } finally {
      updatingSelection = wasUpdatingSelection;
    }
  }

  /**
   * Match by avatar id then by URL; fall back to the no-avatar slot when URL is absent.
   */
  private AvatarBean resolveComboItemForCurrentAvatar(AvatarBean currentAvatar) {
    // No items means no load has finished yet, so nothing can match.
    if (comboBox.getItems().isEmpty()) {
      return null;
    }
    // A missing avatar or URL maps to index 0, the no-avatar slot once a load has filled the list.
    if (currentAvatar == null || currentAvatar.getUrl() == null) {
      return comboBox.getItems().get(0);
    }
    // An id match wins even if URLs differ (id 7 picks the item with id 7); a null or unmatched id
    // falls through to comparing URL strings, and no match returns null.
    Integer id = currentAvatar.getId();
    if (id != null) {
      for (AvatarBean item : comboBox.getItems()) {
        if (id.equals(item.getId())) {
          return item;
        }
      }
    }
    String urlStr = currentAvatar.getUrl().toString();
    for (AvatarBean item : comboBox.getItems()) {
      if (item.getUrl() != null && urlStr.equals(item.getUrl().toString())) {
        return item;
      }
    }
    return null;
  }

  @Override
  public void close() {
    // Set first so runLater callbacks still queued return early.
    closed = true;
    if (visibilityFade != null) {
      visibilityFade.stop();
      visibilityFade = null;
    }
    // Restores full opacity and the computed minimum height, leaving the managed and visible flags
    // as they are.
    if (managedHost != null) {
      managedHost.setOpacity(1);
      managedHost.setMinHeight(-1);
    }
    JavaFxUtil.removeListener(comboBox.getSelectionModel().selectedItemProperty(), selectionListener);
    JavaFxUtil.removeListener(player.avatarProperty(), avatarListener);
  }
}
