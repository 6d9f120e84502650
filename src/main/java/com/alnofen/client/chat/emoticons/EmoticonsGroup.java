package com.alnofen.client.chat.emoticons;

import java.util.List;

/**
 * A named set of emoticons, with where they were taken from (may be blank).
 */
public record EmoticonsGroup(String name, String attribution, List<Emoticon> emoticons) {}
