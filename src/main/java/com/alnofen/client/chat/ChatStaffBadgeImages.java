/*
 * Holds the administrator and moderator chat badge images, created once from theme PNG resources
 * when the class is first initialized.
 */
package com.alnofen.client.chat;

import javafx.scene.image.Image;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ChatStaffBadgeImages {

    public static final Image ADMIN = ChatPublicBadgeImages.loadChatBadgePng("/theme/chat/chat-staff-badge-admin.png");
    public static final Image MODERATOR = ChatPublicBadgeImages.loadChatBadgePng("/theme/chat/chat-staff-badge-moderator.png");
}
