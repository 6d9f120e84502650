/*
 * Loads the emoticon groups once, at construction, and indexes every shortcode to its emoticon.
 * From those shortcodes it builds one regular expression that finds shortcodes standing as whole
 * words. Images are cached per resource path and load either lazily, in the background on first
 * lookup, or all at once through preloadImagesAsync. Callers look up display text and images by
 * shortcode.
 */
package com.alnofen.client.chat.emoticons;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.image.Image;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The chat's emoticons, read from {@code /chat/emoticons/emoticons.json}: groups of emoticons, each
 * with its shortcodes and image. Images load in the background on first use.
 */
@Slf4j
@Service
public class EmoticonService {

    private static final String EMOTICONS_JSON = "/chat/emoticons/emoticons.json";

    private final List<EmoticonsGroup> emoticonsGroups;
    /** Shortcode -> emoticon, for every shortcode. */
    private final Map<String, Emoticon> emoticonsByShortcode = new LinkedHashMap<>();
    /**
     * Keyed by image path, so emoticons sharing one image share one Image. Concurrent because
     * preloading and lookups may run on different threads.
     */
    private final Map<String, Image> imagesByResource = new ConcurrentHashMap<>();
    private final Pattern shortcodeDetectorPattern;

    public EmoticonService(ObjectMapper objectMapper) {
        try (InputStream input = EmoticonService.class.getResourceAsStream(EMOTICONS_JSON)) {
            // A missing JSON resource gives an empty list rather than an error, but a malformed
            // one fails construction.
            emoticonsGroups = input == null ? List.of()
                    : objectMapper.readValue(input, new TypeReference<List<EmoticonsGroup>>() {});
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + EMOTICONS_JSON, e);
        }
        // put replaces earlier entries, so a shortcode listed under two emoticons maps to the one
        // read last.
        emoticonsGroups.forEach(group -> group.emoticons()
                .forEach(emoticon -> emoticon.shortcodes().forEach(code -> emoticonsByShortcode.put(code, emoticon))));
        // Longer shortcodes first, so ":-))" is not read as ":-)" followed by ")".
        String alternatives = emoticonsByShortcode.keySet().stream()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote)
                .collect(Collectors.joining("|"));
        // The pattern (?!x)x never matches, so with no shortcodes the detector finds nothing. The
        // lookarounds require start, end or whitespace on both sides, so ":)" matches in "hi :)"
        // but not in "a:)b".
        shortcodeDetectorPattern = alternatives.isEmpty()
                ? Pattern.compile("(?!x)x")
                : Pattern.compile("(?<=^|\\s)(" + alternatives + ")(?=$|\\s)");
    }

    public List<EmoticonsGroup> getEmoticonsGroups() {
        return emoticonsGroups;
    }

    public Pattern getEmoticonShortcodeDetectorPattern() {
        return shortcodeDetectorPattern;
    }

    /**
     * The text to insert for the shortcode: the emoticon's first shortcode.
     */
    public String getDisplayText(String shortcode) {
        Emoticon emoticon = emoticonsByShortcode.get(shortcode);
        // An unknown shortcode is returned unchanged. For an emoticon with shortcodes ":)" and
        // ":-)", passing ":-)" returns ":)".
        return emoticon == null ? shortcode : emoticon.shortcodes().getFirst();
    }

    /**
     * The emoticon's image, which may still be loading; null for an unknown shortcode.
     */
    public Image getImageByShortcode(String shortcode) {
        Emoticon emoticon = emoticonsByShortcode.get(shortcode);
        // When loadImage returns null for a missing resource, computeIfAbsent stores nothing, so
        // the lookup is retried and logged on every call.
        return emoticon == null ? null : imagesByResource.computeIfAbsent(emoticon.image(), this::loadImage);
    }

    /**
     * The image only once it has finished loading, otherwise null.
     */
    public Image getLoadedImageByShortcode(String shortcode) {
        Image image = getImageByShortcode(shortcode);
        // Progress reaches 1 when loading finishes, so a background load still in flight yields
        // null here.
        return image != null && image.getProgress() >= 1 ? image : null;
    }

    public CompletableFuture<Void> preloadImagesAsync() {
        // Runs on the common fork-join pool. Paths already cached keep their existing Image, so an
        // image already loading in the background is not reloaded.
        return CompletableFuture.runAsync(() -> emoticonsByShortcode.values().forEach(emoticon ->
                imagesByResource.computeIfAbsent(emoticon.image(), resource -> {
                    URL url = EmoticonService.class.getResource(resource);
                    // The false flag loads the image synchronously on the pool thread, so it is
                    // finished when stored.
                    return url == null ? null : new Image(url.toExternalForm(), false);
                })));
    }

    private Image loadImage(String resource) {
        URL url = EmoticonService.class.getResource(resource);
        if (url == null) {
            log.warn("Missing emoticon image {}", resource);
            return null;
        }
        // The true flag starts a background load and returns right away, so callers may get an
        // image that is not yet complete.
        return new Image(url.toExternalForm(), true);
    }
}
