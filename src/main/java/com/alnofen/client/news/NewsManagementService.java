/*
 * Sends news create, update, delete and image-upload requests through GapApiAccessor and converts
 * each reactive result into a CompletableFuture for callers such as the editor.
 */
package com.alnofen.client.news;

import com.alnofen.client.api.GapApiAccessor;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
@RequiredArgsConstructor
public class NewsManagementService {
    private final GapApiAccessor gapApiAccessor;

    public CompletableFuture<NewsPost> create(NewsPostRequest request) {
        return gapApiAccessor.postJson("/news", request, NewsPost.class).toFuture();
    }

    public CompletableFuture<NewsPost> update(int id, NewsPostRequest request) {
        return gapApiAccessor.putJson("/news/" + id, request, NewsPost.class).toFuture();
    }

    public CompletableFuture<Void> delete(int id) {
        return gapApiAccessor.delete("/news/" + id).toFuture();
    }

    /**
     * Sends the file as a multipart part named "file" and maps the response to its url, which the
     * editor then stores as the post's media.
     */
    public CompletableFuture<String> uploadImage(Path image) {
        MultiValueMap<String, Object> multipart = new LinkedMultiValueMap<>();
        multipart.add("file", new FileSystemResource(image));
        return gapApiAccessor.postMultipartForm("/news/images", multipart, NewsImageResponse.class)
                .map(NewsImageResponse::url)
                .toFuture();
    }
}
