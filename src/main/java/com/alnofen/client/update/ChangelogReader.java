/*
 * Sets up a WebView that shows a changelog page and drives page-side scrolling through a bundled
 * script, which is read from the classpath once when the class loads. initializeDocument publishes
 * the section id list and the virtualize flag as window globals, then runs that script.
 * configureScrolling's filter acts only after the page has loaded and window.gafChangelogReader
 * exists; until then, wheel events keep their default behavior.
 */
package com.alnofen.client.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.input.ScrollEvent;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.web.WebView;

final class ChangelogReader {
    private static final String SCROLL_SCRIPT;

    static {
        // A missing or unreadable resource becomes an ExceptionInInitializerError, so the class
        // cannot be used at all without the script.
        try (InputStream input = ChangelogReader.class.getResourceAsStream("/changelog/reader-scroll.js")) {
            if (input == null) throw new IOException("Changelog scroll helper missing");
            SCROLL_SCRIPT = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    private ChangelogReader() { }

    /** Uses LCD subpixel text rendering. */
    static void configureRendering(WebView web) {
        web.setFontSmoothingType(FontSmoothingType.LCD);
    }

    static void configureScrolling(WebView web) {
        web.addEventFilter(ScrollEvent.SCROLL, event -> {
            // Only plain line-unit wheel ticks are intercepted: not direct or inertial, with no
            // modifier keys, no horizontal delta, and a finite non-zero vertical amount. Every
            // other scroll event falls through to the WebView's own handling.
            if (!(event.getTextDeltaYUnits() == ScrollEvent.VerticalTextScrollUnits.LINES
                    && !event.isDirect() && !event.isInertia() && !event.isShiftDown()
                    && !event.isControlDown() && !event.isAltDown() && !event.isMetaDown()
                    && event.getDeltaX() == 0.0 && Double.isFinite(event.getTextDeltaY())
                    && event.getTextDeltaY() != 0.0)) return;
            if (web.getEngine().getLoadWorker().getState() != Worker.State.SUCCEEDED) return;
            if (Boolean.TRUE.equals(web.getEngine().executeScript("!!window.gafChangelogReader"))) {
                // The delta is negated before it is passed, so a textDeltaY of 3 becomes
                // scrollByLines(-3). The event is consumed only when the helper exists.
                web.getEngine().executeScript("window.gafChangelogReader.scrollByLines(" + (-event.getTextDeltaY()) + ")");
                event.consume();
            }
        });
    }

    static boolean optimizeLongDocument(WebView web) {
        // Returns true only when the script's last expression evaluates to Boolean true. Any other
        // result, including null, gives false.
        return Boolean.TRUE.equals(web.getEngine().executeScript(SCROLL_SCRIPT));
    }

    static void initializeDocument(WebView web, Collection<String> sections, boolean virtualize) {
        // Only ids of the form section-<digits> are kept, such as "section-12", while "intro" is
        // dropped. This lets each kept id be wrapped in single quotes as a script string literal.
        String ids = sections.stream().filter(id -> id.matches("section-[0-9]+")).map(id -> "'" + id + "'").collect(Collectors.joining(","));
        web.getEngine().executeScript("window.gafChangelogSectionIds=[" + ids + "];"
                + "window.gafChangelogVirtualize=" + virtualize + ";" + SCROLL_SCRIPT);
    }
}
