/*
 * Converts mod data between three shapes: a locally read mod description plus its base folder
 * becomes a client ModVersionBean, and the API's Mod, ModVersion and FeaturedMod DTOs convert to
 * and from the client beans. Each map method that takes a CycleAvoidingMappingContext first asks
 * that shared context for a result already built from the same source. If there is none, it
 * creates the target, registers it with the context and only then fills the fields, so a nested
 * call that meets the same source again can be answered from the context. Players and reviews go
 * to the injected PlayerMapper and ReviewMapper with the same context, and numeric ids become text
 * on the way out and are parsed back on the way in.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.FeaturedModBean;
import com.alnofen.client.domain.ModBean;
import com.alnofen.client.domain.ModVersionBean;
import com.alnofen.client.domain.ModVersionReviewBean;
import com.alnofen.commons.api.dto.FeaturedMod;
import com.alnofen.commons.api.dto.ModType;
import com.alnofen.commons.api.dto.ModVersion;
import com.alnofen.commons.api.dto.ModVersionReview;
import com.alnofen.commons.mod.Mod;
import com.alnofen.commons.mod.MountInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModMapperImpl implements ModMapper {

    /**
     * Converts the uploader in both directions, sharing the caller's context.
     */
    @Autowired
    private PlayerMapper playerMapper;

    /**
     * Converts review summaries and single reviews in both directions, sharing the caller's
     * context.
     */
    @Autowired
    private ReviewMapper reviewMapper;

    /**
     * Builds a version bean from a locally read mod description and the folder it sits in; unlike
     * the DTO methods it takes no mapping context.
     */
    @Override
    public ModVersionBean map( Mod modInfo, Path basePath ) {
        // Null comes back only when both arguments are null; a null modInfo with a basePath still
        // yields a bean, and the image path is the only field set here.
        if ( modInfo == null && basePath == null ) {
            return null;
        }

        com.alnofen.client.domain.ModVersionBean modVersionBean = new ModVersionBean();

        if ( modInfo != null ) {
            // The owning mod is a fresh ModBean carrying just the author and name, so two versions
            // of the same mod get separate ModBean objects.
            modVersionBean.setMod( modToModBean( modInfo ) );
            modVersionBean.setUid( modInfo.getUid() );
            // The mod type is derived from the UI-only flag alone, through mapModType.
            modVersionBean.setModType( mapModType( modInfo.isUiOnly() ) );
            List<MountInfo> list = modInfo.getMountInfos();
            if ( list != null ) {
                // The mount infos are shallow-copied into a new ArrayList, so later changes to the
                // description's list do not reach the copy; a null list leaves the mount points
                // unset.
                modVersionBean.setMountPoints( new ArrayList<MountInfo>( list ) );
            }
            modVersionBean.setSelectable( modInfo.isSelectable() );
            modVersionBean.setDescription( modInfo.getDescription() );
            modVersionBean.setVersion( modInfo.getVersion() );
            List<String> hookDirectories = modInfo.getHookDirectories();
            if ( hookDirectories != null ) {
                // Hook directories get the same shallow copy and are likewise skipped when null.
                modVersionBean.setHookDirectories( new ArrayList<String>( hookDirectories ) );
            }
            modVersionBean.setIcon( modInfo.getIcon() );
        }
        // This runs outside the null check, so the image path is computed even when modInfo is
        // null, with both arguments passed to mapImagePath as they are.
        modVersionBean.setImagePath( mapImagePath( modInfo, basePath ) );

        return modVersionBean;
    }

    /**
     * Converts an API mod into a ModBean, including its versions, latest version, uploader and
     * review summary.
     */
    @Override
    public ModBean map( com.alnofen.commons.api.dto.Mod mod, CycleAvoidingMappingContext context ) {
        // The context is asked before the null check, so it also receives a null source; a
        // non-null answer is returned unchanged and no new bean is built.
        ModBean mappingTarget = (ModBean) context.getMappedInstance( mod );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( mod == null ) {
            return null;
        }

        com.alnofen.client.domain.ModBean modBean = new ModBean();

        // Registering the bean before any nested mapping matters: the versions and latest version
        // map their own mod reference back through this method, and this entry lets that call
        // return this bean instead of recursing again.
        context.storeMappedInstance( mod, modBean );

        if ( mod.getId() != null ) {
            // The API id is text and the bean id a number: "42" becomes 42, while non-numeric text
            // makes parseInt throw NumberFormatException.
            modBean.setId( Integer.parseInt( mod.getId() ) );
        }
        modBean.setCreateTime( mod.getCreateTime() );
        modBean.setUpdateTime( mod.getUpdateTime() );
        modBean.setDownloads( mod.getDownloads() );
        modBean.setDisplayName( mod.getDisplayName() );
        modBean.setAuthor( mod.getAuthor() );
        modBean.setModReviewsSummary( reviewMapper.map( mod.getModReviewsSummary(), context ) );
        modBean.setUploader( playerMapper.map( mod.getUploader(), context ) );
        modBean.setVersions( modVersionListToModVersionBeanList( mod.getVersions(), context ) );
        modBean.setLatestVersion( map( mod.getLatestVersion(), context ) );
        // A null recommended value leaves the bean's current value in place instead of reaching
        // the setter.
        if ( mod.getRecommended() != null ) {
            modBean.setRecommended( mod.getRecommended() );
        }

        return modBean;
    }

    /**
     * Converts a ModBean back into an API mod, with the same lookup, create, register and fill
     * order.
     */
    @Override
    public com.alnofen.commons.api.dto.Mod map( ModBean modRemote, CycleAvoidingMappingContext context ) {
        com.alnofen.commons.api.dto.Mod mappingTarget = (com.alnofen.commons.api.dto.Mod) context.getMappedInstance( modRemote );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( modRemote == null ) {
            return null;
        }

        com.alnofen.commons.api.dto.Mod mod = new com.alnofen.commons.api.dto.Mod();

        context.storeMappedInstance( modRemote, mod );

        if ( modRemote.getId() != null ) {
            // The numeric id turns back into text, so 42 becomes "42"; a null id leaves the DTO id
            // unset.
            mod.setId( String.valueOf( modRemote.getId() ) );
        }
        mod.setCreateTime( modRemote.getCreateTime() );
        mod.setUpdateTime( modRemote.getUpdateTime() );
        mod.setRecommended( modRemote.getRecommended() );
        mod.setDownloads( modRemote.getDownloads() );
        mod.setDisplayName( modRemote.getDisplayName() );
        mod.setAuthor( modRemote.getAuthor() );
        mod.setUploader( playerMapper.map( modRemote.getUploader(), context ) );
        // The bean's observable version list becomes a plain ArrayList of DTOs.
        mod.setVersions( modVersionBeanObservableListToModVersionList( modRemote.getVersions(), context ) );
        mod.setLatestVersion( map( modRemote.getLatestVersion(), context ) );
        mod.setModReviewsSummary( reviewMapper.map( modRemote.getModReviewsSummary(), context ) );

        return mod;
    }

    /**
     * Converts one API version, including its reviews and its owning mod, registering the bean
     * before the nested mod call for the same reason as the mod mapping.
     */
    @Override
    public ModVersionBean map( ModVersion modVersion, CycleAvoidingMappingContext context ) {
        ModVersionBean mappingTarget = (ModVersionBean) context.getMappedInstance( modVersion );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( modVersion == null ) {
            return null;
        }

        com.alnofen.client.domain.ModVersionBean modVersionBean = new ModVersionBean();

        context.storeMappedInstance( modVersion, modVersionBean );

        // The type goes through modTypeToModType, which throws for any constant other than UI or
        // SIM.
        modVersionBean.setModType( modTypeToModType( modVersion.getType(), context ) );
        if ( modVersion.getId() != null ) {
            modVersionBean.setId( Integer.parseInt( modVersion.getId() ) );
        }
        modVersionBean.setCreateTime( modVersion.getCreateTime() );
        modVersionBean.setUpdateTime( modVersion.getUpdateTime() );
        modVersionBean.setDownloadUrl( modVersion.getDownloadUrl() );
        modVersionBean.setDescription( modVersion.getDescription() );
        modVersionBean.setVersion( modVersion.getVersion() );
        modVersionBean.setThumbnailUrl( modVersion.getThumbnailUrl() );
        modVersionBean.setReviews( modVersionReviewListToModVersionReviewBeanList( modVersion.getReviews(), context ) );
        modVersionBean.setUid( modVersion.getUid() );
        modVersionBean.setFilename( modVersion.getFilename() );
        modVersionBean.setIcon( modVersion.getIcon() );
        // Ranked and hidden are copied only when present, so null flags keep whatever value the
        // new bean starts with.
        if ( modVersion.getRanked() != null ) {
            modVersionBean.setRanked( modVersion.getRanked() );
        }
        if ( modVersion.getHidden() != null ) {
            modVersionBean.setHidden( modVersion.getHidden() );
        }
        // The mod is mapped last; when this version was reached from its mod's version list, that
        // mod is already registered in the context.
        modVersionBean.setMod( map( modVersion.getMod(), context ) );

        return modVersionBean;
    }

    /**
     * Turns a version bean back into an API ModVersion, following the same lookup, create,
     * register and fill order.
     */
    @Override
    public ModVersion map( ModVersionBean modVersionRemote, CycleAvoidingMappingContext context ) {
        ModVersion mappingTarget = (ModVersion) context.getMappedInstance( modVersionRemote );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( modVersionRemote == null ) {
            return null;
        }

        ModVersion modVersion = new ModVersion();

        context.storeMappedInstance( modVersionRemote, modVersion );

        if ( modVersionRemote.getId() != null ) {
            modVersion.setId( String.valueOf( modVersionRemote.getId() ) );
        }
        modVersion.setCreateTime( modVersionRemote.getCreateTime() );
        modVersion.setUpdateTime( modVersionRemote.getUpdateTime() );
        modVersion.setUid( modVersionRemote.getUid() );
        modVersion.setDescription( modVersionRemote.getDescription() );
        modVersion.setVersion( modVersionRemote.getVersion() );
        modVersion.setFilename( modVersionRemote.getFilename() );
        modVersion.setIcon( modVersionRemote.getIcon() );
        modVersion.setRanked( modVersionRemote.getRanked() );
        modVersion.setHidden( modVersionRemote.getHidden() );
        modVersion.setThumbnailUrl( modVersionRemote.getThumbnailUrl() );
        modVersion.setDownloadUrl( modVersionRemote.getDownloadUrl() );
        // The owning mod is mapped through the same context, so a mod reached from its own version
        // list can be taken from there rather than rebuilt.
        modVersion.setMod( map( modVersionRemote.getMod(), context ) );
        modVersion.setReviews( modVersionReviewBeanObservableListToModVersionReviewList( modVersionRemote.getReviews(), context ) );

        return modVersion;
    }

    /**
     * Converts a featured mod DTO to its bean; it has no nested objects, so the context only
     * serves to return an existing bean for the same source.
     */
    @Override
    public FeaturedModBean map( FeaturedMod featuredModRes, CycleAvoidingMappingContext context ) {
        FeaturedModBean mappingTarget = (FeaturedModBean) context.getMappedInstance( featuredModRes );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( featuredModRes == null ) {
            return null;
        }

        com.alnofen.client.domain.FeaturedModBean featuredModBean = new FeaturedModBean();

        context.storeMappedInstance( featuredModRes, featuredModBean );

        featuredModBean.setTechnicalName( featuredModRes.getTechnicalName() );
        featuredModBean.setDisplayName( featuredModRes.getDisplayName() );
        featuredModBean.setDescription( featuredModRes.getDescription() );
        featuredModBean.setVisible( featuredModRes.isVisible() );
        featuredModBean.setGitUrl( featuredModRes.getGitUrl() );
        featuredModBean.setGitBranch( featuredModRes.getGitBranch() );
        if ( featuredModRes.getId() != null ) {
            // This uses the same text-to-number id conversion as for mods, and non-numeric text
            // throws the same NumberFormatException.
            featuredModBean.setId( Integer.parseInt( featuredModRes.getId() ) );
        }

        return featuredModBean;
    }

    /**
     * Reverses the featured mod mapping; visibility is read through getVisible, and the id is
     * written back as text.
     */
    @Override
    public FeaturedMod map( FeaturedModBean featuredModLocal, CycleAvoidingMappingContext context ) {
        FeaturedMod mappingTarget = (FeaturedMod) context.getMappedInstance( featuredModLocal );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( featuredModLocal == null ) {
            return null;
        }

        FeaturedMod featuredMod = new FeaturedMod();

        context.storeMappedInstance( featuredModLocal, featuredMod );

        if ( featuredModLocal.getId() != null ) {
            featuredMod.setId( String.valueOf( featuredModLocal.getId() ) );
        }
        featuredMod.setDescription( featuredModLocal.getDescription() );
        featuredMod.setDisplayName( featuredModLocal.getDisplayName() );
        featuredMod.setGitBranch( featuredModLocal.getGitBranch() );
        featuredMod.setGitUrl( featuredModLocal.getGitUrl() );
        featuredMod.setTechnicalName( featuredModLocal.getTechnicalName() );
        featuredMod.setVisible( featuredModLocal.getVisible() );

        return featuredMod;
    }

    /**
     * Called from the local description mapping; it fills just the author and the display name
     * (taken from the description's name) and uses no context, so each call gives a new bean.
     */
    protected ModBean modToModBean( com.alnofen.commons.mod.Mod mod ) {
        if ( mod == null ) {
            return null;
        }

        com.alnofen.client.domain.ModBean modBean = new ModBean();

        modBean.setAuthor( mod.getAuthor() );
        modBean.setDisplayName( mod.getName() );

        return modBean;
    }

    protected List<ModVersionBean> modVersionListToModVersionBeanList( List<ModVersion> list, CycleAvoidingMappingContext context ) {
        // Lists are looked up in the context as whole objects, so passing the same list instance
        // again within one context can return the list built the first time.
        List<ModVersionBean> mappingTarget = (List<ModVersionBean>) context.getMappedInstance( list );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( list == null ) {
            return null;
        }

        // The result is pre-sized to the source and registered before any element is mapped; each
        // element then goes through the version mapping with the same context, keeping the source
        // order.
        List<ModVersionBean> modVersionBeans = new ArrayList<ModVersionBean>( list.size() );

        context.storeMappedInstance( list, modVersionBeans );

        for ( ModVersion modVersion : list ) {
            modVersionBeans.add( map( modVersion, context ) );
        }

        return modVersionBeans;
    }

    /**
     * Copies an observable list of version beans into a plain ArrayList of DTOs, in order and with
     * the same context handling.
     */
    protected List<ModVersion> modVersionBeanObservableListToModVersionList( ObservableList<ModVersionBean> observableList, CycleAvoidingMappingContext context ) {
        List<ModVersion> mappingTarget = (List<ModVersion>) context.getMappedInstance( observableList );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( observableList == null ) {
            return null;
        }

        List<ModVersion> list = new ArrayList<ModVersion>( observableList.size() );

        context.storeMappedInstance( observableList, list );

        for ( ModVersionBean modVersionBean : observableList ) {
            list.add( map( modVersionBean, context ) );
        }

        return list;
    }

    /**
     * Maps the API type enum to the bean's nested enum: UI to UI and SIM to SIM, while any other
     * constant throws IllegalArgumentException naming it. The result is stored after the switch,
     * since an enum value has nothing nested that could lead back to it.
     */
    protected ModVersionBean.ModType modTypeToModType( ModType modType, CycleAvoidingMappingContext context ) {
        com.alnofen.client.domain.ModVersionBean.ModType mappingTarget = (com.alnofen.client.domain.ModVersionBean.ModType) context.getMappedInstance( modType );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( modType == null ) {
            return null;
        }

        com.alnofen.client.domain.ModVersionBean.ModType beanModType;

        switch ( modType ) {
            case UI: beanModType = com.alnofen.client.domain.ModVersionBean.ModType.UI;
            break;
            case SIM: beanModType = com.alnofen.client.domain.ModVersionBean.ModType.SIM;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + modType );
        }

        context.storeMappedInstance( modType, beanModType );

        return beanModType;
    }

    /**
     * Each review is converted by ReviewMapper with this context, and the result keeps the source
     * order.
     */
    protected List<ModVersionReviewBean> modVersionReviewListToModVersionReviewBeanList( List<ModVersionReview> list, CycleAvoidingMappingContext context ) {
        List<ModVersionReviewBean> mappingTarget = (List<ModVersionReviewBean>) context.getMappedInstance( list );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( list == null ) {
            return null;
        }

        List<ModVersionReviewBean> reviewBeans = new ArrayList<ModVersionReviewBean>( list.size() );

        context.storeMappedInstance( list, reviewBeans );

        for ( ModVersionReview modVersionReview : list ) {
            reviewBeans.add( reviewMapper.map( modVersionReview, context ) );
        }

        return reviewBeans;
    }

    /**
     * Converts the other way, from the bean's observable review list into an ArrayList of review
     * DTOs.
     */
    protected List<ModVersionReview> modVersionReviewBeanObservableListToModVersionReviewList( ObservableList<ModVersionReviewBean> observableList, CycleAvoidingMappingContext context ) {
        List<ModVersionReview> mappingTarget = (List<ModVersionReview>) context.getMappedInstance( observableList );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( observableList == null ) {
            return null;
        }

        List<ModVersionReview> list = new ArrayList<ModVersionReview>( observableList.size() );

        context.storeMappedInstance( observableList, list );

        for ( ModVersionReviewBean modVersionReviewBean : observableList ) {
            list.add( reviewMapper.map( modVersionReviewBean, context ) );
        }

        return list;
    }
}
