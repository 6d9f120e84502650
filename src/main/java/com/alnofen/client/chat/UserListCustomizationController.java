/*
 * Lets the user choose which game details the chat user list shows. Each checkbox is bound both
 * ways to its chat preference, so preference and checkbox stay in step, and every change writes
 * the preferences in the background.
 */
package com.alnofen.client.chat;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.preferences.ChatPrefs;
import com.alnofen.client.preferences.PreferencesService;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Which game details the user list shows (map preview, map name); kept in the chat preferences.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class UserListCustomizationController implements Controller<VBox> {

    private final PreferencesService preferencesService;

    public VBox root;
    public CheckBox showMapPreviewCheckBox;
    public CheckBox showMapNameCheckBox;

    @Override
    public void initialize() {
        ChatPrefs chatPrefs = preferencesService.getPreferences().getChat();
        // The two-way binding copies the stored value into the checkbox at once and writes later
        // toggles back into the preference.
        showMapPreviewCheckBox.selectedProperty().bindBidirectional(chatPrefs.showMapPreviewProperty());
        showMapNameCheckBox.selectedProperty().bindBidirectional(chatPrefs.showMapNameProperty());
        // A store is triggered on every change to the property, including changes that come from
        // the preference side.
        showMapPreviewCheckBox.selectedProperty().addListener(observable -> preferencesService.storeInBackground());
        showMapNameCheckBox.selectedProperty().addListener(observable -> preferencesService.storeInBackground());
    }

    @Override
    public VBox getRoot() {
        return root;
    }
}
