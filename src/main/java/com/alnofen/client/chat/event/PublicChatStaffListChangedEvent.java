/*
 * Event record with no fields.
 */
package com.alnofen.client.chat.event;

public record PublicChatStaffListChangedEvent() {
}
