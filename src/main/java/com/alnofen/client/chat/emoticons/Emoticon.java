package com.alnofen.client.chat.emoticons;

import java.util.List;

/**
 * One emoticon: the shortcodes that show it (the first is the one inserted) and its image resource.
 */
public record Emoticon(List<String> shortcodes, String image) {}
