/*
 * Converts players and player lists in both directions. Every method follows one order: look up
 * the source in the context, return null for a null source, create the target, store it, then copy
 * the fields. The list methods reuse the single-player methods with the same context, so a
 * repeated player shares one instance.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.commons.api.dto.Player;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Spring component implementing PlayerMapper. Each source is looked up in the context first, so
 * a player met twice in one mapping run maps to one bean.
 */
@Component
public class PlayerMapperImpl implements PlayerMapper {

    @Override
    public PlayerBean map( Player dto, CycleAvoidingMappingContext context ) {
        // Returns the earlier result for this very source, so no second bean is built.
        PlayerBean mappingTarget = (PlayerBean) context.getMappedInstance( dto );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( dto == null ) {
            return null;
        }

        PlayerBean playerBean = new PlayerBean();

        // The bean is stored before any field is copied, so a nested call that reaches this dto
        // during the copy gets this bean back.
        context.storeMappedInstance( dto, playerBean );

        // A non-numeric id throws NumberFormatException; a null id leaves the id unset.
        if ( dto.getId() != null ) {
            playerBean.setId( Integer.parseInt( dto.getId() ) );
        }
        playerBean.setCreateTime( dto.getCreateTime() );
        playerBean.setUpdateTime( dto.getUpdateTime() );
        playerBean.setUsername( dto.getLogin() );

        return playerBean;
    }

    @Override
    public Player map( PlayerBean bean, CycleAvoidingMappingContext context ) {
        Player mappingTarget = (Player) context.getMappedInstance( bean );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( bean == null ) {
            return null;
        }

        Player player = new Player();

        context.storeMappedInstance( bean, player );

        if ( bean.getId() != null ) {
            // The numeric id becomes its decimal text; for example, 42 becomes "42".
            player.setId( String.valueOf( bean.getId() ) );
        }
        player.setCreateTime( bean.getCreateTime() );
        player.setUpdateTime( bean.getUpdateTime() );
        player.setLogin( bean.getUsername() );

        return player;
    }

    @Override
    public List<PlayerBean> mapDtos( List<Player> dtos, CycleAvoidingMappingContext context ) {
        List<PlayerBean> mappingTarget = (List<PlayerBean>) context.getMappedInstance( dtos );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( dtos == null ) {
            return null;
        }

        List<PlayerBean> list = new ArrayList<>( dtos.size() );

        // The list is stored before it is filled, so if the same source list is met again during
        // the loop, this list is returned.
        context.storeMappedInstance( dtos, list );

        for ( Player player : dtos ) {
            // A player listed twice, as in [p, p], yields two references to one bean, because the
            // second call finds the first bean in the context.
            list.add( map( player, context ) );
        }

        return list;
    }

    @Override
    public List<Player> mapBeans( List<PlayerBean> beans, CycleAvoidingMappingContext context ) {
        List<Player> mappingTarget = (List<Player>) context.getMappedInstance( beans );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( beans == null ) {
            return null;
        }

        List<Player> list = new ArrayList<>( beans.size() );

        context.storeMappedInstance( beans, list );

        for ( PlayerBean playerBean : beans ) {
            list.add( map( playerBean, context ) );
        }

        return list;
    }
}
