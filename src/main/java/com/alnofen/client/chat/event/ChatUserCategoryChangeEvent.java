package com.alnofen.client.chat.event;

import com.alnofen.client.chat.ChatChannelUser;
import com.alnofen.client.event.IgnorableIfUnhandledEvent;

import lombok.Value;

/**
 * An event indicating that the category assigned to the user has been updated
 */
@Value
public class ChatUserCategoryChangeEvent implements IgnorableIfUnhandledEvent {

    /**
     * The user whose category was updated, as sent to listeners.
     */
    ChatChannelUser chatUser;
}
