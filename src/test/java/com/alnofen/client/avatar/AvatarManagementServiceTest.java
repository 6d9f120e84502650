package com.alnofen.client.avatar;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alnofen.client.StandInClients;
import com.alnofen.client.api.GapApiAccessor;


import com.alnofen.client.domain.AvatarAssignmentBean;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.mapstruct.AvatarMapperImpl;
import com.alnofen.client.mapstruct.PlayerMapperImpl;
import com.alnofen.client.mapstruct.UrlMapper;
import com.alnofen.stub.GameServerStandIn;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.springframework.test.util.ReflectionTestUtils;

import org.springframework.web.reactive.function.client.WebClientResponseException;

/** Avatar management against the stand-in, signed in as the moderator alice. */
class AvatarManagementServiceTest {

  /**
   * One server for the class; avatars and assignments created by one test remain for later tests.
   */
  private static GameServerStandIn.Handle standIn;

  /**
   * JUnit gives each test a fresh temporary directory for its PNG files.
   */
  @TempDir
  Path directory;

  private AvatarManagementService service;

  @BeforeAll
  static void startStandIn() throws Exception {
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
  }

  @AfterAll
  static void stopStandIn() {
    standIn.stop();
  }

  @BeforeEach
  void setUp() {
    GapApiAccessor accessor = StandInClients.api(standIn, 1, "alice");
    AvatarMapperImpl avatarMapper = new AvatarMapperImpl();
    PlayerMapperImpl playerMapper = new PlayerMapperImpl();
    ReflectionTestUtils.setField(avatarMapper, "playerMapper", playerMapper);
    ReflectionTestUtils.setField(avatarMapper, "urlMapper", new UrlMapper());
    // The mappers are wired by reflection before the service uses them, since nothing else sets
    // those fields here.
    service = new AvatarManagementService(accessor, avatarMapper, playerMapper);
  }

  @Test
  void refusesAnAvatarThatIsNot40By20() throws Exception {
    // One pixel wider than the 40 by 20 the server accepts.
    Path tooWide = png("too-wide.png", 41, 20);

    // get wraps the failure in an ExecutionException, so the assertion moves to its cause, the 400
    // reply, whose body names the required 40x20 size.
    assertThatThrownBy(() -> service.uploadAvatar("Too wide", tooWide).get(10, TimeUnit.SECONDS))
        .cause()
        .isInstanceOf(WebClientResponseException.BadRequest.class)
        .satisfies(error -> assertThat(((WebClientResponseException) error).getResponseBodyAsString()).contains("40x20"));
    // The refused upload must leave no avatar behind under its tooltip.
    assertThat(service.findAvatarsByTooltip("Too wide").get(10, TimeUnit.SECONDS)).isEmpty();
  }

  @Test
  void assignsAnUploadedAvatarToAPlayerAndUnassignsIt() throws Exception {
    service.uploadAvatar("Founder", png("founder.png", 40, 20)).get(10, TimeUnit.SECONDS);
    List<AvatarBean> uploaded = service.findAvatarsByTooltip("Founder").get(10, TimeUnit.SECONDS);
    assertThat(uploaded).hasSize(1);
    AvatarBean avatar = uploaded.getFirst();
    PlayerBean bob = new PlayerBean();
    // Id 2 is bob in the seed, which the username checked below confirms.
    bob.setId(2);

    AvatarAssignmentBean assignment = service.createAvatarAssignment(avatar, bob).get(10, TimeUnit.SECONDS);

    // Only the id was sent, so the username bob shows the assignment was read back with its player
    // filled in.
    assertThat(assignment.getPlayer().getUsername()).isEqualTo("bob");
    assertThat(service.findAvatarsByAssignedUser("bob").get(10, TimeUnit.SECONDS))
        .extracting(AvatarBean::getId).contains(avatar.getId());

    service.removeAvatarAssignment(String.valueOf(assignment.getId())).get(10, TimeUnit.SECONDS);

    // After the removal the avatar has no assignments left.
    assertThat(service.getAvatarAssignments(String.valueOf(avatar.getId()), true).get(10, TimeUnit.SECONDS)).isEmpty();
  }

  /**
   * Writes a blank transparent ARGB image of the given size as PNG and returns its path.
   */
  private Path png(String name, int width, int height) throws Exception {
    Path file = directory.resolve(name);
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    return file;
  }
}
