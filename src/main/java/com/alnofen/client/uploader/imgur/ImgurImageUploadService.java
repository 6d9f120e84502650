/*
 * Each call asks the Spring context for an upload task bean, sets the image on it before
 * submitting it to the task service, and returns that task's future. Because it is marked lazy,
 * the service is created only when first requested.
 */
package com.alnofen.client.uploader.imgur;

import com.alnofen.client.task.TaskService;
import com.alnofen.client.uploader.ImageUploadService;

import java.util.concurrent.CompletableFuture;

import javafx.scene.image.Image;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
@RequiredArgsConstructor
public class ImgurImageUploadService implements ImageUploadService
{
    private final TaskService taskService;
    private final ApplicationContext applicationContext;

    @Override
    public CompletableFuture<String> uploadImageInBackground(Image image)
    {
        ImgurUploadTask imgurUploadTask = applicationContext.getBean(ImgurUploadTask.class);
        imgurUploadTask.setImage(image);
        return taskService.submitTask(imgurUploadTask).getFuture();
    }
}
