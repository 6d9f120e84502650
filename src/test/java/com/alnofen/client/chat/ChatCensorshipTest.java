/*
 * Checks the static masking against the word list shipped with the client, covering disguised
 * spellings, safe words, links and switched-off masking.
 */
package com.alnofen.client.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Masking with the shipped word list ({@code /chat/censorship.json}).
 */
class ChatCensorshipTest {

  @Test
  void listedWordsAreMaskedAlsoWhenDisguisedButSafeWordsLinksAndDisabledCensorshipAreNot() {
    assertEquals("what the ****!", ChatCensorship.mask("what the fuck!"));
    // Look-alike letters and spaced-out letters are caught as well.
    assertEquals("you ****", ChatCensorship.mask("you 5h1t"));
    // Spaced-out letters collapse into one mask: the seven characters "f u c k" become four stars.
    assertEquals("****", ChatCensorship.mask("f u c k"));
    // A safe word that starts with a listed root stays.
    assertEquals("shitake soup", ChatCensorship.mask("shitake soup"));
    // A word inside a link is left as it is.
    assertEquals("see https://example.org/fuck", ChatCensorship.mask("see https://example.org/fuck"));
    // The second argument false turns masking off, so the text comes back unchanged.
    assertEquals("what the fuck", ChatCensorship.mask("what the fuck", false));
  }

  @Test
  void wordsAfterASpacedOutListedWordStayReadable() {
    // Only the spaced-out word is replaced, and the words after it keep their spaces.
    assertEquals("**** it is ok", ChatCensorship.mask("f u c k it is ok"));
  }
}
