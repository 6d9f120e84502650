/*
 * Builds a small Spring context holding the task service, the upload task and the upload service.
 * It points the image host's upload URL at the POST /3/image of GameServerStandIn, uploads a 3x2
 * picture and reads the returned link back with ImageIO. The served image must keep the width and
 * the colour of its one red pixel.
 */
package com.alnofen.client.uploader.imgur;

import static org.assertj.core.api.Assertions.assertThat;

import com.alnofen.client.StandInClients;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.task.TaskService;
import com.alnofen.client.uploader.ImageUploadService;
import com.alnofen.stub.GameServerStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** A chat picture goes to the image host (the stand-in's POST /3/image) and comes back as a link to the same picture. */
class ImgurImageUploadServiceTest {

  @Test
  void uploadedPictureIsServedAtTheReturnedLink() throws Exception {
    // Platform.startup throws IllegalStateException when the JavaFX toolkit is already running,
    // and the catch ignores it, so the test works both alone and after other JavaFX tests.
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
         AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      ClientProperties properties = StandInClients.properties(standIn);
      properties.getImgur().setUploadUrl(standIn.baseUrl() + "/3/image");
      properties.getImgur().setClientId("gap-client");
      // Registered through a supplier, so the context hands out this configured instance instead
      // of creating a new one.
      context.registerBean(ClientProperties.class, () -> properties);
      context.registerBean(ObjectMapper.class);
      context.register(TaskService.class, ImgurUploadTask.class, ImgurImageUploadService.class);
      context.refresh();
      WritableImage picture = new WritableImage(3, 2);
      // Pixel (2, 1) is the bottom-right corner of the 3x2 image.
      picture.getPixelWriter().setColor(2, 1, Color.RED);

      String link = context.getBean(ImageUploadService.class).uploadImageInBackground(picture).get(20, TimeUnit.SECONDS);

      BufferedImage served = ImageIO.read(URI.create(link).toURL());
      assertThat(served.getWidth()).isEqualTo(3);
      // 0xFFFF0000 is opaque red in ARGB, the value getRGB gives for Color.RED.
      assertThat(served.getRGB(2, 1)).isEqualTo(0xFFFF0000);
    }
  }
}
