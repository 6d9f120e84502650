/*
 * Drives an off-screen CEF browser whose rendering callbacks are all passed through to a supplied
 * render handler. Input arrives as plain integers and is rebuilt into AWT key, mouse and wheel
 * events whose source is a private canvas. createImmediately starts the native browser once;
 * resize, key, mouse and scroll then push size changes and input into it. Screenshots and
 * developer tools are refused.
 */
package org.cef.browser;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.cef.CefBrowserSettings;
import org.cef.CefClient;
import org.cef.callback.CefDragData;
import org.cef.handler.CefRenderHandler;
import org.cef.handler.CefScreenInfo;

public final class GafFxBrowser extends CefBrowser_N implements CefRenderHandler
{
	/**
	 * Serves only as the source component of the rebuilt input events and is what getUIComponent
	 * returns.
	 */
	private final Canvas eventSource = new Canvas();
	private final CefRenderHandler renderer;
	/**
	 * Holds the last focus state so setFocus forwards only real changes to the native browser.
	 */
	private final AtomicBoolean focused = new AtomicBoolean();
	/**
	 * Read and set under the instance lock in createImmediately and never cleared, so any later
	 * call does nothing.
	 */
	private boolean creating;
	/**
	 * Wheel movement not yet sent as a whole unit; it keeps its sign between calls.
	 */
	private double wheelRemainder;

	public GafFxBrowser(CefClient client, String url, CefRenderHandler renderer)
	{
		super(client, url, null, null, null, settings());
		this.renderer = renderer;
	}

	private static CefBrowserSettings settings()
	{
		CefBrowserSettings settings = new CefBrowserSettings();
		// Caps off-screen painting at 60 frames per second.
		settings.windowless_frame_rate = 60;
		return settings;
	}

	public synchronized void createImmediately()
	{
		if(creating) return;
		creating = true;
		createBrowser(getClient(), 0, getUrl(), true, false, null, null);
	}

	public CefRenderHandler getRenderHandler()
	{
		// The browser is its own render handler, and each callback below hands its arguments
		// straight to the wrapped renderer.
		return this;
	}

	@Override
	public Rectangle getViewRect(CefBrowser browser)
	{
		return renderer.getViewRect(browser);
	}

	@Override
	public boolean getScreenInfo(CefBrowser browser, CefScreenInfo info)
	{
		return renderer.getScreenInfo(browser, info);
	}

	@Override
	public Point getScreenPoint(CefBrowser browser, Point point)
	{
		return renderer.getScreenPoint(browser, point);
	}

	@Override
	public void onPopupShow(CefBrowser browser, boolean show)
	{
		renderer.onPopupShow(browser, show);
	}

	@Override
	public void onPopupSize(CefBrowser browser, Rectangle size)
	{
		renderer.onPopupSize(browser, size);
	}

	@Override
	public void onPaint(CefBrowser browser, boolean popup, Rectangle[] dirty, ByteBuffer buffer, int width, int height)
	{
		renderer.onPaint(browser, popup, dirty, buffer, width, height);
	}

	@Override
	public boolean onCursorChange(CefBrowser browser, int cursor)
	{
		return renderer.onCursorChange(browser, cursor);
	}

	@Override
	public boolean startDragging(CefBrowser browser, CefDragData data, int mask, int x, int y)
	{
		return renderer.startDragging(browser, data, mask, x, y);
	}

	@Override
	public void updateDragCursor(CefBrowser browser, int operation)
	{
		renderer.updateDragCursor(browser, operation);
	}

	@Override
	public void addOnPaintListener(Consumer<CefPaintEvent> listener)
	{
		renderer.addOnPaintListener(listener);
	}

	@Override
	public void setOnPaintListener(Consumer<CefPaintEvent> listener)
	{
		renderer.setOnPaintListener(listener);
	}

	@Override
	public void removeOnPaintListener(Consumer<CefPaintEvent> listener)
	{
		renderer.removeOnPaintListener(listener);
	}

	public Component getUIComponent()
	{
		return eventSource;
	}

	@Override
	public void setFocus(boolean enable)
	{
		// getAndSet returns the previous value, so calling setFocus(true) twice forwards only the
		// first call.
		if(focused.getAndSet(enable) != enable) super.setFocus(enable);
	}

	public CompletableFuture<BufferedImage> createScreenshot(boolean nativeResolution)
	{
		// Returns an already failed future instead of throwing, so the error shows up only when
		// the caller waits on the result.
		return CompletableFuture.failedFuture(new UnsupportedOperationException("Use JavaFX snapshots"));
	}

	protected CefBrowser_N createDevToolsBrowser(CefClient client, String url, CefRequestContext context, CefBrowser_N parent, Point inspectAt)
	{
		throw new UnsupportedOperationException("Developer tools are not enabled for chat");
	}

	public void resize(int width, int height)
	{
		wasResized(width, height);
	}

	public void key(int type, int modifiers, int code, char character)
	{
		// Each event is stamped with the current time and uses the canvas as its source.
		sendKeyEvent(new KeyEvent(eventSource, type, System.currentTimeMillis(), modifiers, code, character));
	}

	public void mouse(int type, int modifiers, int x, int y, int clicks, int button)
	{
		sendMouseEvent(new MouseEvent(eventSource, type, System.currentTimeMillis(), modifiers, x, y, clicks, false, button));
	}

	public void scroll(int modifiers, int x, int y, double pixels)
	{
		// Accumulate fractional scroll amounts and only send whole units
		wheelRemainder += pixels;
		// The cast truncates toward zero: with 0.4 left over and 1.9 added, the total 2.3 sends 2
		// and keeps 0.3, while -0.7 alone sends nothing and keeps -0.7.
		int delta = (int)wheelRemainder;
		wheelRemainder -= delta;
		if(delta == 0) return;
		// Unit scrolling with an amount of 1, the same whole delta as both wheel rotation and
		// precise rotation, and x and y repeated as screen coordinates.
		sendMouseWheelEvent(new MouseWheelEvent(eventSource, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), modifiers, x, y, x, y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, delta, delta));
	}
}
