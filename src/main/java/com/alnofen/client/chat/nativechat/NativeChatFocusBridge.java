/*
 * Attaches a Win32 subclass procedure to the host window to watch focus and activation messages.
 * It records in a NativeChatFocusState whether keyboard focus sat inside the embedded chat window,
 * and when the host is activated again it asks the chat window to take focus back. Messages are
 * handled on the host window's thread, while the restore step is queued to the JavaFX thread and
 * dropped if a later state change has made its token stale. The public helpers move focus or
 * switch the keyboard layout only while the host is foreground and the caller runs on the host
 * window's thread, and close removes the subclass and resets the state.
 */
package com.alnofen.client.chat.nativechat;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD.ULONG_PTR;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.POINT;
import com.sun.jna.platform.win32.WinDef.RECT;
import com.sun.jna.platform.win32.WinDef.UINT_PTR;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;

import java.util.function.BooleanSupplier;

import javafx.application.Platform;

final class NativeChatFocusBridge implements AutoCloseable {
	static final int RESTORE_FOCUS = 33908;
	static final int FOCUS_RESTORED = 33909;
	private static final int WM_ACTIVATE = 0x0006;
	private static final int WM_SETFOCUS = 0x0007;
	private static final int WM_KILLFOCUS = 0x0008;
	private static final int WM_MOUSEACTIVATE = 0x0021;
	private static final int WM_NCDESTROY = 0x0082;
	private static final UINT_PTR SUBCLASS_ID = new UINT_PTR(0x474146);
	private final HWND parent;
	private final HWND child;
	private final int chatPid;
	private final BooleanSupplier eligible;
	private final NativeChatFocusState state = new NativeChatFocusState();
	/**
	 * Held in a field so the same callback object goes to both SetWindowSubclass and
	 * RemoveWindowSubclass and stays referenced while native code can call it.
	 */
	private final SubclassProc procedure = this::message;
	/**
	 * True from a successful subclass attach until close; restore and the public helpers check it
	 * before touching native state.
	 */
	private boolean installed;

	NativeChatFocusBridge(HWND parent, HWND child, int chatPid, BooleanSupplier eligible) {
		this.parent = parent;
		this.child = child;
		this.chatPid = chatPid;
		this.eligible = eligible;
		// SetWindowSubclass works only from the thread that owns the window, so attaching from any
		// other thread fails here at once.
		if (User32.INSTANCE.GetWindowThreadProcessId(parent, null)
				!= Kernel32.INSTANCE.GetCurrentThreadId())
			throw new IllegalStateException("Focus bridge must attach on the Glass HWND thread");
		installed = Comctl32.INSTANCE.SetWindowSubclass(parent, procedure, SUBCLASS_ID, new ULONG_PTR(0));
		if (!installed) throw new IllegalStateException("Cannot attach native activation bridge");
	}

	/**
	 * Updates the focus state, then forwards the message to DefSubclassProc, and only after that
	 * schedules a restore, so the host finishes its own activation handling before chat focus is
	 * requested.
	 */
	private LRESULT message(HWND window, int message, WPARAM wParam, LPARAM lParam,
	                        UINT_PTR subclassId, ULONG_PTR refData) {
		long restoreToken = -1;
		try {
			// WM_KILLFOCUS carries the window gaining focus in wParam; if that window lies inside
			// the chat window, focus has moved from the host into chat.
			if (message == WM_KILLFOCUS
					&& belongsToChat(new HWND(new Pointer(wParam.longValue()))))
				state.nativeFocus();
			else if (message == FOCUS_RESTORED && wParam.intValue() == chatPid
					&& belongsToChat(new HWND(new Pointer(lParam.longValue()))))
				state.nativeFocus();
			else if (message == WM_SETFOCUS) state.hostFocus();
			else if (message == WM_MOUSEACTIVATE && !cursorInsideChat()) state.userSelectedHost();
			else if (message == WM_ACTIVATE && (wParam.intValue() & 0xffff) != 0)
				restoreToken = state.activate(eligible.getAsBoolean() && wParam.intValue() >>> 16 == 0);
			else if (message == WM_NCDESTROY) close();
		} catch (RuntimeException | LinkageError error) {
			System.getLogger(getClass().getName()).log(System.Logger.Level.WARNING,
					"Native focus observation failed", error);
		}
		LRESULT result = Comctl32.INSTANCE.DefSubclassProc(window, message, wParam, lParam);
		// Because && binds tighter than ||, the wParam key-code test applies only to the four key
		// messages; the focus messages and the other two codes are traced whatever wParam holds.
		if (message == WM_ACTIVATE || message == WM_SETFOCUS || message == WM_KILLFOCUS
				|| message == WM_MOUSEACTIVATE || message == FOCUS_RESTORED || message == 0x50
				|| message == 0x51 || (message == 0x100 || message == 0x101 || message == 0x104 || message == 0x105)
				&& (wParam.intValue() == 0x10 || wParam.intValue() == 0x12)) trace(
				"message=" + Integer.toHexString(message) + ", wp=" + Long.toHexString(wParam.longValue())
						+ ", lp=" + Long.toHexString(lParam.longValue()) + ", restoreToken=" + restoreToken);
		// Example: chat had focus and the generation was 5, so activation returns token 6, which
		// restore later compares with the generation current at that time.
		if (restoreToken >= 0) {
			long token = restoreToken;
			Platform.runLater(() -> restore(token));
		}
		return result;
	}

	/**
	 * Runs on the JavaFX thread. It posts RESTORE_FOCUS, carrying this process's id, to the chat
	 * window only if the token is still current, the bridge is installed, eligible holds, the host
	 * is the foreground window and the chat window still exists.
	 */
	private void restore(long token) {
		try {
			boolean allowed = installed && eligible.getAsBoolean()
					&& parent.equals(User32.INSTANCE.GetForegroundWindow());
			if (!state.canRestore(token, allowed) || !User32.INSTANCE.IsWindow(child)) {
				trace("restore-cancelled token=" + token);
				return;
			}
			User32.INSTANCE.PostMessage(child, RESTORE_FOCUS,
					new WPARAM(ProcessHandle.current().pid()), new LPARAM());
			trace("restore-posted token=" + token);
		} catch (RuntimeException | LinkageError error) {
			System.getLogger(getClass().getName()).log(System.Logger.Level.WARNING,
					"Native focus restoration failed", error);
		} finally {
			// Clears the pending flag for this token whether the post succeeded, was cancelled or
			// threw; a newer token's pending restore is left alone.
			state.cancelRestore(token);
		}
	}

	void userSelectedHost() {
		state.userSelectedHost();
		trace("explicit-host-selection");
	}

	/**
	 * Records the explicit host choice first, so even when focus cannot be moved the state no
	 * longer expects to return focus to chat.
	 */
	void focusHost() {
		userSelectedHost();
		if (!installed || !parent.equals(User32.INSTANCE.GetForegroundWindow())
				|| User32.INSTANCE.GetWindowThreadProcessId(parent, null)
				!= Kernel32.INSTANCE.GetCurrentThreadId()) return;
		User32.INSTANCE.SetFocus(parent);
	}

	/**
	 * Moves focus to the host only when the focused window of the foreground thread lies inside
	 * the chat window; otherwise focus stays where it is.
	 */
	void releaseChatFocus() {
		userSelectedHost();
		if (!installed || !parent.equals(User32.INSTANCE.GetForegroundWindow())
				|| User32.INSTANCE.GetWindowThreadProcessId(parent, null)
				!= Kernel32.INSTANCE.GetCurrentThreadId()) return;
		WinUser.GUITHREADINFO info = new WinUser.GUITHREADINFO();
		info.cbSize = info.size();
		if (User32.INSTANCE.GetGUIThreadInfo(0, info) && belongsToChat(info.hwndFocus))
			User32.INSTANCE.SetFocus(parent);
	}

	/**
	 * Returns true only when chat has focus in the foreground host, layout equals the handle value
	 * of an installed keyboard layout, and ActivateKeyboardLayout returns a non-null handle.
	 */
	boolean applyKeyboardLayout(long layout) {
		if (!installed || !eligible.getAsBoolean() || layout == 0
				|| !parent.equals(User32.INSTANCE.GetForegroundWindow())
				|| User32.INSTANCE.GetWindowThreadProcessId(parent, null)
				!= Kernel32.INSTANCE.GetCurrentThreadId()) return false;
		WinUser.GUITHREADINFO info = new WinUser.GUITHREADINFO();
		info.cbSize = info.size();
		if (!User32.INSTANCE.GetGUIThreadInfo(0, info) || !belongsToChat(info.hwndFocus))
			return false;
		int count = User32.INSTANCE.GetKeyboardLayoutList(0, null);
		// Rejects an empty or implausibly long list before the array is allocated.
		if (count < 1 || count > 256) return false;
		WinDef.HKL[] layouts = new WinDef.HKL[count];
		int loaded = User32.INSTANCE.GetKeyboardLayoutList(count, layouts);
		// The second call can return fewer entries than the first reported, so both bounds are
		// checked.
		for (int i = 0; i < loaded && i < count; i++)
			if (layouts[i] != null && Pointer.nativeValue(layouts[i].getPointer()) == layout)
				return InputLocale.INSTANCE.ActivateKeyboardLayout(layouts[i], 0) != null;
		return false;
	}

	private void trace(String event) {
		// Tracing stays off unless this system property is true, and tracing errors are swallowed
		// so they cannot affect message handling.
		if (!Boolean.getBoolean("gaf.experimental.native-focus-trace")) return;
		try {
			WinUser.GUITHREADINFO info = new WinUser.GUITHREADINFO();
			info.cbSize = info.size();
			int thread = User32.INSTANCE.GetWindowThreadProcessId(parent, null);
			if (thread != 0) User32.INSTANCE.GetGUIThreadInfo(thread, info);
			System.getLogger(getClass().getName()).log(System.Logger.Level.INFO,
					"Native focus: {0}, foreground={1}, active={2}, focus={3}", event,
					User32.INSTANCE.GetForegroundWindow(), info.hwndActive, info.hwndFocus);
		} catch (RuntimeException | LinkageError ignored) {
		}
	}

	/**
	 * Walks up at most 64 parent levels: reaching the chat window means inside, reaching the host
	 * first means outside, and a null or zero handle counts as outside.
	 */
	private boolean belongsToChat(HWND window) {
		if (window == null || Pointer.nativeValue(window.getPointer()) == 0) return false;
		// Walk up the parent chain, bounded in depth
		for (int depth = 0; window != null && depth < 64; window = User32.INSTANCE.GetParent(window), depth++) {
			if (child.equals(window)) return true;
			if (parent.equals(window)) return false;
		}
		return false;
	}

	/**
	 * The right and bottom edges are exclusive, and the result is false if either the cursor or
	 * the rectangle lookup fails.
	 */
	private boolean cursorInsideChat() {
		POINT point = new POINT();
		RECT bounds = new RECT();
		return User32.INSTANCE.GetCursorPos(point) && User32.INSTANCE.GetWindowRect(child, bounds)
				&& point.x >= bounds.left && point.x < bounds.right
				&& point.y >= bounds.top && point.y < bounds.bottom;
	}

	@Override
	public void close() {
		// Does nothing once installed is false. Removal is skipped when the host window no longer
		// exists, and resetting the state bumps the generation, so any queued restore is
		// cancelled.
		if (!installed) return;
		if (User32.INSTANCE.IsWindow(parent) && !Comctl32.INSTANCE.RemoveWindowSubclass(parent, procedure, SUBCLASS_ID))
			throw new IllegalStateException("Cannot remove native activation bridge");
		installed = false;
		state.userSelectedHost();
	}

	public interface SubclassProc extends StdCallLibrary.StdCallCallback {
		LRESULT callback(HWND window, int message, WPARAM wParam, LPARAM lParam,
		                 UINT_PTR subclassId, ULONG_PTR refData);
	}

	public interface Comctl32 extends StdCallLibrary {
		Comctl32 INSTANCE = Native.load("comctl32", Comctl32.class);

		boolean SetWindowSubclass(HWND window, SubclassProc procedure, UINT_PTR id, ULONG_PTR refData);

		boolean RemoveWindowSubclass(HWND window, SubclassProc procedure, UINT_PTR id);

		LRESULT DefSubclassProc(HWND window, int message, WPARAM wParam, LPARAM lParam);
	}

	public interface InputLocale extends StdCallLibrary {
		InputLocale INSTANCE = Native.load("user32", InputLocale.class);

		WinDef.HKL ActivateKeyboardLayout(WinDef.HKL layout, int flags);
	}
}
