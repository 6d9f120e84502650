/*
 * Lets a moderator pick a player, enter a number of days and send a Boosty grant through
 * ModeratorService. initialize loads the player picker into its container and routes each
 * selection to onPlayerSelected, which looks the name up among online players and enables the
 * grant button only when one is found. onGrant checks the day count, checks again that the player
 * is still online, sends the grant and disables the button. setPlayer may be called before or
 * after initialize: before, the stored player is applied at the end of initialize; after, it is
 * applied at once.
 */
package com.alnofen.client.moderator;

import com.alnofen.client.avatar.SelectPlayerController;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.theme.UiService;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class GrantBoostyDialogController implements Controller<Node> {

    private final ModeratorService moderatorService;
    private final PlayerService playerService;
    private final UiService uiService;
    private final I18n i18n;
    private final NotificationService notificationService;

    @FXML public Node root;
    @FXML public javafx.scene.layout.VBox playerPickerContainer;
    @FXML public TextField daysField;
    @FXML public Button grantButton;
    @FXML public Label statusLabel;

    private String selectedPlayerName;
    /**
     * Stays -1 until a selected name resolves to an online player; onGrant does nothing while it
     * is negative.
     */
    private int selectedPlayerId = -1;
    private Window ownerWindow;
    private SelectPlayerController playerPicker;
    private PlayerBean initialPlayer;

    private Runnable onCloseButtonClickedListener;

    @Override
    @FXML
    public void initialize() {
        // Default grant length in days shown when the dialog opens.
        daysField.setText("30");
        playerPicker = (SelectPlayerController) uiService.loadFxml("theme/avatar/select_player.fxml");
        playerPicker.setOnPlayerSelected(this::onPlayerSelected);
        playerPickerContainer.getChildren().clear();
        playerPickerContainer.getChildren().add(playerPicker.getRoot());

        // Covers setPlayer having been called before FXML injection, when playerPicker was still
        // null and selection had to wait.
        if (initialPlayer != null) {
            onPlayerSelected(initialPlayer.getUsername());
        }
    }

    public void setPlayer(PlayerBean player) {
        this.initialPlayer = player;
        if (player != null && playerPicker != null) {
            onPlayerSelected(player.getUsername());
        }
    }

    private void onPlayerSelected(String playerName) {
        selectedPlayerName = playerName;
        // Reset before the lookup so an id resolved for an earlier name cannot survive a failed
        // lookup of a new one.
        selectedPlayerId = -1;
        statusLabel.setText("");

        // Only online players can be resolved; for an offline name the button stays disabled and
        // selectedPlayerId stays -1.
        var playerOpt = playerService.getPlayerByNameIfOnline(playerName);
        if (playerOpt.isPresent()) {
            PlayerBean player = playerOpt.get();
            selectedPlayerId = player.getId();
            grantButton.setDisable(false);
            statusLabel.setText(i18n.get("grantBoosty.selected", player.getUsername(), player.getId()));
            statusLabel.setStyle("-fx-text-fill: #5cb85c;");
        } else {
            grantButton.setDisable(true);
            statusLabel.setText(i18n.get("grantBoosty.offline"));
            statusLabel.setStyle("-fx-text-fill: #d9534f;");
        }
    }

    @FXML
    public void onGrant() {
        if (selectedPlayerId < 0) return;

        int days;
        try {
            days = Integer.parseInt(daysField.getText().trim());
        } catch (NumberFormatException e) {
            days = 0;
        }

        if (days < 1) {
            statusLabel.setText(i18n.get("grantBoosty.invalidDays"));
            statusLabel.setStyle("-fx-text-fill: #d9534f;");
            return;
        }

        // The player may have gone offline between selection and the click, so their online state
        // is checked again before sending.
        if (playerService.getPlayerByIdIfOnline(selectedPlayerId).isEmpty()) {
            statusLabel.setText(i18n.get("grantBoosty.offline"));
            statusLabel.setStyle("-fx-text-fill: #d9534f;");
            return;
        }

        moderatorService.grantBoosty(playerService.getPlayerByIdIfOnline(selectedPlayerId).orElseThrow(), days);
        statusLabel.setText(i18n.get("grantBoosty.sent", days, selectedPlayerName));
        statusLabel.setStyle("-fx-text-fill: #d9a441;");
        // Disabled after sending so repeated clicks cannot send the same grant twice; selecting an
        // online player re-enables it.
        grantButton.setDisable(true);
    }

    @Override
    public Node getRoot() {
        return root;
    }

    public void setOwnerWindow(Window window) {
        this.ownerWindow = window;
    }

    public void setOnCloseButtonClickedListener(Runnable listener) {
        this.onCloseButtonClickedListener = listener;
    }
}
