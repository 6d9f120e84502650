/*
 * Menu row with an avatar combo box bound to the own player only; each new object replaces the
 * earlier binding, and the row stays hidden for anyone else.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.avatar.SelfAvatarComboBinding;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.SocialStatus;

import javafx.scene.control.ComboBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The own player's avatar picker in the player menu; hidden for every other player.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class AvatarPickerCustomMenuItemController extends AbstractCustomMenuItemController<PlayerBean> {

    private final AvatarService avatarService;
    private final I18n i18n;

    public ComboBox<AvatarBean> avatarComboBox;

    private SelfAvatarComboBinding binding;

    @Override
    protected void afterSetObject() {
        // The controller can get a new object later, so the earlier binding is closed before any
        // new one is made; for a player other than the own one, no binding stays open.
        if (binding != null) {
            binding.close();
            binding = null;
        }
        boolean self = object != null && object.getSocialStatus() == SocialStatus.SELF;
        root.setVisible(self);
        if (self) {
            // Passing root::setVisible lets the binding show or hide the row after this method has
            // returned.
            binding = new SelfAvatarComboBinding(avatarComboBox, object, avatarService, i18n, root::setVisible, null);
        }
    }
}
