/*
 * Converts parsed store element info objects into store entity objects, choosing the entity class
 * from the info's render mode and, for banners, from the info's runtime class. Each typed copier
 * first calls the copier for its parent type, so fields flow down a chain. A video passes through
 * the media, banner and common copiers in turn. A subscription passes through the container copier
 * and then the common one. Containers call createStoreElementFromInfo for each child, so one call
 * builds a whole nested tree. Each copier returns silently when its source or target is null,
 * leaving that target unset.
 */
package com.ralvavan.storekit.service;

import com.ralvavan.dp.connection.model.storemodel.StoreElementBannerInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementCardInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementContainerInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementGridInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementListInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementMediaInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementNativeInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementPagerInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementSubscriptionInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementVideoInfo;
import com.ralvavan.storekit.entity.StoreElement;
import com.ralvavan.storekit.entity.StoreElementBanner;
import com.ralvavan.storekit.entity.StoreElementCard;
import com.ralvavan.storekit.entity.StoreElementContainer;
import com.ralvavan.storekit.entity.StoreElementGrid;
import com.ralvavan.storekit.entity.StoreElementList;
import com.ralvavan.storekit.entity.StoreElementMediaBanner;
import com.ralvavan.storekit.entity.StoreElementNative;
import com.ralvavan.storekit.entity.StoreElementPager;
import com.ralvavan.storekit.entity.StoreElementSubscription;
import com.ralvavan.storekit.entity.StoreElementVideo;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.enums.StoreElementTarget;
import com.ralvavan.storekit.entity.enums.StoreElementType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StoreElementFactory {

    private void addAttributesFromSEBannerInfoToSEBanner(StoreModel storeModel, StoreElementBannerInfo seBannerInfo, StoreElementBanner storeElementBanner) {

        //Check for null values
        if (storeElementBanner == null || seBannerInfo == null)
            return;

        // Common fields are copied first, then the banner-only parallax fields are added on top.
        addAttributesFromSEInfoToSE(storeModel, seBannerInfo, storeElementBanner);

        storeElementBanner.setHasParallax(seBannerInfo.hasParallax());
        // Parallax ids are copied both in string form and in list form by separate setters;
        // nothing here checks that the two agree.
        storeElementBanner.setParallaxElementIdsString(seBannerInfo.getParallaxedElementIdsString());
        storeElementBanner.setParallaxElementIdList(seBannerInfo.getParallaxedElementIds());
        storeElementBanner.setParallaxElementHtml(seBannerInfo.getParallaxedElementHtml());
    }

    private void addAttributesFromSECardInfoToSECard(StoreModel storeModel, StoreElementCardInfo seCardInfo, StoreElementCard storeElementCard) {

        //Check for null values
        if (storeElementCard == null || seCardInfo == null)
            return;

        addAttributesFromSEInfoToSE(storeModel, seCardInfo, storeElementCard);

        storeElementCard.setLabel(seCardInfo.getLabel());
    }

    private void addAttributesFromSEGridInfoToSEGrid(StoreModel storeModel, StoreElementGridInfo seGridInfo, StoreElementGrid storeElementGrid) {

        //Check for null values
        if (storeElementGrid == null || seGridInfo == null)
            return;

        addAttributesFromSEInfoToSE(storeModel, seGridInfo, storeElementGrid);

        storeElementGrid.setLabel(seGridInfo.getLabel());
        storeElementGrid.setAutoFill(seGridInfo.isAutofill());
        // Grid settings are copied as given, with no range check on the minimum number of
        // elements.
        storeElementGrid.setMinNumberOfElements(seGridInfo.getMinNumberOfElements());
        storeElementGrid.setHasSeeAllButton(seGridInfo.hasSeeAllButton());
    }

    /**
     * The core copier that every chain ends in. The three info enums are mapped to entity enums by
     * constant name through valueOf. Each info constant therefore needs a same-named entity
     * constant, or valueOf throws IllegalArgumentException. A null type, target, render or content
     * throws NullPointerException. storeModel must be non-null, because its id is read at the end.
     */
    private void addAttributesFromSEInfoToSE(StoreModel storeModel, StoreElementInfo storeElementInfo, StoreElement storeElement) {

        //Check for null values
        if (storeElement == null || storeElementInfo == null)
            return;

        storeElement.setStoreModel(storeModel);

        storeElement.setId(storeElementInfo.getId());
        storeElement.setType(StoreElementType.valueOf(storeElementInfo.getType().name()));
        storeElement.setReference(storeElementInfo.getReference());
        storeElement.setReferencesString(storeElementInfo.getReferencesString());
        storeElement.setReferences(storeElementInfo.getReferences());
        storeElement.setTarget(StoreElementTarget.valueOf(storeElementInfo.getTarget().name()));
        storeElement.setHeight(storeElementInfo.getHeight());
        storeElement.setHasBackgroundColor(storeElementInfo.hasBackgroundColor());
        storeElement.setBackgroundColor(storeElementInfo.getBackgroundColor());

        storeElement.setSticky(storeElementInfo.isSticky());
        storeElement.setHidden(storeElementInfo.isHidden());
        storeElement.setOrder(storeElementInfo.getOrder());
        storeElement.setRender(StoreElementRender.valueOf(storeElementInfo.getRender().name()));
        // Only the width and height of the info's content are carried over, into a new Content
        // object.
        storeElement.setContent(new StoreElement.Content(storeElementInfo.getContent().getWidth(), storeElementInfo.getContent().getHeight()));
        storeElement.setExtraFieldsString(storeElementInfo.getExtraFieldsString());
        storeElement.setExtraFields(storeElementInfo.getExtraFields());
        storeElement.setImageIdList((storeElementInfo.getImages()));
        storeElement.setImageIdsString(storeElementInfo.getImagesString());

        // Set last, after setStoreModel, so the entity holds both the model and the model's id.
        storeElement.setStoreModelId(storeModel.getId());
    }

    private void addAttributesFromSEListInfoToSEList(StoreModel storeModel, StoreElementListInfo seListInfo, StoreElementList storeElementList) {

        //Check for null values
        if (storeElementList == null || seListInfo == null)
            return;

        addAttributesFromSEInfoToSE(storeModel, seListInfo, storeElementList);

        storeElementList.setHasLimit(seListInfo.hasLimit());
        storeElementList.setLimit(seListInfo.getLimit());
        storeElementList.setHasSeeAllButton(seListInfo.hasSeeAllButton());
        storeElementList.setLabel(seListInfo.getLabel());
    }

    private void addAttributesFromSENativeInfoToSENative(StoreModel storeModel, StoreElementNativeInfo seNativeInfo, StoreElementNative storeElementNative) {

        //Check for null values
        if (storeElementNative == null || seNativeInfo == null)
            return;

        addAttributesFromSEInfoToSE(storeModel, seNativeInfo, storeElementNative);
    }

    private void addAttributesFromSEPagerInfoToSEPager(StoreModel storeModel, StoreElementPagerInfo sePagerInfo, StoreElementPager storeElementPager) {

        //Check for null values
        if (storeElementPager == null || sePagerInfo == null)
            return;

        addAttributesFromSEInfoToSE(storeModel, sePagerInfo, storeElementPager);
    }

    public void addAttributesFromSEContainerInfoToSEContainer(StoreModel storeModel, StoreElementContainerInfo seContainerInfo, StoreElementContainer storeElementContainer) {

        //Check for null values
        if (storeElementContainer == null || seContainerInfo == null)
            return;

        addAttributesFromSEInfoToSE(storeModel, seContainerInfo, storeElementContainer);

        // Child ids are collected in the same order as the built children. Both lists stay empty
        // when the info has no children, and the id string is then "[]".
        List<StoreElement> storeElements = new ArrayList<>();
        List<String> idsList = new ArrayList<>();
        if (seContainerInfo.getElementInfos() != null && !seContainerInfo.getElementInfos().isEmpty()) {
            for (StoreElementInfo item : seContainerInfo.getElementInfos()) {
                idsList.add(item.getId());
                // A child whose render matches no branch in createStoreElementFromInfo yields
                // null, and that null is still added, so ids and elements stay aligned index by
                // index.
                storeElements.add(createStoreElementFromInfo(storeModel, item));
            }
        }
        // The id string is the JSON array form of the ids; for example, ids a and b give
        // ["a","b"].
        storeElementContainer.setElementIDsString(new JSONArray(idsList).toString());
        storeElementContainer.setElementIds(idsList);
        storeElementContainer.setElements(storeElements);
    }

    public void addAttributesFromSEMediaInfoToSEMedia(StoreModel storeModel, StoreElementMediaInfo seMediaInfo, StoreElementMediaBanner storeElementMediaBanner) {

        //Check for null values
        if (storeElementMediaBanner == null || seMediaInfo == null)
            return;

        // The media info is passed to the banner copier, so a media banner also receives every
        // banner and common field before its own two flags.
        addAttributesFromSEBannerInfoToSEBanner(storeModel, seMediaInfo, storeElementMediaBanner);

        storeElementMediaBanner.setCacheEnable(seMediaInfo.isCache());
        storeElementMediaBanner.setUserInteractionEnable(seMediaInfo.isActive());
    }

    public void addAttributesFromSESubscriptionInfoToSESubscription(StoreModel storeModel, StoreElementSubscriptionInfo seSubscriptionInfo, StoreElementSubscription storeElementSubscription) {

        //Check for null values
        if (storeElementSubscription == null || seSubscriptionInfo == null)
            return;

        addAttributesFromSEContainerInfoToSEContainer(storeModel, seSubscriptionInfo, storeElementSubscription);

        storeElementSubscription.setHideSubscription(seSubscriptionInfo.hideSubscription());
        // Marked automatic exactly when the subscription lists no child infos, whether the list is
        // null or empty.
        storeElementSubscription.setAutomatic(seSubscriptionInfo.getElementInfos() == null || seSubscriptionInfo.getElementInfos().isEmpty());
    }

    public void addAttributesFromSEVideoInfoToSEVideo(StoreModel storeModel, StoreElementVideoInfo seVideoInfo, StoreElementVideo storeElementVideo) {

        //Check for null values
        if (storeElementVideo == null || seVideoInfo == null)
            return;

        // Delegating to the media copier gives a video the media, banner and common fields, in
        // that order, before the video flags.
        addAttributesFromSEMediaInfoToSEMedia(storeModel, seVideoInfo, storeElementVideo);

        storeElementVideo.setProviderPublic(seVideoInfo.isProviderPublic());
        storeElementVideo.setAutoPlay(seVideoInfo.isAutoplay());
        storeElementVideo.setLoop(seVideoInfo.isLoop());
        storeElementVideo.setResizable(seVideoInfo.isResizable());
    }

    /**
     * storeElementInfo must be non-null, since getRender is called before any check. For Banner,
     * the video test comes before the media test because a video info is also passed as a media
     * info. Swapping the two tests would build videos as plain media banners. The final else casts
     * to StoreElementBannerInfo, so any other banner info class throws ClassCastException.
     */
    public StoreElement createStoreElementFromInfo(final StoreModel storeModel, final StoreElementInfo storeElementInfo) {
        StoreElement result = null;
        if (storeElementInfo.getRender() == StoreElementInfo.StoreElementRender.Banner) {
            if (storeElementInfo instanceof StoreElementVideoInfo) {
                StoreElementVideo storeElementVideo = new StoreElementVideo();
                addAttributesFromSEVideoInfoToSEVideo(storeModel, (StoreElementVideoInfo) storeElementInfo, storeElementVideo);
                return storeElementVideo;
            } else if (storeElementInfo instanceof StoreElementMediaInfo) {
                StoreElementMediaBanner storeElementMediaBanner = new StoreElementMediaBanner();
                addAttributesFromSEMediaInfoToSEMedia(storeModel, (StoreElementMediaInfo) storeElementInfo, storeElementMediaBanner);
                return storeElementMediaBanner;
            } else {
                StoreElementBanner storeElementBanner = new StoreElementBanner();
                addAttributesFromSEBannerInfoToSEBanner(storeModel, (StoreElementBannerInfo) storeElementInfo, storeElementBanner);
                return storeElementBanner;
            }
        } else if (storeElementInfo.getRender() == StoreElementInfo.StoreElementRender.List) {
            StoreElementList storeElementList = new StoreElementList();
            addAttributesFromSEListInfoToSEList(storeModel, (StoreElementListInfo) storeElementInfo, storeElementList);
            return storeElementList;
        } else if (storeElementInfo.getRender() == StoreElementInfo.StoreElementRender.Card) {
            StoreElementCard storeElementCard = new StoreElementCard();
            addAttributesFromSECardInfoToSECard(storeModel, (StoreElementCardInfo) storeElementInfo, storeElementCard);
            return storeElementCard;
        } else if (storeElementInfo.getRender() == StoreElementInfo.StoreElementRender.Grid) {
            StoreElementGrid storeElementGrid = new StoreElementGrid();
            addAttributesFromSEGridInfoToSEGrid(storeModel, (StoreElementGridInfo) storeElementInfo, storeElementGrid);
            return storeElementGrid;
        } else if (storeElementInfo.getRender() == StoreElementInfo.StoreElementRender.Native) {
            StoreElementNative storeElementNative = new StoreElementNative();
            addAttributesFromSENativeInfoToSENative(storeModel, (StoreElementNativeInfo) storeElementInfo, storeElementNative);

            // Native and Pager store their element in result and fall through to the final return,
            // which gives the same result as returning directly.
            result = storeElementNative;
        } else if (storeElementInfo.getRender() == StoreElementInfo.StoreElementRender.Pager) {
            StoreElementPager storeElementPager = new StoreElementPager();
            addAttributesFromSEPagerInfoToSEPager(storeModel, (StoreElementPagerInfo) storeElementInfo, storeElementPager);

            result = storeElementPager;
        } else if (storeElementInfo.getRender() == StoreElementInfo.StoreElementRender.Container && storeElementInfo instanceof StoreElementSubscriptionInfo) {
            StoreElementSubscription storeElementSubscription = new StoreElementSubscription();
            addAttributesFromSESubscriptionInfoToSESubscription(storeModel, (StoreElementSubscriptionInfo) storeElementInfo, storeElementSubscription);
            return storeElementSubscription;
        }
        return result;
    }
}
