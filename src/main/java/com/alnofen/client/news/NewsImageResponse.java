/*
 * Holds the URL returned by an image upload.
 */
package com.alnofen.client.news;

public record NewsImageResponse(String url) {
}
