/*
 * A prototype-scoped task, so each upload needs a new instance with its image set before it runs.
 * When run, it encodes the image as PNG, posts it as a Base64 form field with the configured
 * client id, and reads the JSON reply into ImgurRestResponse. It either returns the reply's link
 * or fails with an IOException.
 */
package com.alnofen.client.uploader.imgur;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.task.CompletableTask;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Uploads one image (as PNG) to the image host and returns its link.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class ImgurUploadTask extends CompletableTask<String> {

    private final ClientProperties clientProperties;
    private final ObjectMapper objectMapper;

    private Image image;

    public ImgurUploadTask(ClientProperties clientProperties, ObjectMapper objectMapper) {
        super(Priority.HIGH);
        this.clientProperties = clientProperties;
        this.objectMapper = objectMapper;
    }

    /**
     * Must be called before the task runs, because call() reads this field without a check.
     */
    public void setImage(Image image) {
        this.image = image;
    }

    @Override
    protected String call() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The JavaFX image is converted to an AWT image so that ImageIO can write the PNG bytes
        // into memory.
        ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", png);
        // The Base64 text is URL-encoded because its '+', '/' and '=' would otherwise be read as
        // form syntax; a '+' would be decoded as a space.
        String form = "image=" + URLEncoder.encode(Base64.getEncoder().encodeToString(png.toByteArray()), StandardCharsets.UTF_8)
                + "&type=base64";

        ClientProperties.Imgur imgur = clientProperties.getImgur();
        HttpRequest request = HttpRequest.newBuilder(URI.create(imgur.getUploadUrl()))
                .header("Authorization", "Client-ID " + imgur.getClientId())
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        // Each upload creates its own HttpClient, and try-with-resources closes it after the
        // blocking send.
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // The reply is parsed whatever the HTTP status is. Success is judged only by the
            // success flag and the presence of a link, and the status carried in the body goes
            // into the failure message.
            ImgurRestResponse body = objectMapper.readValue(response.body(), ImgurRestResponse.class);
            if (!body.success || body.data == null || body.data.link == null) {
                throw new IOException("Image upload failed with status " + body.status);
            }
            return body.data.link;
        }
    }
}
