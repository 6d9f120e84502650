/*
 * Fetches the avatars the lobby server offers, applies the chosen one, and loads avatar pictures.
 * A request is sent through GapServerAccessor, and the answer arrives later as an AvatarListInfo
 * event, which completes the future that getAvailableAvatars left in pendingAvatarList.
 * afterPropertiesSet must have registered that listener before any answer can be delivered.
 * toAvatarBean turns protocol avatars into beans, and loadAvatar passes bean URLs on to
 * AssetService.
 */
package com.alnofen.client.avatar;

import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.remote.AssetService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.commons.lobby.AvatarListInfo;
import com.alnofen.commons.lobby.Player;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.image.Image;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * Avatars: the own avatars offered by the lobby server, choosing one, and their pictures.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AvatarService implements InitializingBean {

  private final GapServerAccessor gapServerAccessor;
  private final PlayerService playerService;
  private final AssetService assetService;

  /**
   * Holds the newest unanswered request; onAvatarList takes it out, and getAvailableAvatars links
   * any earlier request behind the new one.
   */
  private final AtomicReference<CompletableFuture<List<AvatarBean>>> pendingAvatarList = new AtomicReference<>();

  @Override
  public void afterPropertiesSet() {
    gapServerAccessor.addEventListener(AvatarListInfo.class, this::onAvatarList);
  }

  private void onAvatarList(AvatarListInfo info) {
    // getAndSet(null) lets one server answer complete one request chain; an answer that arrives
    // with nothing pending is dropped.
    CompletableFuture<List<AvatarBean>> pending = pendingAvatarList.getAndSet(null);
    if (pending != null) {
      // Only null protocol entries are filtered out; an entry with a bad URL still becomes a bean
      // with a null URL.
      pending.complete(info.getAvatarList().stream().map(AvatarService::toAvatarBean).filter(Objects::nonNull).toList());
    }
  }

  /** The avatars the own player may wear, as the lobby server lists them. */
  public CompletableFuture<List<AvatarBean>> getAvailableAvatars() {
    CompletableFuture<List<AvatarBean>> future = new CompletableFuture<>();
    // If two calls come before the reply, the second future is stored and the first is completed
    // from it. One reply then completes both, and a failure or timeout of the second fails the
    // first too.
    CompletableFuture<List<AvatarBean>> previous = pendingAvatarList.getAndSet(future);
    if (previous != null) {
      future.whenComplete((avatars, failure) -> {
        if (failure == null) {
          previous.complete(avatars);
        } else {
          previous.completeExceptionally(failure);
        }
      });
    }
    gapServerAccessor.requestAvatars();
    // orTimeout fails this future with a TimeoutException after 30 seconds without an answer, and
    // through the link above it fails any chained earlier request as well.
    return future.orTimeout(30, TimeUnit.SECONDS);
  }

  /** Wears the avatar; null or one without url takes it off. */
  public void changeAvatar(AvatarBean avatar) {
    // A null avatar or one without a URL sends a null URL, which the doc comment describes as
    // taking the avatar off.
    String url = avatar == null || avatar.getUrl() == null ? null : avatar.getUrl().toExternalForm();
    gapServerAccessor.selectAvatar(url);
    PlayerBean currentPlayer = playerService.getCurrentPlayer();
    if (currentPlayer != null) {
      // The local player changes at once, without waiting for the server to confirm.
      currentPlayer.setAvatar(url == null ? null : avatar);
    }
  }

  public boolean hasRenderableAvatar(AvatarBean avatar) {
    return avatar != null && avatar.getUrl() != null;
  }

  /** The avatar's picture, loaded in the background; null without a picture. */
  public Image loadAvatar(AvatarBean avatar) {
    if (!hasRenderableAvatar(avatar)) {
      return null;
    }
    return assetService.loadAndCacheImage(avatar.getUrl());
  }

  /** The client's bean for an avatar of the lobby protocol. */
  public static AvatarBean toAvatarBean(Player.Avatar avatar) {
    if (avatar == null) {
      return null;
    }
    AvatarBean bean = new AvatarBean();
    try {
      // URI.create throws IllegalArgumentException on bad syntax, and toURL throws it for a
      // relative URI or MalformedURLException for an unknown scheme. In every case the bean keeps
      // a null URL, so hasRenderableAvatar returns false for it.
      bean.setUrl(URI.create(avatar.getUrl()).toURL());
    } catch (IllegalArgumentException | MalformedURLException e) {
      log.warn("Invalid avatar url {}", avatar.getUrl());
    }
    bean.setDescription(avatar.getDescription());
    return bean;
  }
}
