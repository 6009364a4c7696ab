package com.ralvavan.storekit.service;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.storemodel.StoreElementInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.storekit.dao.StoreKitDaoFactory;
import com.ralvavan.storekit.dao.interfaces.StoreElementDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreElementSubscriptionDaoInterface;
import com.ralvavan.storekit.entity.StoreElement;
import com.ralvavan.storekit.entity.StoreElementBanner;
import com.ralvavan.storekit.entity.StoreElementContainer;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.comparator.StoreElementComparator;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.listener.StoreModelCoordinatorListener;
import com.ralvavan.storekit.service.interfaces.StoreModelCoordinatorInterface;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.cache.CacheRequestTimer;
import com.ralvavan.utils.cache.CacheService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Coordinates StoreModel loading from the app database (through AsyncTask) and from the Data
 * Provider (through ConnectionHelper). Every call is keyed by a task id. A call with the same task
 * id while one is running only adds its listener. All listeners of a task id are notified once and
 * then dropped. The running lists and listener maps are plain ArrayList and HashMap, with no
 * synchronization. _smCache is a synchronized map.
 */
public class StoreModelCoordinatorImpl implements StoreModelCoordinatorInterface {

    /**
     * Log tag.
     */
    private static final String TAG = "SMCoodinatorImpl";

    /**
     * Identifier for getStoreModelWithKey
     */
    private static final String STORE_MODEL_CACHE_KEY = "STORE_MODEL_CACHE_KEY";
    /**
     * Identifier for getLocalizedStoreModelList
     */
    private static final String LOCALIZED_CACHE_KEY = "LOCALIZED_CACHE_KEY";

    /**
     * List of taskId. Each taskId is in the list while the asynchrone task is not over.
     */
    private List<String> _storeModelDBIsRunning;
    /**
     * List of taskId. Each taskId is in the list while the asynchrone task is not over.
     */
    private List<String> _storeModelLocalisationDBIsRunning;

    /**
     * List of taskId. Each taskId is in the list while the asynchrone task is not over.
     */
    private List<String> _storeModelRequestIsRunning;
    /**
     * List of taskId. Each taskId is in the list while the asynchrone task is not over.
     */
    private List<String> _storeModelLocalisationRequestIsRunning;

    /**
     * Cache of StoreModel ids by taskId.
     */
    CacheService<String, List<String>> _idCache;

    /**
     * Store storeModel for fast access with id.
     */
    Map<String, StoreModel> _smCache;

    /**
     * Dao factory for application database.
     */
    StoreKitDaoFactory _storeKitDaoFactory;

    /**
     * Request timers telling whether a request has already been done recently.
     */
    CacheRequestTimer<String> _storeModelRequestedList;
    /**
     * Timer for localized list task ids. It is filled by LocalizedStoreModelInfoListProcessingTask
     * and read by hasLocalizedStoreModelListAlreadyBeenRequested.
     */
    CacheRequestTimer<String> _storeModelLocalisationRequestedList;

    /**
     * SERVICE : STORE in app database. Listeners waiting for a getStoreModelWithKey result, by taskId.
     */
    private HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>> _storeModelDBServiceListener;
    /**
     * SERVICE : STORE in app database. Listeners waiting for a getLocalizedStoreModelList result, by taskId.
     */
    private HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>> _storeModelLocalisationDBServiceListener;

    /**
     * SERVICE : Request StoreModel to Data Provider. Listeners waiting for a
     * requestStoreModelWithKey result, by taskId.
     */
    private HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>> _storeModelRequestServiceListener;
    /**
     * SERVICE : Request localized StoreModel to Data Provider. Listeners waiting for a
     * requestLocalizedStoreModelList result, by taskId.
     */
    private HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>> _storeModelLocalisationRequestServiceListener;

    /**
     * Data Provider API accessor.
     */
    ConnectionHelper _connectionHelper;

    /**
     * Factory used to create StoreElement from StoreElementInfo.
     */
    private StoreElementFactory _storeElementFactory;

    /**
     * The shared ConnectionHelper is given the application context, not the passed context.
     */
    public StoreModelCoordinatorImpl(Context context) {
        _storeKitDaoFactory = new StoreKitDaoFactory(context);
        _connectionHelper = ConnectionHelper.getInstance(context.getApplicationContext());

        _storeElementFactory = new StoreElementFactory();

        _idCache = new CacheService<String, List<String>>(100);
        _smCache = Collections.synchronizedMap(new HashMap<String, StoreModel>());
        _storeModelDBIsRunning = new ArrayList<String>();
        _storeModelLocalisationDBIsRunning = new ArrayList<String>();
        _storeModelRequestIsRunning = new ArrayList<String>();
        _storeModelLocalisationRequestIsRunning = new ArrayList<String>();

        _storeModelRequestedList = new CacheRequestTimer<String>();
        _storeModelLocalisationRequestedList = new CacheRequestTimer<String>();

        _storeModelDBServiceListener = new HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>>();
        _storeModelLocalisationDBServiceListener = new HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>>();
        _storeModelRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>>();
        _storeModelLocalisationRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>>();
    }

    /**
     * Delete every StoreElement for a given storeModel id.
     * @param storeModelId the id of the StoreModel
     */
    final void deleteStoreElements(String storeModelId) {
        // A null or empty id deletes nothing. Otherwise every StoreElement DAO is cleared for that
        // model, including the subscription one.
        if (!TextUtils.isEmpty(storeModelId)) {
            for (StoreElementDaoInterface storeElementDao : _storeKitDaoFactory.getStoreElementDaoList()) {
                storeElementDao.deleteStoreElements(storeModelId);
            }
        }
    }

    /**
     * Execute runnable when connection helper is initialized.
     * @param runnable {@link Runnable}
     */
    private void executeDPConnectionTask(Runnable runnable) {
        // When the helper is not initialized, the runnable is not run. Only a stack trace is
        // printed, nothing is thrown, and no listener is notified from here.
        if(_connectionHelper.isInitialized()) {
            runnable.run();
        } else {
            RuntimeException exception = new RuntimeException("ConnectionHelper not initialized :'( It should be initialized by the application");
            exception.printStackTrace();
        }
    }

    /**
     * Transform the StringRepresentation of parallax element ids into a real List.
     * @param storeElement the filled StoreElement
     */
    private void extractBannerFieldFromStoreElement(StoreElement storeElement) {
        // The cast relies on Banner render meaning a StoreElementBanner. A list that is already
        // set is kept, so the string is parsed only once.
        if (StoreElementRender.Banner.equals(storeElement.getRender())) {
            StoreElementBanner banner = (StoreElementBanner) storeElement;
            if (banner.getParallaxElementIdList() == null) {
                banner.setParallaxElementIdList(!isEmptyField(banner.getParallaxElementIdsString()) ?
                        JSONUtils.createListFromJsonArray(banner.getParallaxElementIdsString())
                        : new ArrayList<String>());
            }
        }
    }

    /**
     * Transform the StringRepresentation of the element ids of a StoreElementContainer into a real List.
     * @param storeElement the filled StoreElement
     */
    private void extractContainerFieldFromStoreElement(StoreElement storeElement) {
        if (storeElement instanceof StoreElementContainer) {
            StoreElementContainer container = (StoreElementContainer) storeElement;
            if (container.getElementIds() != null && container.getElementIds().isEmpty()) {
                container.setElementIds(!isEmptyField(container.getElementIDsString()) ?
                        JSONUtils.createListFromJsonArray(container.getElementIDsString())
                        : new ArrayList<String>());
            }
        }
    }

    /**
     * Transform the StringRepresentation of Dictionnary in a real Dictionnary.
     * @param storeElement the filled StoreElement
     */
    private void extractExtraFieldFromStoreElement(StoreElement storeElement) {
        // Parsed only once. An empty or "null" string gives an empty map, so the element never
        // keeps a null map.
        if (storeElement.getExtraFields() == null) {
            storeElement.setExtraFields(!isEmptyField(storeElement.getExtraFieldsString()) ?
                    JSONUtils.dictionaryWithJSONString(storeElement.getExtraFieldsString())
                    : new HashMap<String, Object>());
        }
    }

    /**
     * Transform the StringRepresentation of imageIDs into a real List.
     * @param storeElement the filled StoreElement
     */
    private void extractImageFieldFromStoreElement(StoreElement storeElement) {
        // Parsed only once. An empty or "null" string gives an empty list.
        if (storeElement.getImageIdList() == null) {
            storeElement.setImageIdList(!isEmptyField(storeElement.getImageIdsString()) ?
                    JSONUtils.createListFromJsonArray(storeElement.getImageIdsString()) : new ArrayList<String>());
        }
    }

    /**
     * Transform the StringRepresentation of references to Reference into a real List.
     * @param storeElement the filled StoreElement
     */
    private void extractReferencesFieldFromStoreElement(StoreElement storeElement) {
        // Parsed only once. An empty or "null" string gives an empty list.
        if (storeElement.getReferences() == null) {
            if (!isEmptyField(storeElement.getReferencesString())) {
                storeElement.setReferences(JSONUtils.createListFromJsonArray(storeElement.getReferencesString()));
            } else {
                storeElement.setReferences(new ArrayList<String>());
            }
        }
    }

    protected static String fixVideoURL(String url) {
        url = fixYoutuBE(url);
        url = fixYoutuCOM(url);
        return url;
    }

    protected static String fixYoutuBE(String url) {
        Matcher m = YOUTUBE_PATTERN.matcher(url);
        if (m.matches()) {
            final String idVideo = m.group(2);

            url = getYoutubeEmbededURL(idVideo);
        }
        return url;
    }

    protected static String fixYoutuCOM(String url) {
        Matcher m = YOUTUCOM_PATTERN.matcher(url);
        if (m.matches()) {
            final String idVideo = m.group(2);

            url = getYoutubeEmbededURL(idVideo);
        }
        return url;
    }

    /**
     * Retrieve the storeElement for a given storeModel form database.
     * @param storeModel the given {@link StoreModel}
     * @return the saved list of {@link StoreElement}.
     */
    private List<StoreElement> getStoreElementsForStoreModelFromDatabase(@NonNull StoreModel storeModel) {
        // The order of the DAO list matters. Subscription containers only collect elements from
        // DAOs that come after the subscription DAO. Elements from earlier DAOs stay top-level.
        List<StoreElement> storeElements = new ArrayList<>();
        List<StoreElementContainer> storeElementContainers = new ArrayList<>();

        for (StoreElementDaoInterface storeElementDao : _storeKitDaoFactory.getStoreElementDaoList()) {
            List<StoreElement> storeElementPerDaoList = storeElementDao.queryStoreElements(storeModel.getId());

            // Subscription rows are containers. Their id lists are parsed now so that later DAOs
            // can be matched against them.
            if (storeElementDao instanceof StoreElementSubscriptionDaoInterface) {
                for (StoreElement storeElement : storeElementPerDaoList) {
                    StoreElementContainer container = (StoreElementContainer) storeElement;
                    container.setElementIds(JSONUtils.createListFromJsonArray(container.getElementIDsString()));
                    storeElementContainers.add(container);
                }
                // Containers are added to the whole list at the end
                continue;
            } else if (!storeElementContainers.isEmpty()) {
                // Each element of this DAO whose id a container lists is moved into that container
                // and removed from the top-level list. An element listed by two containers goes
                // only to the first one.
                for (StoreElementContainer container : storeElementContainers) {
                    List<StoreElement> containedElements = new ArrayList<>();
                    for (StoreElement storeElement : storeElementPerDaoList) {
                        if (container.getElementIds().contains(storeElement.getId())) {
                            containedElements.add(storeElement);
                        }
                    }
                    // Contained elements get their fields set here, because the call below only
                    // covers top-level elements.
                    setFieldsToStoreElements(containedElements, storeModel);
                    container.getElements().addAll(containedElements);
                    storeElementPerDaoList.removeAll(containedElements);
                }
            }
            storeElements.addAll(storeElementPerDaoList);
        }

        // Add containers to the whole list
        storeElements.addAll(storeElementContainers);

        // Sorting after the containers are appended lets the comparator place them instead of
        // leaving them at the end.
        Collections.sort(storeElements, new StoreElementComparator());

        setFieldsToStoreElements(storeElements, storeModel);
        return storeElements;
    }

    /**
     * Retrieve a list of StoreModel from the List of ids. If no id are found, will return
     * an empty list.
     * @param ids the list of id to search in the _smCache
     * @return a list of StoreModel
     */
    private List<StoreModel> getStoreModelListFromCache(@Nullable List<String> ids) {
        // Ids missing from _smCache are skipped, so the result can be shorter than ids or empty,
        // but never null.
        List<StoreModel> storeModelList = new ArrayList<StoreModel>();
        if (ids != null) {
            for (String id : ids) {
                StoreModel cacheStoreModel = _smCache.get(id);
                if (cacheStoreModel != null) {
                    storeModelList.add(cacheStoreModel);
                }
            }
        }

        return storeModelList;
    }

    /**
     * Retrieves the sub-set of StoreElement associated with the given key in the "database"of the
     * app, and retrieves the one associated with the locale. If Locale is null, the device locale
     * is used.
     * If the Store doesn't have a localisation corresponding to the given locale, will return
     * the main one. If the main one is not set, return an available one.
     * If no StoreModel is found for the couple key/Locale, null is returned.
     * @param storeModelKey   the key of the store model.
     * @param storeModelLocale the optional wanted locale. If null, device locale is taken.
     * @param loadStoreElementsData load storeElements in the database
     * @return the found storeModel
     */
    private StoreModel getStoreModelWithKeyFromDatabase(@NonNull String storeModelKey, Locale storeModelLocale, boolean loadStoreElementsData) {
        // Only the language is compared, case-insensitively. Locale "fr_CA" matches a model whose
        // local is "fr". A language match wins and stops the loop. Otherwise the last default
        // model seen is used. Otherwise the first row is used.
        if (storeModelLocale == null) {
            storeModelLocale = Locale.getDefault();
        }
        StoreModel storeModel = null;
        List<StoreModel> storeModelList = _storeKitDaoFactory.getStoreModelDao().queryEqual("key", storeModelKey);

        if (storeModelList != null && !storeModelList.isEmpty()) {
            for (StoreModel currentSm : storeModelList) {
                // We have found the item with the right Locale
                if (storeModelLocale.getLanguage().equalsIgnoreCase(currentSm.getLocal())) {
                    setFieldsToStoreModel(currentSm, loadStoreElementsData);
                    storeModel = currentSm;
                    break;
                } else {
                    // Default
                    if (currentSm.isDefault()) {
                        setFieldsToStoreModel(currentSm, loadStoreElementsData);
                        storeModel = currentSm;
                    }
                }
            }

            if (storeModel == null && storeModelList.size() > 0) {
                storeModel = storeModelList.get(0);
                setFieldsToStoreModel(storeModel, loadStoreElementsData);
            } else if (storeModel == null && storeModelList.size() > 1) {
                Log.e(TAG, "Can't select a suitable StoreModel for locale " + storeModelLocale);
            }
        }

        return storeModel;
    }

    /**
     * Retrieves the list of StoreModel associated with the given key in the "database"of the
     * app. If a StoreModel is found, the other objects are taken from the app's "database" and
     * added to the StoreModel.
     * @param storeModelKey   the key of the store model.
     * @param loadStoreElementsData load storeElements in the database
     * @return the found storeModels
     */
    private List<StoreModel> getStoreModelWithKeyFromDatabase(@NonNull String storeModelKey, boolean loadStoreElementsData) {
        // Every row of the key is returned, whatever its locale.
        List<StoreModel> storeModelList = _storeKitDaoFactory.getStoreModelDao().queryEqual("key", storeModelKey);

        if (storeModelList != null && !storeModelList.isEmpty()) {
            for (StoreModel currentSm : storeModelList) {
                setFieldsToStoreModel(currentSm, loadStoreElementsData);
            }
        }

        return storeModelList;
    }

    /**
     * Concat different string as a single {@link String} which will be a unique id
     * @param wholeObject {@link Object} which will be concatenated
     * @return a {@link String}
     */
    private String getTaskId(Object... wholeObject) {
        // Joins the parts with a space. For example, "LOCALIZED_CACHE_KEY" and "home" give
        // "LOCALIZED_CACHE_KEY home". Equal parts give equal ids, so concurrent callers share one
        // task.
        return StringUtils.join(wholeObject, " ");
    }

    protected static String getYoutubeEmbededURL(String idVideo) {
        return "https://www.youtube.com/embed/" + idVideo;
    }

    /**
     * Notify each listener when the connection to own server ends with OK or ERROR
     * @param taskId       The taskId associate to the request
     * @param storeModel   {@link StoreModel}
     * @param error        {@link ConnectionError}
     */
    final void notifyStoreModel(String taskId, StoreModel storeModel, ConnectionError error) {
        // Notify every Listener
        List<StoreModelCoordinatorListener> listeners = _storeModelRequestServiceListener.get(taskId);

        // The entry is removed after notifying, so the next request registers fresh listeners. The
        // running flag is cleared even when no listener waits, so a later request can start again.
        if (listeners != null) {
            for (StoreModelCoordinatorListener listener : listeners) {
                if (listener != null) {
                    listener.onStoreModelRetrieved(storeModel, error);
                }
            }
            _storeModelRequestServiceListener.remove(taskId);
        }

        _storeModelRequestIsRunning.remove(taskId);
    }

    /**
     * Notify each listener when the connection to own server ends with OK or ERROR
     * @param taskId            The taskId associate to the request
     * @param storeModelList    list of {@link StoreModel}
     * @param error             {@link ConnectionError}
     */
    final void notifyStoreModelList(String taskId, List<StoreModel> storeModelList, ConnectionError error) {
        // Notify every Listener
        List<StoreModelCoordinatorListener> listeners = _storeModelLocalisationRequestServiceListener.get(taskId);

        // Same rule as notifyStoreModel. The entry is removed after notifying and the running flag
        // is always cleared.
        if (listeners != null) {
            for (StoreModelCoordinatorListener listener : listeners) {
                if (listener != null) {
                    listener.onStoreModelListRetrieved(storeModelList, error);
                }
            }
            _storeModelLocalisationRequestServiceListener.remove(taskId);
        }

        _storeModelLocalisationRequestIsRunning.remove(taskId);
    }

    /**
     * Save the {@link StoreModel} and theirs subStoreElement
     * @param storeModel the stored StoreModel
     */
    final void saveStoreModelInDatabase(StoreModel storeModel) {
        // Old elements are deleted first, so elements absent from the new model do not remain.
        // With a null element list, the model row is saved and its old elements stay deleted.
        deleteStoreElements(storeModel.getId());
        _storeKitDaoFactory.getStoreModelDao().createOrUpdate(storeModel);
        if (storeModel.getStoreElements() != null) {
            SpecificStoreElementsDivisor divisor = new SpecificStoreElementsDivisor(storeModel.getStoreElements()).divideStoreElements();
            _storeKitDaoFactory.getStoreElementBannerDao().createOrUpdate(divisor.getStoreElementBanners());
            _storeKitDaoFactory.getStoreElementListDao().createOrUpdate(divisor.getStoreElementLists());
            _storeKitDaoFactory.getStoreElementFeaturedItemDao().createOrUpdate(divisor.getStoreElementPager());
            _storeKitDaoFactory.getStoreElementNativeViewDao().createOrUpdate(divisor.getStoreElementNativeViews());
            _storeKitDaoFactory.getStoreElementVideoDao().createOrUpdate(divisor.getStoreElementVideos());
            _storeKitDaoFactory.getStoreElementHtmlWebDao().createOrUpdate(divisor.getStoreElementMediaBanner());
            _storeKitDaoFactory.getStoreElementGridDao().createOrUpdate(divisor.getStoreElementGrids());
            _storeKitDaoFactory.getStoreElementCardDao().createOrUpdate(divisor.getStoreElementCards());
            _storeKitDaoFactory.getStoreElementSubscriptionDao().createOrUpdate(divisor.getStoreElementSubscriptions());
        }
    }

    /**
     * Add the {@link StoreModel} in the application database
     * @param taskId        The taskId associate to the request
     * @param storeModel    {@link StoreModel}
     */
    final void saveStoreModelSettings(String taskId, StoreModel storeModel) {
        // An existing row is not updated here. The cache also keeps the first instance seen for an
        // id.
        _storeKitDaoFactory.getStoreModelDao().createIfNotExists(storeModel);
        if (storeModel != null && !TextUtils.isEmpty(storeModel.getId())) {
            if (!_smCache.containsKey(storeModel.getId())) {
                _smCache.put(storeModel.getId(), storeModel);
            }
        }
    }

    /**
     * Set fields to a StoreElement.
     * @param element the stored StoreElement
     * @param storeModel the given StoreModel
     */
    private void setFieldsToStoreElement(StoreElement element, StoreModel storeModel) {
        // The element is linked to the model before its string fields are parsed. Each extract
        // step keeps values that are already parsed.
        element.setStoreModel(storeModel);
        extractImageFieldFromStoreElement(element);
        extractBannerFieldFromStoreElement(element);
        extractExtraFieldFromStoreElement(element);
        extractReferencesFieldFromStoreElement(element);
        extractContainerFieldFromStoreElement(element);
    }

    /**
     * Set fields to list of StoreElement.
     * @param storeElements the stored StoreElements
     * @param storeModel    the given StoreModel
     */
    private void setFieldsToStoreElements(List<StoreElement> storeElements, StoreModel storeModel) {
        for (StoreElement storeElement : storeElements) {
            setFieldsToStoreElement(storeElement, storeModel);
        }
    }

    /**
     * Set fields to a StoreModel.
     * @param storeModel the stored StoreModel
     */
    private void setFieldsToStoreModel(@NonNull StoreModel storeModel, boolean loadStoreElementsData) {
        // With false, the elements already on the model are left untouched.
        if (loadStoreElementsData) {
            List<StoreElement> storeElementList = getStoreElementsForStoreModelFromDatabase(storeModel);
            storeModel.setStoreElements(storeElementList);
        }
    }

    /**
     * Transform the list of StoreElementInfo to a list of StoreElement.
     * @param storeModel the given StoreModel
     * @param storeElementsInfoList the storeElementList from StoreModelInfo
     * @return a list of a StoreElements.
     */
    private List<StoreElement> transformStoreElementInfoListToStoreElementList(StoreModel storeModel, List<StoreElementInfo> storeElementsInfoList) {
        List<StoreElement> storeElementList = new ArrayList<>();

        if (storeElementsInfoList != null) {
            for (StoreElementInfo storeElementInfo : storeElementsInfoList) {
                // Null infos are dropped, and so are infos with neither a reference nor a
                // non-empty references list.
                if (storeElementInfo != null && (!TextUtils.isEmpty(storeElementInfo.getReference()) ||
                        (storeElementInfo.getReferences() != null && !storeElementInfo.getReferences().isEmpty()))) {
                    storeElementList.add(_storeElementFactory.createStoreElementFromInfo(storeModel, storeElementInfo));
                }
            }
        }
        return storeElementList;
    }

    /**
     * Transform de StoreModelInfo in StoreModel
     * @param storeModelInfo    {@link StoreModelInfo}
     * @return a StoreModel
     */
    final StoreModel transformStoreModelInfoToStoreModel(StoreModelInfo storeModelInfo) {
        // The elements are built with this new model, so each one refers to it.
        StoreModel storeModel = new StoreModel();
        storeModel.setId(storeModelInfo.getId());
        storeModel.setDisplayName(storeModelInfo.getDisplayName());
        storeModel.setDefault(storeModelInfo.getDefault());
        storeModel.setLocal(storeModelInfo.getLocale());
        storeModel.setHasLocalisationsSwitch(storeModelInfo.hasLocalisationsSwitch());
        storeModel.setKey(storeModelInfo.getKey());

        storeModel.setStoreElements(transformStoreElementInfoListToStoreElementList(storeModel, storeModelInfo.getStoreElementInfoList()));

        return storeModel;
    }

    /**
     * Update local storeModel.
     * @param storeModel    the updated storeModel
     */
    final void updateStoreModelSettings(StoreModel storeModel) {
        // A null model or an empty key does nothing. The DAO updates stored rows of the same key
        // and locale. Cached models with another locale but the same id then get the display name
        // and switch. If the new model is default, they lose their default flag.
        if (storeModel != null && !TextUtils.isEmpty(storeModel.getKey())) {
            boolean storeModelIsDefault = storeModel.isDefault();
            // Update StoreModels (if they are matching their locale) into the app's database
            int updated = _storeKitDaoFactory.getStoreModelDao().updateStoreModelSettings(storeModel.getKey(), storeModel.getLocal(), storeModel.isDefault(), storeModel.getDisplayName(), storeModel.hasLocalisationsSwitch());
            Log.d(TAG, "Modified: " + updated + " StoreModels");

            // Iterate over the item from the application cache to update StoreModel. Those having
            // the same locale can be ignored because they have been already updated in the previous
            // request.
            synchronized (_smCache) {
                Collection<StoreModel> localeModels = _smCache.values();
                for (StoreModel itemSM : localeModels) {
                    if (!storeModel.getLocal().equals(itemSM.getLocal())) {
                        // Check the storeModel ID before updating
                        // the storeModel
                        if (storeModel.getId().equals(itemSM.getId())) {
                            itemSM.setDisplayName(storeModel.getDisplayName());
                            itemSM.setHasLocalisationsSwitch(storeModel.hasLocalisationsSwitch());
                            if (storeModelIsDefault) {
                                itemSM.setDefault(false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void getLocalizedStoreModelList(@NonNull final String storeModelKey, StoreModelCoordinatorListener listener) {
        getLocalizedStoreModelList(storeModelKey, false, listener);
    }

    @Override
    public void getLocalizedStoreModelList(@NonNull final String storeModelKey, final boolean loadStoreElementsData, StoreModelCoordinatorListener listener) {
        // The listener list for a task id is created on the first call. The same listener is never
        // added twice.
        final String taskId = getTaskId(LOCALIZED_CACHE_KEY, storeModelKey);
        // If not already added, add the new listener
        CopyOnWriteArrayList<StoreModelCoordinatorListener> listenerList = _storeModelLocalisationDBServiceListener.get(taskId);
        if (listenerList == null) {
            listenerList = new CopyOnWriteArrayList<StoreModelCoordinatorListener>();
            _storeModelLocalisationDBServiceListener.put(taskId, listenerList);
        }
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }

        // Checked after the listener is added, so a task already running also notifies this
        // caller. In that case the AsyncTask built below is never executed.
        boolean alreadyHasTaskRunning = _storeModelLocalisationDBIsRunning.contains(taskId);

        // LoadStoreModel from Database
        AsyncTask<Void, Void, List<StoreModel>> storeModelDBAsyncTask = new AsyncTask<Void, Void, List<StoreModel>>() {
            @Override
            protected List<StoreModel> doInBackground(Void... params) {
                // We may already have retrieved the ids for the given storeModel key
                List<String> ids = _idCache.get(taskId);
                List<StoreModel> storeModelList = getStoreModelListFromCache(ids);
                if (storeModelList == null || storeModelList.isEmpty()) {
                    // Nothing in the cache, so we find the one(s) in the app's database
                    storeModelList = getStoreModelWithKeyFromDatabase(storeModelKey, loadStoreElementsData);
                }

                // Store all the result in the cache
                ids = new ArrayList<>();
                for (StoreModel item : storeModelList) {
                    if (item != null) {
                        _smCache.put(item.getId(), item);
                        ids.add(item.getId());
                    }
                }
                _idCache.put(taskId, ids);

                return storeModelList;
            }

            @Override
            protected void onPostExecute(List<StoreModel> result) {
                // Notify every Listener
                List<StoreModelCoordinatorListener> listeners = _storeModelLocalisationDBServiceListener.get(taskId);

                if (listeners != null) {
                    for (StoreModelCoordinatorListener listener : listeners) {
                        if (listener != null) {
                            listener.onStoreModelListRetrieved(result, ConnectionError.NO_ERROR);
                        }
                    }
                    // After this, a call with the same task id starts a new task.
                    _storeModelLocalisationDBServiceListener.remove(taskId);
                }
                _storeModelLocalisationDBIsRunning.remove(taskId);
            }
        };

        if (!alreadyHasTaskRunning) {
            _storeModelLocalisationDBIsRunning.add(taskId);
            storeModelDBAsyncTask.execute();
        }
    }

    @Override
    public void getStoreModelWithKey(@NonNull String storeModelKey, StoreModelCoordinatorListener listener) {
        getStoreModelWithKey(storeModelKey, true, listener);
    }

    @Override
    public void getStoreModelWithKey(@NonNull String storeModelKey, boolean loadStoreElementsData, StoreModelCoordinatorListener listener) {
        getStoreModelWithKeyAndLocale(storeModelKey, null, loadStoreElementsData, listener);
    }

    @Override
    public void getStoreModelWithKeyAndLocale(@NonNull final String storeModelKey, @Nullable final Locale storeModelLocale, final boolean loadStoreElementsData, StoreModelCoordinatorListener listener) {
        // The locale is part of the task id. A null locale and Locale.getDefault() are separate
        // tasks even though both resolve the same way.
        final String taskId = getTaskId(STORE_MODEL_CACHE_KEY, storeModelKey, storeModelLocale);
        // If not already added, add the new listener
        CopyOnWriteArrayList<StoreModelCoordinatorListener> listenerList = _storeModelDBServiceListener.get(taskId);
        if (listenerList == null) {
            listenerList = new CopyOnWriteArrayList<StoreModelCoordinatorListener>();
            _storeModelDBServiceListener.put(taskId, listenerList);
        }
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }

        boolean alreadyHasTaskRunning = _storeModelDBIsRunning.contains(taskId);

        // LoadStoreModel from Database
        AsyncTask<Void, Void, StoreModel> storeModelDBAsyncTask = new AsyncTask<Void, Void, StoreModel>() {
            @Override
            protected StoreModel doInBackground(Void... params) {
                // We may already have retrieved the id for the given storeModel key with the given locale
                List<String> ids = _idCache.get(taskId);
                List<StoreModel> storeModelList = getStoreModelListFromCache(ids);
                StoreModel storeModel = null;
                // Only the first cached model is used. Single-model tasks store one id.
                if (storeModelList != null && !storeModelList.isEmpty()) {
                    storeModel = storeModelList.get(0);

                }

                if (storeModel == null) {
                    // Nothing in the cache, so we find the one in the app's database
                    storeModel = getStoreModelWithKeyFromDatabase(storeModelKey, storeModelLocale, loadStoreElementsData);
                } else if (storeModel != null && (storeModel.getStoreElements() == null || storeModel.getStoreElements().isEmpty())) {
                    // Retrieve StoreElements in the database
                    setFieldsToStoreModel(storeModel, loadStoreElementsData);
                }

                // Store all the result in the cache
                if (storeModel != null) {
                    _idCache.put(taskId, Collections.singletonList(storeModel.getId()));
                    _smCache.put(storeModel.getId(), storeModel);
                }

                return storeModel;
            }

            @Override
            protected void onPostExecute(StoreModel result) {
                // Notify every Listener
                List<StoreModelCoordinatorListener> listeners = _storeModelDBServiceListener.get(taskId);

                if (listeners != null) {
                    for (StoreModelCoordinatorListener listener : listeners) {
                        if (listener != null) {
                            listener.onStoreModelRetrieved(result, ConnectionError.NO_ERROR);
                        }
                    }
                    _storeModelDBServiceListener.remove(taskId);
                }
                _storeModelDBIsRunning.remove(taskId);
            }
        };

        if (!alreadyHasTaskRunning) {
            _storeModelDBIsRunning.add(taskId);
            storeModelDBAsyncTask.execute();
        }
    }

    @Override
    public boolean hasLocalizedStoreModelListAlreadyBeenRequested(@NonNull String storeModelKey) {
        final String taskId = getTaskId(LOCALIZED_CACHE_KEY, storeModelKey);
        // True only while the timer entry is up to date. It is set only after a successful Data
        // Provider response.
        return _storeModelLocalisationRequestedList.isUpToDate(taskId);
    }

    @Override
    public boolean hasStoreModelWithKeyAlreadyBeenRequested(@NonNull String storeModelKey) {
        return hasStoreModelWithKeyAlreadyBeenRequested(storeModelKey, null);
    }

    @Override
    public boolean hasStoreModelWithKeyAlreadyBeenRequested(@NonNull String storeModelKey, @Nullable Locale storeModelLocale) {
        final String taskId = getTaskId(STORE_MODEL_CACHE_KEY, storeModelKey, storeModelLocale);
        // Same rule as above. Failed requests never set the timer.
        return _storeModelRequestedList.isUpToDate(taskId);
    }

    /**
     * Check if the field is empty not or.
     * @param fieldValue the value to check
     * @return true if field is empty, false otherwise.
     */
    public boolean isEmptyField(String fieldValue) {
        // A stored text "null", in any case, counts as empty.
        return (TextUtils.isEmpty(fieldValue) || fieldValue.equalsIgnoreCase("null"));
    }

    @Override
    public void requestLocalizedStoreModelList(String storeModelKey, StoreModelCoordinatorListener listener) {
        // Same deduplication as the database reads. The runnable is built on every call but run
        // only when no request for the task id is in flight.
        final String taskId = getTaskId(LOCALIZED_CACHE_KEY, storeModelKey);
        // If not already added, add the new listener
        CopyOnWriteArrayList<StoreModelCoordinatorListener> listenerList = _storeModelLocalisationRequestServiceListener.get(taskId);
        if (listenerList == null) {
            listenerList = new CopyOnWriteArrayList<StoreModelCoordinatorListener>();
            _storeModelLocalisationRequestServiceListener.put(taskId, listenerList);
        }
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }

        boolean alreadyHasTaskRunning = _storeModelLocalisationRequestIsRunning.contains(taskId);

        // RequestStoreModel to Data Provider
        LocalizedStoreModelRequestRunnable localizedStoreModelRequest = new LocalizedStoreModelRequestRunnable(this, storeModelKey, taskId);

        if (!alreadyHasTaskRunning) {
            _storeModelLocalisationRequestIsRunning.add(taskId);
            executeDPConnectionTask(localizedStoreModelRequest);
            if (!_connectionHelper.isInitialized()) {
                _storeModelLocalisationRequestIsRunning.remove(taskId);
            }
        }
    }

    @Override
    public void requestStoreModelWithKey(String storeModelKey, StoreModelCoordinatorListener listener) {
        requestStoreModelWithKeyAndLocale(storeModelKey, null, listener);
    }

    @Override
    public void requestStoreModelWithKeyAndLocale(String storeModelKey, @Nullable Locale storeModelLocale, StoreModelCoordinatorListener listener) {
        final String taskId = getTaskId(STORE_MODEL_CACHE_KEY, storeModelKey, storeModelLocale);
        // If not already added, add the new listener
        CopyOnWriteArrayList<StoreModelCoordinatorListener> listenerList = _storeModelRequestServiceListener.get(taskId);
        if (listenerList == null) {
            listenerList = new CopyOnWriteArrayList<StoreModelCoordinatorListener>();
            _storeModelRequestServiceListener.put(taskId, listenerList);
        }
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }

        boolean alreadyHasTaskRunning = _storeModelRequestIsRunning.contains(taskId);

        // RequestStoreModel to Data Provider
        StoreModelRequestRunnable storeModelRequest = new StoreModelRequestRunnable(this, storeModelKey, storeModelLocale, taskId);

        if (!alreadyHasTaskRunning) {
            _storeModelRequestIsRunning.add(taskId);
            executeDPConnectionTask(storeModelRequest);
            if (!_connectionHelper.isInitialized()) {
                _storeModelRequestIsRunning.remove(taskId);
            }
        }
    }

    @Override
    public void stopGetLocalizedStoreModelList(@NonNull String storeModelKey, StoreModelCoordinatorListener listener) {
        final String taskId = getTaskId(LOCALIZED_CACHE_KEY, storeModelKey);
        // Only the listener is removed. The task keeps running, still fills the caches, still
        // notifies the other listeners, and the running flag is untouched.
        List<StoreModelCoordinatorListener> listeners = _storeModelLocalisationDBServiceListener.get(taskId);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void stopGetStoreModelWithKey(@NonNull String storeModelKey, StoreModelCoordinatorListener listener) {
        stopGetStoreModelWithKey(storeModelKey, null, listener);
    }

    @Override
    public void stopGetStoreModelWithKey(@NonNull String storeModelKey, @Nullable Locale storeModelLocale, StoreModelCoordinatorListener listener) {
        final String taskId = getTaskId(STORE_MODEL_CACHE_KEY, storeModelKey, storeModelLocale);
        List<StoreModelCoordinatorListener> listeners = _storeModelDBServiceListener.get(taskId);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void stopRequestLocalizedStoreModelList(@NonNull String storeModelKey, StoreModelCoordinatorListener listener) {
        final String taskId = getTaskId(LOCALIZED_CACHE_KEY, storeModelKey);
        List<StoreModelCoordinatorListener> listeners = _storeModelLocalisationRequestServiceListener.get(taskId);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void stopRequestStoreModelWithKey(@NonNull String storeModelKey, StoreModelCoordinatorListener listener) {
        stopRequestStoreModelWithKey(storeModelKey, null, listener);
    }

    @Override
    public void stopRequestStoreModelWithKey(@NonNull String storeModelKey, @Nullable Locale storeModelLocale, StoreModelCoordinatorListener listener) {
        final String taskId = getTaskId(STORE_MODEL_CACHE_KEY, storeModelKey, storeModelLocale);
        List<StoreModelCoordinatorListener> listeners = _storeModelRequestServiceListener.get(taskId);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    // --------------------------- patterns ---------------------------

    protected final static Pattern YOUTUBE_PATTERN = Pattern.compile(
            "[a-zA-Z]*:\\/\\/(www\\.)?youtu\\.be\\/([0-9a-zA-Z-_]*)");
    protected final static Pattern YOUTUCOM_PATTERN = Pattern.compile(
            "[a-zA-Z]*:\\/\\/(www\\.)?youtube\\.com\\/watch\\?v=([0-9a-zA-Z-_]*)");
}
