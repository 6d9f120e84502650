/*
 * Builds the user menu button and its dropdown in code. Each actionable item is wired to a handler
 * on a UserButtonController, and the nodes the controller must change later are handed to it. The
 * controller comes from the caller or the factory. Items are added in display order, and a
 * separately built avatar picker item is placed just before log out. That nested builder receives
 * this builder's bundle and factory, and this controller's initialize runs only after every item,
 * the picker included, is in the menu.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.fx.contextmenu.AvatarPickerCustomMenuItemController;
import com.alnofen.client.fx2j.theme.chat.AvatarPickerMenuItemBuilder;
import com.alnofen.client.main.UserButtonController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public class UserButtonBuilder implements Fx2jBuilder<UserButtonController, MenuButton> {

    private UserButtonController controller;
    private MenuButton root;

    @Override
    public UserButtonController getController() {
        return controller;
    }

    /**
     * The caller's controller takes priority. With neither a controller nor a factory, the field
     * stays null on a new builder, and build fails with a NullPointerException at its first
     * controller access.
     */
    private void setController(UserButtonController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            this.controller = (UserButtonController) controllerFactory.apply(UserButtonController.class);
        }
    }

    @Override
    public MenuButton getRoot() {
        return root;
    }

    private void setRoot(MenuButton root) {
        this.root = root;
    }

    @Override
    public void build(UserButtonController builderProvidedController, MenuButton builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        MenuButton userMenuButtonRoot = new MenuButton();
        controller.userMenuButtonRoot = userMenuButtonRoot;
        userMenuButtonRoot.setId("userMenuButtonRoot");
        userMenuButtonRoot.setAlignment(Pos.CENTER_RIGHT);
        userMenuButtonRoot.setFocusTraversable(false);
        userMenuButtonRoot.setGraphicTextGap(10.0);
        // Mnemonic parsing is off on the button and every item, so an underscore in the username
        // or a translated label is shown literally instead of marking an access key.
        userMenuButtonRoot.setMnemonicParsing(false);
        userMenuButtonRoot.getStyleClass().add("user-button");
        userMenuButtonRoot.setText("<Username>");

        MenuItem showProfileMenuItem = new MenuItem();
        showProfileMenuItem.setMnemonicParsing(false);
        showProfileMenuItem.setText(resources.getString("userMenu.showProfile"));
        // Copying the controller into a local and checking it makes a null controller fail while
        // building rather than on click. The lambda captures that exact instance.
        UserButtonController showProfileController = controller;
        Objects.requireNonNull(showProfileController);
        showProfileMenuItem.setOnAction(event -> showProfileController.onShowProfile(event));

        userMenuButtonRoot.getItems().add(showProfileMenuItem);

        MenuItem moderationReportsMenuItem = new MenuItem();
        controller.moderationReportsMenuItem = moderationReportsMenuItem;
        moderationReportsMenuItem.setId("moderationReportsMenuItem");
        moderationReportsMenuItem.setMnemonicParsing(false);
        moderationReportsMenuItem.setText(resources.getString("userMenu.moderationReports"));
        // This item and the next two start hidden but stay in the menu and in controller fields,
        // so the controller can reveal them without rebuilding the menu.
        moderationReportsMenuItem.setVisible(false);
        UserButtonController moderationReportsController = controller;
        Objects.requireNonNull(moderationReportsController);
        moderationReportsMenuItem.setOnAction(event -> moderationReportsController.onModerationReports(event));

        userMenuButtonRoot.getItems().add(moderationReportsMenuItem);

        MenuItem avatarManagementMenuItem = new MenuItem();
        controller.avatarManagementMenuItem = avatarManagementMenuItem;
        avatarManagementMenuItem.setId("avatarManagementMenuItem");
        avatarManagementMenuItem.setMnemonicParsing(false);
        avatarManagementMenuItem.setText(resources.getString("userMenu.avatarManagement"));
        avatarManagementMenuItem.setVisible(false);
        UserButtonController avatarManagementController = controller;
        Objects.requireNonNull(avatarManagementController);
        avatarManagementMenuItem.setOnAction(event -> avatarManagementController.onAvatarManagement(event));

        userMenuButtonRoot.getItems().add(avatarManagementMenuItem);

        MenuItem grantBoostyMenuItem = new MenuItem();
        controller.grantBoostyMenuItem = grantBoostyMenuItem;
        grantBoostyMenuItem.setId("grantBoostyMenuItem");
        grantBoostyMenuItem.setMnemonicParsing(false);
        grantBoostyMenuItem.setText(resources.getString("userMenu.grantBoosty"));
        grantBoostyMenuItem.setVisible(false);
        UserButtonController grantBoostyController = controller;
        Objects.requireNonNull(grantBoostyController);
        grantBoostyMenuItem.setOnAction(event -> grantBoostyController.onGrantBoosty(event));

        userMenuButtonRoot.getItems().add(grantBoostyMenuItem);

        // Like show profile, this entry gets no id and no controller field. It starts visible and
        // is reached only through its handler.
        MenuItem reportMenuItem = new MenuItem();
        reportMenuItem.setMnemonicParsing(false);
        reportMenuItem.setText(resources.getString("userMenu.moderationReport"));
        UserButtonController reportController = controller;
        Objects.requireNonNull(reportController);
        reportMenuItem.setOnAction(event -> reportController.onReport(event));

        userMenuButtonRoot.getItems().add(reportMenuItem);

        SeparatorMenuItem separator = new SeparatorMenuItem();
        separator.setMnemonicParsing(false);

        userMenuButtonRoot.getItems().add(separator);

        MenuItem avatarLabelMenuItem = new MenuItem();
        // Disabled and given no handler, this item acts as a non-clickable caption directly above
        // the avatar picker.
        avatarLabelMenuItem.setDisable(true);
        avatarLabelMenuItem.setMnemonicParsing(false);
        avatarLabelMenuItem.setText(resources.getString("userMenu.avatar"));

        userMenuButtonRoot.getItems().add(avatarLabelMenuItem);

        AvatarPickerMenuItemBuilder avatarPickerMenuItemBuilder = new AvatarPickerMenuItemBuilder();
        // No controller or root is passed, only this builder's bundle and factory. The picker's
        // root and controller are read back after its build returns, and both are handed to this
        // controller.
        avatarPickerMenuItemBuilder.build(null, null, resources, controllerFactory);
        CustomMenuItem avatarPickerMenuItemRoot = avatarPickerMenuItemBuilder.getRoot();
        AvatarPickerCustomMenuItemController avatarPickerMenuItemController = avatarPickerMenuItemBuilder.getController();
        controller.avatarPickerMenuItemController = avatarPickerMenuItemController;
        controller.avatarPickerMenuItem = avatarPickerMenuItemRoot;
        // Setting the id after the nested build means the picker root carries this id whatever the
        // nested builder assigned.
        avatarPickerMenuItemRoot.setId("avatarPickerMenuItem");

        userMenuButtonRoot.getItems().add(avatarPickerMenuItemRoot);

        MenuItem logOutMenuItem = new MenuItem();
        logOutMenuItem.setMnemonicParsing(false);
        logOutMenuItem.setText(resources.getString("userMenu.logOut"));
        UserButtonController logOutController = controller;
        Objects.requireNonNull(logOutController);
        logOutMenuItem.setOnAction(event -> logOutController.onLogOut(event));

        userMenuButtonRoot.getItems().add(logOutMenuItem);

        setRoot(userMenuButtonRoot);
        // Calling initialize last lets it see every injected item, the picker's controller and the
        // fully populated menu.
        controller.initialize();
    }
}
