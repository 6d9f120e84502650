/*
 * Tracks whether chat last held focus and whether a restore is pending, and uses an increasing
 * generation as the restore token so that any later state change invalidates a token already
 * handed out.
 */
package com.alnofen.client.chat.nativechat;

final class NativeChatFocusState {
	private boolean chatFocused;
	private boolean restorePending;
	private long generation;

	void nativeFocus() {
		chatFocused = true;
		restorePending = false;
	}

	void hostFocus() {
		if (!restorePending) userSelectedHost();
	}

	void userSelectedHost() {
		restorePending = false;
		chatFocused = false;
		generation++;
	}

	long activate(boolean eligible) {
		restorePending = eligible && chatFocused;
		return restorePending ? ++generation : -1;
	}

	boolean canRestore(long token, boolean eligible) {
		return restorePending && token == generation && eligible;
	}

	void cancelRestore(long token) {
		if (token == generation) restorePending = false;
	}
}
