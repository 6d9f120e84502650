package com.alnofen.client.chat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ChatMessageStore {

    /**
     * Only the newest 1000 messages are kept, and the oldest are dropped first.
     */
    private static final int MAX_MESSAGES = 1000;
    private final Deque<Entry> messages = new ArrayDeque<>();
    private long nextSequence;
    private boolean chatViewActive;
    private int unreadWhileChatHidden;

    public synchronized long add(ChatMessage message) {
        // Sequences start at 1 and are never reset, even by clear. A reader's last seen sequence
        // therefore stays valid.
        long sequence = ++nextSequence;
        messages.addLast(new Entry(sequence, message));

        while (messages.size() > MAX_MESSAGES) {
            messages.removeFirst();
        }

        return sequence;
    }

    /**
     * Returns a new list in insertion order; passing 0 returns every retained entry.
     */
    public synchronized List<Entry> getAfter(long sequence) {
        List<Entry> result = new ArrayList<>();

        for (Entry entry : messages) {
            if (entry.sequence() > sequence) {
                result.add(entry);
            }
        }

        return result;
    }

    public synchronized void clear() {
        messages.clear();
        // Clearing also treats the chat as hidden and zeroes the unread count.
        chatViewActive = false;
        unreadWhileChatHidden = 0;
    }

    /**
     * Учитывает личное сообщение как непрочитанное, если страница чата не видна.
     *
     * @return {@code true}, если счётчик увеличен (чат невидим), иначе {@code false}
     */
    public synchronized boolean markPrivateMessageUnreadIfChatHidden() {
        return markUnreadIfChatHidden();
    }

    /**
     * Упоминание: чат видим — ничего, иначе +1.
     */
    public synchronized boolean markMentionUnreadIfChatHidden() {
        return markUnreadIfChatHidden();
    }

    /**
     * Callers must hold this object's lock; only synchronized methods call this.
     */
    private boolean markUnreadIfChatHidden() {
        if (chatViewActive) return false;
        unreadWhileChatHidden++;
        return true;
    }

    /**
     * Чат виден: забрать все непрочитанные «за период невидимости» и сбросить счётчик.
     */
    public synchronized int activateChatViewAndDrainUnread() {
        chatViewActive = true;
        int drained = unreadWhileChatHidden;
        unreadWhileChatHidden = 0;
        return drained;
    }

    /** Чат скрыт: новые сообщения снова учитываются как непрочитанные. */
    public synchronized void deactivateChatView() {
        chatViewActive = false;
    }

    public record Entry(long sequence, ChatMessage message) {}
}
