/*
 * Contract for uploading a JavaFX image asynchronously, completing with a string.
 */
package com.alnofen.client.uploader;

import java.util.concurrent.CompletableFuture;

import javafx.scene.image.Image;

public interface ImageUploadService
{
    CompletableFuture<String> uploadImageInBackground(Image image);
}
