/*
 * Shows a placeholder view in place of the chat with a single action, which opens the fixed web
 * chat address in the platform's document viewer or browser.
 */
package com.alnofen.client.chat;

import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.PlatformService;

import javafx.scene.layout.StackPane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Stands in for the chat on platforms where it runs only in the browser
 * ({@link ChatPlatformSupport#browserOnly()}): a button opens the web chat.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class WebChatController extends AbstractViewController<StackPane> {

    private final PlatformService platformService;

    public StackPane webChatRoot;

    public void onOpenBrowser() {
        // The constant address is used as is, with no user or channel data added.
        platformService.showDocument(ChatPlatformSupport.WEB_CHAT_URL);
    }

    @Override
    public StackPane getRoot() {
        return webChatRoot;
    }
}
