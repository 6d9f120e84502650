/*
 * Implements the map and map-version mappings in both directions. Each method checks the shared
 * context, returns null for a null source, registers its new target and then copies fields, so the
 * version-to-map and map-to-latest-version references close into one pair of objects. Nullable DTO
 * numbers and flags are copied only when present, and ids switch between String and int. Authors
 * and reviews go through the other mappers with the same context.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.MapBean;
import com.alnofen.client.domain.MapSize;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.commons.api.dto.Map;
import com.alnofen.commons.api.dto.MapVersion;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component implementing MapMapper. A version's map is mapped after the version is
 * registered, so the map's latest version, if it is that version, is the same bean.
 */
@Component
public class MapMapperImpl implements MapMapper {

    @Autowired
    private PlayerMapper playerMapper;

    @Autowired
    private ReviewMapper reviewMapper;

    /** Width and height (in the game's units) become the bean's size when both are known. */
    @Override
    public MapVersionBean map( MapVersion dto, CycleAvoidingMappingContext context ) {
        // A version already mapped in this run is returned as it is, with no fields copied again.
        MapVersionBean mappingTarget = (MapVersionBean) context.getMappedInstance( dto );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( dto == null ) {
            return null;
        }

        MapVersionBean mapVersionBean = new MapVersionBean();

        context.storeMappedInstance( dto, mapVersionBean );

        if ( dto.getId() != null ) {
            // Integer.parseInt needs a numeric id string; the reverse direction uses
            // String.valueOf.
            mapVersionBean.setId( Integer.parseInt( dto.getId() ) );
        }
        mapVersionBean.setCreateTime( dto.getCreateTime() );
        mapVersionBean.setUpdateTime( dto.getUpdateTime() );
        mapVersionBean.setDescription( dto.getDescription() );
        // A null value leaves the bean's own value in place, here and for ranked and hidden below.
        if ( dto.getMaxPlayers() != null ) {
            mapVersionBean.setMaxPlayers( dto.getMaxPlayers() );
        }
        if ( dto.getWidth() != null && dto.getHeight() != null ) {
            mapVersionBean.setSize( new MapSize( dto.getWidth(), dto.getHeight() ) );
        }
        mapVersionBean.setVersion( dto.getVersion() );
        mapVersionBean.setFolderName( dto.getFolderName() );
        if ( dto.getRanked() != null ) {
            mapVersionBean.setRanked( dto.getRanked() );
        }
        if ( dto.getHidden() != null ) {
            mapVersionBean.setHidden( dto.getHidden() );
        }
        mapVersionBean.setThumbnailUrlSmall( dto.getThumbnailUrlSmall() );
        mapVersionBean.setThumbnailUrlLarge( dto.getThumbnailUrlLarge() );
        mapVersionBean.setDownloadUrl( dto.getDownloadUrl() );
        mapVersionBean.setMap( map( dto.getMap(), context ) );
        if ( dto.getReviews() != null ) {
            // Reviews become an unmodifiable list, as Stream.toList returns; a null review list
            // leaves the bean's own.
            mapVersionBean.setReviews( dto.getReviews().stream().map( review -> reviewMapper.mapReview( review, context ) ).toList() );
        }

        return mapVersionBean;
    }

    @Override
    public MapVersion map( MapVersionBean bean, CycleAvoidingMappingContext context ) {
        MapVersion mappingTarget = (MapVersion) context.getMappedInstance( bean );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( bean == null ) {
            return null;
        }

        MapVersion mapVersion = new MapVersion();

        context.storeMappedInstance( bean, mapVersion );

        if ( bean.getId() != null ) {
            mapVersion.setId( String.valueOf( bean.getId() ) );
        }
        mapVersion.setCreateTime( bean.getCreateTime() );
        mapVersion.setUpdateTime( bean.getUpdateTime() );
        mapVersion.setDescription( bean.getDescription() );
        mapVersion.setMaxPlayers( bean.getMaxPlayers() );
        if ( bean.getSize() != null ) {
            // The size's pixel getters fill width and height; a bean without a size leaves both
            // unset.
            mapVersion.setWidth( bean.getSize().getWidthInPixels() );
            mapVersion.setHeight( bean.getSize().getHeightInPixels() );
        }
        mapVersion.setVersion( bean.getVersion() );
        mapVersion.setFolderName( bean.getFolderName() );
        // Unlike the DTO direction, max players, ranked and hidden are written with no null check.
        mapVersion.setRanked( bean.isRanked() );
        mapVersion.setHidden( bean.isHidden() );
        mapVersion.setThumbnailUrlSmall( bean.getThumbnailUrlSmall() );
        mapVersion.setThumbnailUrlLarge( bean.getThumbnailUrlLarge() );
        mapVersion.setDownloadUrl( bean.getDownloadUrl() );
        // Reviews are not copied in this direction.
        mapVersion.setMap( map( bean.getMap(), context ) );

        return mapVersion;
    }

    @Override
    public MapBean map( Map dto, CycleAvoidingMappingContext context ) {
        MapBean mappingTarget = (MapBean) context.getMappedInstance( dto );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( dto == null ) {
            return null;
        }

        MapBean mapBean = new MapBean();

        context.storeMappedInstance( dto, mapBean );

        if ( dto.getId() != null ) {
            mapBean.setId( Integer.parseInt( dto.getId() ) );
        }
        mapBean.setCreateTime( dto.getCreateTime() );
        mapBean.setUpdateTime( dto.getUpdateTime() );
        mapBean.setDisplayName( dto.getDisplayName() );
        if ( dto.getGamesPlayed() != null ) {
            mapBean.setGamesPlayed( dto.getGamesPlayed() );
        }
        if ( dto.getRecommended() != null ) {
            mapBean.setRecommended( dto.getRecommended() );
        }
        // The author is mapped with the same context, so a player met elsewhere in this run is
        // shared.
        mapBean.setAuthor( playerMapper.map( dto.getAuthor(), context ) );
        // Trace: mapping map M whose latest version V points back to M maps V, which maps M again,
        // finds M registered above and returns this mapBean, so the latest version's map is this
        // bean.
        mapBean.setLatestVersion( map( dto.getLatestVersion(), context ) );
        // Only this direction maps the reviews summary; the reverse leaves it out.
        mapBean.setReviewsSummary( reviewMapper.map( dto.getReviewsSummary(), context ) );

        return mapBean;
    }

    @Override
    public Map map( MapBean bean, CycleAvoidingMappingContext context ) {
        Map mappingTarget = (Map) context.getMappedInstance( bean );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( bean == null ) {
            return null;
        }

        Map map = new Map();

        context.storeMappedInstance( bean, map );

        if ( bean.getId() != null ) {
            map.setId( String.valueOf( bean.getId() ) );
        }
        map.setCreateTime( bean.getCreateTime() );
        map.setUpdateTime( bean.getUpdateTime() );
        map.setDisplayName( bean.getDisplayName() );
        map.setGamesPlayed( bean.getGamesPlayed() );
        map.setRecommended( bean.isRecommended() );
        map.setAuthor( playerMapper.map( bean.getAuthor(), context ) );
        // Returns the MapVersion already built when this map was reached from its latest version.
        map.setLatestVersion( map( bean.getLatestVersion(), context ) );

        return map;
    }
}
