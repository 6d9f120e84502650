/*
 * Persistent notification at INFO severity that carries a news post and takes the post's title as
 * its own.
 */
package com.alnofen.client.notification;

import com.alnofen.client.news.NewsPost;

public class NewsNotification extends PersistentNotification {
    private final NewsPost newsPost;

    public NewsNotification(NewsPost newsPost) {
        super(newsPost.title(), Severity.INFO);
        this.newsPost = newsPost;
    }

    public NewsPost getNewsPost() {
        return newsPost;
    }
}
