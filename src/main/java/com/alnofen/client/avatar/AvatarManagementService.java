package com.alnofen.client.avatar;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.domain.AvatarAssignmentBean;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.mapstruct.AvatarMapper;
import com.alnofen.client.mapstruct.CycleAvoidingMappingContext;
import com.alnofen.client.mapstruct.PlayerMapper;
import com.alnofen.commons.api.dto.Avatar;
import com.alnofen.commons.api.dto.AvatarAssignment;
import com.alnofen.commons.api.dto.Player;
import com.alnofen.commons.api.elide.ElideNavigator;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/**
 * Service for managing avatars via the GAP API.
 */
@Lazy
@Slf4j
@Service
@RequiredArgsConstructor
public class AvatarManagementService {

    private final GapApiAccessor gapApiAccessor;
    private final AvatarMapper avatarMapper;
    private final PlayerMapper playerMapper;

    /**
     * Get all avatars with their assignments and players.
     */
    public CompletableFuture<List<AvatarBean>> getAllAvatars() {
        val navigator = ElideNavigator.of(Avatar.class)
                .collection()
                .addInclude("assignments")
                .addInclude("assignments.player");

        log.debug("Fetching all avatars");

        // A fresh mapping context for each avatar keeps state from being shared between items. Any
        // error ends in an empty list, so callers cannot tell a failed request from having no
        // avatars.
        return gapApiAccessor.getMany(navigator)
                .map(dto -> avatarMapper.map(dto, new CycleAvoidingMappingContext()))
                .collectList()
                .onErrorReturn(List.of())
                .toFuture();
    }

    /**
     * Get all avatar assignments for a specific avatar.
     * @param avatarId The avatar ID
     */
    public CompletableFuture<List<AvatarAssignmentBean>> getAvatarAssignments(String avatarId) {
        // Delegates with bypassCache false, so no extra filter is added.
        return getAvatarAssignments(avatarId, false);
    }

    /**
     * Get all avatar assignments for a specific avatar.
     * @param avatarId The avatar ID
     * @param bypassCache If true, adds a cache-busting filter to force fresh data from the API
     */
    public CompletableFuture<List<AvatarAssignmentBean>> getAvatarAssignments(String avatarId, boolean bypassCache) {
        // The filter is an exact match on the avatar id. Avatar and player are included so
        // mapAvatarAssignment can fill in both nested beans.
        val navigator = ElideNavigator.of(AvatarAssignment.class)
                .collection()
                .addInclude("avatar")
                .addInclude("player")
                .setFilter(ElideNavigator.qBuilder().string("avatar.id").eq(avatarId));

        log.debug("Fetching avatar assignments for avatar: {} (bypassCache: {})", avatarId, bypassCache);

        // Add a trivial always-true filter (id=ge=0) when bypassing the cache
        String customFilter = bypassCache ? String.format("id=ge=0") : "";

        // With bypassCache the always-true id=ge=0 filter makes the query differ from the plain
        // one, so a cached answer to the plain query is not reused. Without it an empty custom
        // filter is passed. Errors, including a non-numeric assignment id rejected by
        // mapAvatarAssignment, yield an empty list.
        return gapApiAccessor.getMany(navigator, customFilter)
                .map(this::mapAvatarAssignment)
                .collectList()
                .onErrorReturn(List.of())
                .toFuture();
    }

    /**
     * Search avatars by exact ID.
     */
    public CompletableFuture<List<AvatarBean>> findAvatarsById(String pattern) {
        // This is an exact equality filter, not a pattern search, despite the parameter name.
        val navigator = ElideNavigator.of(Avatar.class)
                .collection()
                .addInclude("assignments")
                .addInclude("assignments.player")
                .setFilter(ElideNavigator.qBuilder().string("id").eq(pattern));

        log.debug("Searching avatars by ID: {}", pattern);

        return gapApiAccessor.getMany(navigator)
                .map(dto -> avatarMapper.map(dto, new CycleAvoidingMappingContext()))
                .collectList()
                .onErrorReturn(List.of())
                .toFuture();
    }

    /**
     * Search avatars by exact tooltip.
     */
    public CompletableFuture<List<AvatarBean>> findAvatarsByTooltip(String pattern) {
        // This is also exact equality, so a partial tooltip matches nothing.
        val navigator = ElideNavigator.of(Avatar.class)
                .collection()
                .addInclude("assignments")
                .addInclude("assignments.player")
                .setFilter(ElideNavigator.qBuilder().string("tooltip").eq(pattern));

        log.debug("Searching avatars by tooltip: {}", pattern);

        return gapApiAccessor.getMany(navigator)
                .map(dto -> avatarMapper.map(dto, new CycleAvoidingMappingContext()))
                .collectList()
                .onErrorReturn(List.of())
                .toFuture();
    }

    /**
     * Search avatars by the exact login or ID of an assigned user.
     * Input consisting only of digits is treated as a user ID, anything else as a login name.
     */
    public CompletableFuture<List<AvatarBean>> findAvatarsByAssignedUser(String pattern) {
        // Check if pattern is numeric (user ID) or a login string
        boolean isNumeric = pattern.matches("^[0-9]+$");

        // Only all-digit input such as "1234" filters on player id; "abc1", "-5" or an empty
        // string filter on login. An avatar matches if any of its assignments belongs to that
        // player. A null pattern throws before any request is made.
        val navigator = ElideNavigator.of(Avatar.class)
                .collection()
                .addInclude("assignments")
                .addInclude("assignments.player")
                .setFilter(ElideNavigator.qBuilder()
                        .string(isNumeric ? "assignments.player.id" : "assignments.player.login").eq(pattern));

        log.debug("Searching avatars by assigned user: {}", pattern);

        return gapApiAccessor.getMany(navigator)
                .map(dto -> avatarMapper.map(dto, new CycleAvoidingMappingContext()))
                .collectList()
                .onErrorReturn(List.of())
                .toFuture();
    }

    /**
     * Upload a new avatar.
     * @param name The avatar tooltip/display name
     * @param avatarImageFile The image file
     */
    public CompletableFuture<Void> uploadAvatar(String name, Path avatarImageFile) {
        log.debug("Uploading new avatar: {}", name);

        // The file part is read from disk when the request body is written, not here, so the file
        // must still exist at send time.
        val multipartContent = new LinkedMultiValueMap<String, Object>();
        multipartContent.add("file", new FileSystemResource(avatarImageFile.toFile()));

        val metadata = new AvatarMetadata();
        metadata.setName(name);
        multipartContent.add("metadata", metadata);

        // Unlike the lookups above, errors are not swallowed: they are logged and fail the
        // returned future.
        return gapApiAccessor.postMultipartForm("/avatars/upload", multipartContent)
                .doOnSuccess(aVoid -> log.debug("Successfully uploaded avatar: {}", name))
                .doOnError(error -> log.error("Failed to upload avatar: {}", name, error))
                .toFuture();
    }

    /**
     * Reupload an existing avatar (image + metadata).
     * @param avatarId The avatar ID
     * @param name The avatar tooltip/display name
     * @param avatarImageFile The image file
     */
    public CompletableFuture<Void> reuploadAvatar(String avatarId, String name, Path avatarImageFile) {
        log.debug("Reuploading avatar {} with name: {}", avatarId, name);

        val multipartContent = new LinkedMultiValueMap<String, Object>();
        multipartContent.add("file", new FileSystemResource(avatarImageFile.toFile()));

        val metadata = new AvatarMetadata();
        metadata.setName(name);
        multipartContent.add("metadata", metadata);

        // The id goes into the path as given, e.g. "42" gives /avatars/42/upload.
        val route = "/avatars/" + avatarId + "/upload";
        return gapApiAccessor.postMultipartForm(route, multipartContent)
                .doOnSuccess(aVoid -> log.debug("Successfully reuploaded avatar: {}", avatarId))
                .doOnError(error -> log.error("Failed to reupload avatar: {}", avatarId, error))
                .toFuture();
    }

    /**
     * Update avatar metadata (tooltip/name only).
     * Returns the updated avatar bean.
     * @param avatarId The avatar ID
     * @param name The new tooltip/display name
     */
    public CompletableFuture<AvatarBean> updateAvatarMetadata(String avatarId, String name) {
        log.debug("Updating avatar metadata {} with name: {}", avatarId, name);

        // Only id and tooltip are set, so the patch carries just the new name.
        val avatar = new Avatar();
        avatar.setId(avatarId);
        avatar.setTooltip(name);

        val navigator = ElideNavigator.of(Avatar.class)
                .id(avatarId);

        // The GET is subscribed only after the patch completes, so it returns the updated avatar;
        // if the patch fails, the GET is never sent. This navigator has no includes, so
        // assignments are not requested.
        return gapApiAccessor.patch(navigator, avatar)
                .then(gapApiAccessor.getOne(navigator))
                .map(dto -> avatarMapper.map(dto, new CycleAvoidingMappingContext()))
                .doOnSuccess(bean -> log.debug("Successfully updated avatar metadata: {}", avatarId))
                .doOnError(error -> log.error("Failed to update avatar metadata: {}", avatarId, error))
                .toFuture();
    }

    /**
     * Delete an avatar.
     * @param avatarId The avatar ID
     */
    public CompletableFuture<Void> deleteAvatar(String avatarId) {
        log.debug("Deleting avatar: {}", avatarId);

        // The path is built by hand here, while removeAvatarAssignment builds it from a navigator.
        val endpointPath = "/avatars/" + avatarId;
        log.debug("DELETE request to: {}", endpointPath);

        // Any error, including 404, fails the future.
        return gapApiAccessor.delete(endpointPath)
                .doOnSuccess(aVoid -> log.debug("Successfully deleted avatar: {}", avatarId))
                .doOnError(error -> log.error("Failed to delete avatar: {}", avatarId, error))
                .toFuture();
    }

    /**
     * Create an avatar assignment and fetch the complete assignment with avatar and player.
     * This is a two-step operation:
     * 1. POST to create the assignment
     * 2. GET to fetch the complete assignment with includes
     * @param avatar The avatar to assign
     * @param player The player to assign to
     */
    public CompletableFuture<AvatarAssignmentBean> createAvatarAssignment(AvatarBean avatar, PlayerBean player) {
        log.debug("Creating avatar assignment: avatar={}, player={}",
                avatar != null ? avatar.getId() : null, player != null ? player.getId() : null);

        // Bad input comes back as a failed future rather than a thrown exception, so callers
        // handle it in one place.
        if (avatar == null || avatar.getId() == null) {
            log.error("Avatar is null or has no ID");
            return CompletableFuture.failedFuture(new IllegalArgumentException("Avatar must have a valid ID"));
        }

        if (player == null || player.getId() == null) {
            log.error("Player is null or has no ID");
            return CompletableFuture.failedFuture(new IllegalArgumentException("Player must have a valid ID"));
        }

        val assignment = new AvatarAssignment();
        val avatarRef = new Avatar();
        // Numeric ids are sent as strings, e.g. 7 becomes "7".
        avatarRef.setId(avatar.getId() != null ? String.valueOf(avatar.getId()) : null);
        assignment.setAvatar(avatarRef);

        val playerRef = new Player();
        playerRef.setId(player.getId() != null ? String.valueOf(player.getId()) : null);
        assignment.setPlayer(playerRef);

        // A new assignment always starts unselected.
        assignment.setSelected(false);

        log.debug("POST request to: /data/avatarAssignment with avatar.id={}, player.id={}", avatar.getId(), player.getId());

        val navigator = ElideNavigator.of(AvatarAssignment.class).collection();

        // The created assignment is fetched again with avatar and player included, and that copy
        // is what gets mapped. A failure in either step fails the future.
        return gapApiAccessor.post(navigator, assignment)
                .flatMap(createdAssignment -> {
                    log.debug("Avatar assignment created with ID: {}, fetching full details", createdAssignment.getId());

                    // Fetch the complete assignment with includes
                    val getNavigator = ElideNavigator.of(AvatarAssignment.class)
                            .id(createdAssignment.getId())
                            .addInclude("avatar")
                            .addInclude("player");

                    return gapApiAccessor.getOne(getNavigator);
                })
                .map(this::mapAvatarAssignment)
                .doOnSuccess(bean -> log.debug("Successfully created avatar assignment"))
                .doOnError(error -> log.error("Failed to create avatar assignment: avatar.id={}, player.id={}", avatar.getId(), player.getId(), error))
                .toFuture();
    }

    /**
     * Remove an avatar assignment.
     * Uses DELETE method to remove the assignment.
     * @param assignmentId The assignment ID
     */
    public CompletableFuture<Void> removeAvatarAssignment(String assignmentId) {
        log.debug("Removing avatar assignment: {}", assignmentId);

        val navigator = ElideNavigator.of(AvatarAssignment.class).id(assignmentId);
        // This path is built only for the log messages; the request itself goes through the
        // navigator.
        val endpointPath = navigator.build();
        log.debug("DELETE request to: {}", endpointPath);

        // A 404 becomes an empty completion, so removing an already removed assignment succeeds.
        // Every other error still fails the future.
        return gapApiAccessor.delete(navigator)
                .onErrorResume(WebClientResponseException.NotFound.class, e -> {
                    // 404 means the assignment was already removed - treat as success
                    log.debug("Avatar assignment {} was already removed (404 from {}), treating as success", assignmentId, endpointPath);
                    return Mono.empty(); // Convert to success
                })
                .doOnSuccess(aVoid -> log.debug("Successfully removed avatar assignment: {}", assignmentId))
                .doOnError(error -> {
                    log.error("Failed to remove avatar assignment: {} (endpoint: {})", assignmentId, endpointPath, error);
                    // This adds only a log hint; the future still fails with the 403.
                    if (error instanceof WebClientResponseException.Forbidden) {
                        log.warn("403 Forbidden - likely missing OAuth scopes. Please re-authenticate to get 'upload_avatar' scope.");
                    }
                })
                .toFuture();
    }

    /**
     * Hand-written mapping from the DTO. A non-numeric id makes parseInt throw, which fails the
     * surrounding stream. A missing avatar or player leaves that field unset.
     */
    private AvatarAssignmentBean mapAvatarAssignment(AvatarAssignment dto) {
        val bean = new AvatarAssignmentBean();
        if (dto.getId() != null) {
            bean.setId(Integer.parseInt(dto.getId()));
        }
        // A missing selected flag counts as false.
        bean.setSelected(dto.getSelected() != null ? dto.getSelected() : false);
        bean.setExpiresAt(dto.getExpiresAt());
        bean.setCreateTime(dto.getCreateTime());
        bean.setUpdateTime(dto.getUpdateTime());

        if (dto.getAvatar() != null) {
            bean.setAvatar(avatarMapper.map(dto.getAvatar(), new CycleAvoidingMappingContext()));
        }
        if (dto.getPlayer() != null) {
            bean.setPlayer(playerMapper.map(dto.getPlayer(), new CycleAvoidingMappingContext()));
        }

        return bean;
    }
}
