/*
 * Lists the staff badge levels a chat user can show, including none.
 */
package com.alnofen.client.chat;

public enum ChatStaffBadge {
  NONE,
  MODERATOR,
  ADMINISTRATOR
}
