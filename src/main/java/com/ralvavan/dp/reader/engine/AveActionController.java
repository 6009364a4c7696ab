/*
 * Routes each action it receives either to a per-type processor applied to every target element,
 * found by content ID, group ID or channel, or to a handler here that navigates the reader, starts
 * activities, sends intents or notifies listeners. Targets are searched among popup elements and
 * the sender's root LayoutContainer, falling back to elements built from the document. Navigation
 * that changes page turns on a pending mode in which later actions are queued per article and page
 * until onReadyForActions replays them; onPageSelected leaves the mode. Handled actions are then
 * posted to the bus and to registered AveActionListeners.
 */
package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;
import android.widget.Toast;

import com.ralvavan.dp.reader.OnUIChangeRequestListener;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.AveActionListener;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.cameracapture.OnPhotoCaptureExecutor;
import com.ralvavan.dp.reader.layoutelements.draw.SimpleDrawActivity;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.elementquiz.LECheckbox;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionBindImageToCheckbox;
import com.ralvavan.dp.reader.model.actions.AveActionBindSubLayout;
import com.ralvavan.dp.reader.model.actions.AveActionBroadcastNotification;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.actions.AveActionGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.actions.AveActionQuit;
import com.ralvavan.dp.reader.model.actions.AveActionQuizEvent;
import com.ralvavan.dp.reader.model.actions.AveActionReadModalAVE;
import com.ralvavan.dp.reader.model.actions.AveActionSendMail;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.actions.AveActionStartGame;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.IAveActionXML;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.dp.reader.model.events.reader.AveActionEvent;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.framework.utils.square.BusProvider;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.support.IntentSupport;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The AveActionController is in charge of executing any action you can trigger from an
 * Interactive Smart App.
 */
public class AveActionController implements AveActionListener, OnPageChangeListener, IReaderFactory.EventsListener<Intent> {
    public static final String LOG_TAG = "AveActionController";
    /**
     * Held as a plain Context, but the web deep link, draw, modal reader and reader factory
     * callback paths cast it to Activity or ReaderActivity, so those actions need an activity
     * context.
     */
    private Context _context;
    /**
     * Must be set before toggle-UI actions, and before root-summary actions when there is no
     * reader view; read-modal actions and photo-capture ratio lookups do nothing or give zero when
     * it is null.
     */
    private AVEDocument _aveDocument;
    /**
     * Anchor map of the current document, keyed by the IDs that go-to-marker actions carry;
     * processActionGoToMarker resolves marker IDs through it.
     */
    private Map<String, Anchor> _documentAnchors;
    /**
     * Action type to processor table filled by buildAveActionsProcess; a type present here is
     * applied to target elements, and any other type goes through the switch in
     * onAveActionHappened.
     */
    private SparseArray<AveActionProcess> _aveActionsProcess;
    /**
     * Optional reader view; when it is null, navigation handlers either fall back to
     * ReaderViewUtils or report the action through performAveActionFailed.
     */
    private ReaderView _readerController;
    private DeepLinkHandlerInterface _deepLinkHandler;
    private OnDeepLinkHandledListener _onDeepLinkHandledListener;

    /**
     * Elements of currently shown popups; getAllLayoutElement lists them ahead of the page's own
     * elements in every target search.
     */
    private List<LayoutElement<?>> popupLayoutElements = new ArrayList<>();

    public static final String EXTRA_DISPLAYIMAGE = "name";
    public static final String EXTRA_MODE = "mode";

    /**
     * Receives actions this controller cannot complete and mapped actions that found no target.
     */
    private OnAveActionControllerListener _onAveActionControllerListener;

    /**
     * While true, onAveActionHappened queues each incoming action for the pending page instead of
     * running it.
     */
    private AtomicBoolean _isPendingModeEnable;
    /**
     * Reusable lookup key, overwritten by every registerPageChangeAction and onReadyForActions
     * call; Point equality compares x and y, so it finds entries stored under copies.
     */
    private Point _pendingKeyTester;
    /**
     * Article and page the pending navigation is heading to, or -1 when there is none; incoming
     * actions are queued under these while pending mode is on.
     */
    private int _articleIndexPending;
    private int _pageIndexPending;
    /**
     * Queued actions per (article, page) point, each list kept in registration order and removed
     * as a whole when replayed.
     */
    private HashMap<Point, List<AvePendingAction>> _pagePendingAveActions;

    /**
     * Keeps the original sender with a queued action, so the replay calls onAveActionHappened
     * exactly as the first dispatch would have.
     */
    class AvePendingAction {
        View _sender;
        AveActionDescription _action;

        public AvePendingAction(View sender, AveActionDescription action) {
            _sender = sender;
            _action = action;
        }
    }

    //==============================================================================================
    // Utils: to find layoutelements
    //==============================================================================================

    public ViewParent findParentRecursively(View child, Class<?> p) {
        if (child.getClass().equals(p)) {
            return (ViewParent) child;
        } else {
            ViewParent parent = child.getParent();
            if (parent != null && parent instanceof View) {
                return findParentRecursively((View) parent, p);
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves the search scope for an element: the nearest ancestor of exact class
     * LayoutContainer, else the reader view's current container, else null. A null element also
     * yields null, so ID, group and channel lookups then see popup elements only.
     */
    private LayoutContainer findRootLayoutContainer(LayoutElement<?> leScope) {
        LayoutContainer rootContainer = null;

        if (leScope != null) {
            ViewParent root = findParentRecursively(leScope, LayoutContainer.class);
            if (root != null && root instanceof LayoutContainer) {
                rootContainer = (LayoutContainer) root;
            }

            if (rootContainer == null && _readerController != null) {
                rootContainer = _readerController.getCurrentLayoutContainer();
            }

        }
        return rootContainer;
    }

    /**
     * This method will retrieve all the LayoutElements present on a page
     * @return A list with all the LayoutElements instantiated
     */
    public List<LayoutElement<?>> getAllLayoutElement() {
        // Scopes the search to the reader view's current page container; with no reader view the
        // result holds popup elements only.
        LayoutContainer currentLayoutContainer = _readerController != null ? _readerController.getCurrentLayoutContainer() : null;
        List<LayoutElement<?>> result = new ArrayList<LayoutElement<?>>();
        result.addAll(getAllLayoutElement(currentLayoutContainer));
        return result;
    }

    /**
     * You can get every single LayoutElement on a page using this method
     */
    public List<LayoutElement<?>> getAllLayoutElement(LayoutContainer container) {
        // Builds a new list on each call, popup elements first and then the container's elements;
        // a null container gives the popups alone, and callers may change the result without
        // touching popupLayoutElements.
        List<LayoutElement<?>> result = new ArrayList<LayoutElement<?>>();
        result.addAll(popupLayoutElements);

        if (container != null) {
            List<LayoutElement<?>> pageLayoutElements = container.getLayoutElements();
            result.addAll(pageLayoutElements);
        }

        return result;
    }

    /**
     * Looks the ID up among popup and container elements first; if none matches and a document is
     * set, creates an element from the document's description of that ID through
     * LayoutElementFactory. Returns null when neither the scope nor the document knows the ID.
     */
    private LayoutElement<?> getLayoutElementByID(LayoutContainer idParent, String id) {
        LayoutElement<?> res = null;
        res = ReaderViewUtils.findLayoutElementByID(id, getAllLayoutElement(idParent));
        if (res == null) {
            if (_aveDocument != null) {
                LayoutElementDescription layoutElementDescription = _aveDocument.findLayoutElementDescriptionByID(id);

                if (layoutElementDescription != null) {
                    res = LayoutElementFactory.getLayoutElement(layoutElementDescription, _context);
                }
            }
        }
        return res;
    }

    /**
     * Channel counterpart of the group lookup; the scope is the given container plus all popups,
     * and the result is a fresh list.
     */
    public List<LayoutElement<?>> getLayoutElementByChannelInCurrentPage(LayoutContainer idParent, int channel) {
        List<LayoutElement<?>> target = new ArrayList<LayoutElement<?>>();
        target.addAll(ReaderViewUtils.findLayoutElementByChannel(channel, getAllLayoutElement(idParent)));
        return target;
    }

    /**
     * This method allows you to get the LayoutElements sharing a group ID
     */
    public List<LayoutElement<?>> getLayoutElementByGroupIDInCurrentPage(LayoutContainer idParent, String groupID) {
        List<LayoutElement<?>> target = new ArrayList<LayoutElement<?>>();
        target.addAll(ReaderViewUtils.findLayoutElementByGroupID(groupID, getAllLayoutElement(idParent)));
        return target;
    }

    /**
     * Picks targets by the first set selector: a non-empty content ID, then a non-empty group ID,
     * then a channel other than -1; with none set the list is empty. The scope is the sender's
     * root container when the sender is a LayoutElement, else the reader's current container.
     * Example: content ID "self" sent by an image yields just that image, while an unknown content
     * ID yields an empty list.
     */
    public List<LayoutElement<?>> getLayoutElementsTarget(View sender, AveActionDescription action) {
        LayoutContainer leParent = null;
        if (sender != null && sender instanceof LayoutElement) {
            leParent = findRootLayoutContainer((LayoutElement<?>) sender);
        } else if (_readerController != null) {
            leParent = _readerController.getCurrentLayoutContainer();
        }
        List<LayoutElement<?>> target;
        LayoutElement<?> contentSelected;

        if (!TextUtils.isEmpty(action.getContentID())) {
            target = new ArrayList<LayoutElement<?>>();
            // "self" resolves to the sender only when the sender is a LayoutElement; otherwise the
            // text is looked up as an ordinary ID.
            if (action.getContentID().equals("self") && sender != null && sender instanceof LayoutElement) {
                contentSelected = (LayoutElement<?>) sender;
            } else {
                contentSelected = getLayoutElementByID(leParent, action.getContentID());
                // An ID found nowhere gives an empty list, which the mapped path reports as
                // needing propagation.
                if (contentSelected == null)
                    return target;
            }
            target.add(contentSelected);
        } else if (!TextUtils.isEmpty(action.getGroupID())) {
            target = getLayoutElementByGroupIDInCurrentPage(leParent, action.getGroupID());
        } else if (action.getChannel() != -1) {
            target = getLayoutElementByChannelInCurrentPage(leParent, action.getChannel());
        } else {
            target = new ArrayList<LayoutElement<?>>();
        }
        return target;
    }

    /**
     * Makes elements of an opened popup reachable by actions; adding an element twice lists it
     * twice, and removePopupLayoutElement later drops every occurrence equal to the given
     * elements.
     */
    public void addPopupLayoutElement(List<LayoutElement<?>> leParent) {
        popupLayoutElements.addAll(leParent);
    }

    public void removePopupLayoutElement(List<LayoutElement<?>> leParent) {
        popupLayoutElements.removeAll(leParent);
    }

    //==============================================================================================
    // Constructor
    //==============================================================================================


    public AveActionController(Context context) {
        super();
        this._context = context;
        _isPendingModeEnable = new AtomicBoolean(false);
        _pagePendingAveActions = new HashMap<Point, List<AvePendingAction>>();
        _pendingKeyTester = new Point(-1, -1);
        _articleIndexPending = -1;
        _pageIndexPending = -1;
        // The processor fields are instance initializers, which Java runs right after super() and
        // before this line, so the table is filled with non-null processors.
        buildAveActionsProcess();
    }

    public AveActionController(Context context, AVEDocument document) {
        this(context);
        this._aveDocument = document;
        // _documentAnchors is taken from the document given here, and again from any document
        // given to setAveDocument.
        if (document != null)
            this._documentAnchors = document.getAnchors();
    }

    /**
     * Copies context and document from the reader view before keeping it, so readerController must
     * not be null.
     */
    public AveActionController(ReaderView readerController) {
        this(readerController.getContext(), readerController.getAveDocument());
        _readerController = readerController;
    }

    public void setDeepLinkHandler(DeepLinkHandlerInterface linkHandler) {
        _deepLinkHandler = linkHandler;
    }

    public void setOnDeepLinkHandledListener(OnDeepLinkHandledListener listener) {
        _onDeepLinkHandledListener = listener;
    }

    //==============================================================================================
    // Getter / Setter
    //==============================================================================================

    public ReaderView getReaderController() {
        return _readerController;
    }

    public void setReaderController(ReaderView readerController) {
        _readerController = readerController;
    }


    public AVEDocument getAveDocument() {
        return _aveDocument;
    }

    /**
     * Refreshes the anchor map together with the document; passing null clears both.
     */
    public void setAveDocument(AVEDocument document) {
        _aveDocument = document;
        _documentAnchors = document != null ? document.getAnchors() : null;
    }

    public void setOnAveActionControllerListener(OnAveActionControllerListener listener) {
        _onAveActionControllerListener = listener;
    }

    //== Methods

    private boolean isAveActionMapped(AveActionDescription action) {
        return _aveActionsProcess.get(action.getType()) != null;
    }

    public void pendingAveActions(boolean isPending) {
    }

    /**
     * Called each time an action is triggered; mapped actions are applied to their target
     * LayoutElements, the others are handled by the reader itself.
     */
    @Override
    public void onAveActionHappened(final View sender, final AveActionDescription action) {
        if (action == null)
            return;

        // Outside pending mode the action is executed and then announced; inside it, the action is
        // only queued and is announced when replayed.
        if (!_isPendingModeEnable.get()) {
            if (ReaderEngineConstants.DEBUG_ACTIONS) {
                Log.d(LOG_TAG, "Dispatching action: " + action.toString() + " from " + sender);
            }

            // The table takes precedence over the switch: type -22 is mapped to
            // processActionMapGotoLocation, so it is applied to target elements here rather than
            // passed to performGoToLocation.
            if (isAveActionMapped(action)) {
                performMappedActionForLayoutElements(sender, action);
            } else {
                // Only unmapped actions sent by a LayoutElement, inside a reader context that
                // implements AVEReaderContext, emit this event carrying the element's description
                // and the action.
                if (_context instanceof AVEReaderContext && sender instanceof LayoutElement) {
                    EventBusUtils.dispatchLEEvent(((AVEReaderContext) _context), 1055, ((LayoutElement) sender).getLayoutElementDescription(), action);
                }

                switch (action.getType()) {
                    case 800: {
                        performGoToWeb(sender, action);
                        break;
                    }
                    case 801: {
                        performGoToArticle(action);
                        break;
                    }
                    case 834:
                    case -22: {
                        performGoToLocation(action);
                        break;
                    }
                    case -23:
                        performGoToScene(action);
                        break;
                    case 825:
                        performShowGallery(sender, action);
                        break;
                    case 831:
                        performStartClipping(action);
                        break;
                    case 810:
                        performReadModalAve(action);
                        break;
                    case 816:
                        performQuit(action);
                        break;
                    case 805:
                        performShowPopup(sender, action);
                        break;

                    case 821:
                        performBroadcastNotification(action);
                        break;

                    case 817:
                        performSendMail(action);
                        break;
                    case 837:
                        performShowSearch();
                        break;

                    case 836:
                        performShowBookmark();
                        break;

                    case 833:
                        performToggleReaderUI();
                        break;

                    case 820:
                        performGoToAnchor(sender, action);
                        break;

                    case -24:
                        performGoToRootSummary();
                        break;
                    case -25:
                        performGoToKiosk();
                        break;

                    case 809:
                        performSimpleDraw(action);
                        break;

                    // The four offset types share one handler, which switches on the type again.
                    case -853:
                    case -852:
                    case -851:
                    case -850:
                        performGotoOffset(action);
                        break;
                    // Types 806, 807 and any type not listed above end here with a long Toast
                    // naming the action or its type; nothing else is done for them.
                    default:
                        Context context;
                        StringBuilder sb;
                        switch (action.getType()) {
                            case 806:
                            case 807:
                                context = _context;
                                sb = new StringBuilder();
                                sb.append("Action ").append(action.toString()).append(" not implemented yet");
                                break;
                            default:
                                context = _context;
                                sb = new StringBuilder();
                                sb.append("Unknown action : ").append(action.getType());
                                break;
                        }
                        Toast.makeText(context,
                                sb.toString(),
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }

            // Announcement happens for mapped and unmapped actions alike, after their handling,
            // first on the bus and then to each registered AveActionListener through
            // DispatchListenersManager.
            BusProvider.getInstance().post(new AveActionEvent(action));
            DispatchListenersManager.getInstance().perform(new DispatchEvent<AveActionListener>(AveActionListener.class) {
                @Override
                public void dispatch(AveActionListener eventToPerform) {
                    eventToPerform.onAveActionHappened(sender, action);
                }
            });
        } else {
            // Queued under the pending target page, not the page the sender is on; the action is
            // neither run nor announced now.
            registerPageChangeAction(sender, _articleIndexPending, _pageIndexPending, action);
        }
    }

    @Override
    public void onAveActionsHappened(View sender, List<AveActionDescription> actions) {
        if (actions != null) {
            for (AveActionDescription action : actions) {
                onAveActionHappened(sender, action);
            }
        }
    }

    /**
     * Goes to the next or previous page or article, depending on the {@link AveActionDescription}.
     */
    private void performGotoOffset(@NonNull AveActionDescription descripton) {
        if (_readerController != null) {
            switch (descripton.getType()) {
                case -853:
                    _readerController.goToNextArticle();
                    break;
                case -852:
                    _readerController.goToPreviousArticle();
                    break;
                case -851:
                    _readerController.goToNextPage();
                    break;
                case -850:
                    _readerController.goToPreviousPage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With a reader view, asks every OnReaderQuitRequest listener to close nested readers, then
     * opens page 0 of the document's summary article. Without one, builds a go-to-article action
     * for the summary article's ID and hands it to onExecuteActionsFailed; that branch needs
     * _aveDocument. With neither a reader view nor a listener, nothing happens.
     */
    private void performGoToRootSummary() {
        if (_readerController != null) { // Mode Nested

            DispatchListenersManager.getInstance().perform(
                    new DispatchEvent<OnReaderQuitRequest>(OnReaderQuitRequest.class) {
                        @Override
                        public void dispatch(OnReaderQuitRequest eventToPerform) {
                            eventToPerform.onQuitNestedReadersRequest();
                        }
                    });
            int indexForSummaryArticle = _readerController.getAveDocument().getIndexForSummaryArticle();
            _readerController.goToPageInArticle(indexForSummaryArticle, 0);
        } else if (_onAveActionControllerListener != null) { // Mode Normal
            AveActionGoToArticle summaryAveActionGoToArticle = new AveActionGoToArticle();
            summaryAveActionGoToArticle.setArticleId(_aveDocument.getArticle(_aveDocument.getIndexForSummaryArticle()).getID());
            performAveActionFailed(summaryAveActionGoToArticle);
        }
    }

    /**
     * Asks every OnReaderQuitRequest listener to close all readers; no reader view or document is
     * needed.
     */
    private void performGoToKiosk(){
        DispatchListenersManager.getInstance().perform(
                new DispatchEvent<OnReaderQuitRequest>(OnReaderQuitRequest.class) {
                    @Override
                    public void dispatch(OnReaderQuitRequest eventToPerform) {
                        eventToPerform.onQuitAllReadersRequest();
                    }
                });
    }

    /**
     * Resolves the anchor named by the action. With a reader view, marker anchors are opened
     * through the reader's goToAnchor and image collection anchors queue a content index change
     * for the anchor's page; the reader then moves there in pending mode or, if already there,
     * replays that page's queue at once. Without a reader view but with a document, only marker
     * anchors are handled, through ReaderViewUtils.executeGoToMarker, and a failed attempt is
     * reported. Unknown names do nothing.
     */
    private void performGoToAnchor(View sender, AveActionDescription action) {
        if (_readerController!=null) {
            AVEDocument currentDoc = _readerController.getAveDocument();

            AveActionGoToAnchor goToAnchor = (AveActionGoToAnchor) action;
            Anchor foundAnchor = currentDoc.getAnchor(goToAnchor.getAnchorName());

            if (foundAnchor!=null) {
                int articleIndex = foundAnchor.getArticleIndex();
                int pageIndex = foundAnchor.getPageIndexInArticle();
                AveActionChangeContentIndex changeContentIndex = null;

                if (foundAnchor.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
                    _readerController.goToAnchor(goToAnchor.getAnchorName(), true);
                } else if (foundAnchor.getAnchorType() == Anchor.AnchorType.ImgCollectionContentIndex) {
                    // The synthesized action fires on FinishedGoToArticlePage and targets the
                    // anchor's element by ID, setting it to the anchor's index within that
                    // element.
                    changeContentIndex = new AveActionChangeContentIndex();
                    changeContentIndex.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                    changeContentIndex.setContentId(foundAnchor.getLayoutElementID());
                    changeContentIndex.setIndex(foundAnchor.getIndexInLayoutElement());
                }

                if (changeContentIndex != null) {
                    // Queued before navigating, so it is already in place when the destination
                    // page's actions are replayed.
                    registerPageChangeAction(sender, articleIndex, pageIndex, changeContentIndex);
                }

                // Pending indices and the page listener are set before the navigation call, so
                // actions arriving meanwhile are queued for the anchor's page and onPageSelected
                // can end the mode.
                if (!(articleIndex == _readerController.getCurrentArticleIndex() && pageIndex == _readerController.getCurrentPageIndex())) {
                    _articleIndexPending = articleIndex;
                    _pageIndexPending = pageIndex;
                    _isPendingModeEnable.set(true);
                    _readerController.addPageChangeListener(this);
                    _readerController.goToPageInArticle(articleIndex, pageIndex, true);
                } else {
                    // Already on the page: the queue is replayed now, which runs the queued
                    // content index change, if any; marker anchors queue nothing here.
                    onReadyForActions(articleIndex, pageIndex);
                }
            }

        } else if (_aveDocument != null) {
            AveActionGoToAnchor goToAnchor = (AveActionGoToAnchor) action;
            Anchor foundAnchor = _aveDocument.getAnchor(goToAnchor.getAnchorName());
            if (foundAnchor!=null && foundAnchor.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
                int articleIndex = foundAnchor.getArticleIndex();
                int pageIndex = foundAnchor.getPageIndexInArticle();

                AveActionGoToMarker goToMarker = new AveActionGoToMarker();
                goToMarker.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                goToMarker.setContentId(foundAnchor.getLayoutElementID());
                goToMarker.setMarkerId(foundAnchor.getName());

                // executeGoToMarker reports success as true; only false reaches the listener.
                if (ReaderViewUtils.executeGoToMarker(this, sender, _aveDocument, goToMarker)) {
                    //AVE Action performed, just live silently.
                } else {
                    if (_onAveActionControllerListener!=null) {
                        _onAveActionControllerListener.onExecuteActionsFailed(action);
                    }
                }
            }

        }  else if (_onAveActionControllerListener!=null) {
            performAveActionFailed(action);
        }
    }

    /**
     * Shared failure path for the handlers; a no-op when no listener is set.
     */
    public void performAveActionFailed(AveActionDescription action) {
        if (_onAveActionControllerListener != null) {
            _onAveActionControllerListener.onExecuteActionsFailed(action);
        }
    }

    /**
     * Appends the action to the list for its article and page, creating the list on first use, so
     * several actions for one page keep their order. A negative page index is stored as page 0, so
     * such actions are replayed by onReadyForActions(article, 0). Example: registering A then B
     * for (2, -1) gives the list [A, B] under (2, 0).
     */
    public void registerPageChangeAction(View sender, int articleIndex, int pageIndex, AveActionDescription action) {
        if (pageIndex<0)
            pageIndex = 0;

        _pendingKeyTester.set(articleIndex, pageIndex);
        AvePendingAction pendingAction = new AvePendingAction(sender, action);

        List<AvePendingAction> pendingActions = this._pagePendingAveActions.get(_pendingKeyTester);
        if (pendingActions == null) {
            pendingActions = new ArrayList<AvePendingAction>();
            pendingActions.add(pendingAction);
            // Store a copy: _pendingKeyTester is reused for lookups and must not become a map key
            this._pagePendingAveActions.put(new Point(_pendingKeyTester), pendingActions);
        } else {
            pendingActions.add(pendingAction);
        }
    }

    /**
     * Replays and forgets the queue for one page; does nothing without a reader view or when
     * nothing is queued. Replay goes through onAveActionHappened, so if pending mode is on at that
     * time the actions are queued once more under the pending indices instead of running.
     */
    public void onReadyForActions(int articleIndex, int pageIndex) {
        if (this._readerController!=null) {
            _pendingKeyTester.set(articleIndex, pageIndex);
            List<AvePendingAction> list = this._pagePendingAveActions.get(_pendingKeyTester);

            if (list!=null) {
                // The list is copied and its entry removed before any action runs, so actions
                // queued again for the same page during the replay land in a new list instead of
                // the one being iterated.
                List<AvePendingAction> cp = new ArrayList<AvePendingAction>(list);
                // Removal uses the reusable key, which still holds (articleIndex, pageIndex)
                // because nothing has changed it since the lookup.
                this._pagePendingAveActions.remove(_pendingKeyTester);

                if (ReaderEngineConstants.DEBUG_ACTIONS) {
                    Log.d(LOG_TAG, "Executing " + cp.size() + " pending actions for " + articleIndex + ", " + pageIndex);
                }

                for (AvePendingAction aList: cp) {
                    onAveActionHappened(aList._sender, aList._action);
                }
            }
        }
    }

    /**
     * Do any action pending
     */
    private void launchPagePendingAveAction() {
        onReadyForActions(_articleIndexPending, _pageIndexPending);
    }

    @Override
    public void onPageSelected(ReaderViewAbs readerView, int articleIndex, int pageIndex, boolean hasPageCountRemaining, ReaderViewAbs.NavigationDirection currentMoveDirection) {
        _isPendingModeEnable.set(false);
        _articleIndexPending = -1;
        _pageIndexPending = -1;

        if (this._readerController!=null) {
            this._readerController.removePageChangeListener(this);
        }
    }


    /**
     * With a deep link handler, a URL it recognises is handed over only when an
     * OnDeepLinkHandledListener is set, and the method returns without opening anything either
     * way; any other URL, or no handler at all, takes the default web path.
     */
    private void performGoToWeb(View sender, AveActionDescription action) {
        AveActionGoToWeb goToWeb = (AveActionGoToWeb) action;

        if (_deepLinkHandler != null) {
            goToWeb.getUrl();
            Uri uri = Uri.parse(goToWeb.getUrl());

            if (_deepLinkHandler.isUrlDeepLink(_context, uri)) {
                if (_onDeepLinkHandledListener != null) {
                    _deepLinkHandler.handleDeepLink((Activity) _context, uri, _onDeepLinkHandledListener, DeepLinkHandlerInterface.DeepLinkOrigin.deepLinkFromReader);
                }
                return;
            }
        }

        performDefaultGoToWebAction(sender, goToWeb);
    }

    /**
     * Broadcasts the notification described by the action.
     */
    private void performBroadcastNotification(AveActionDescription action) {
        if (action != null && action instanceof AveActionBroadcastNotification) {
            AveActionBroadcastNotification broacastNotificationAction = (AveActionBroadcastNotification) action;
            Intent broadcastIntent = new Intent(_context.getPackageName() + ".intent.action.notification");
            broadcastIntent.putExtra("notificationType", "readerActionNotification");
            broadcastIntent.putExtra("notificationName", broacastNotificationAction.getNotificationName());
            broadcastIntent.putExtra("notificationParameter", broacastNotificationAction.getParameter());
            _context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Prefers the reader view's goToWeb, which also gets the sender; without one, ReaderViewUtils
     * opens the URL from the context.
     */
    private void performDefaultGoToWebAction(View sender, final AveActionGoToWeb goToWeb) {
        if (_readerController != null) {
            _readerController.goToWeb(sender, goToWeb);
        } else {
            ReaderViewUtils.goToWeb(_context, goToWeb);
        }
    }

    /**
     * Resolves the destination in one of three ways: a single page ID is tried as an anchor name
     * and then as a page ID; with no article ID, the page index is a PDF page index converted to
     * an article and a spread, opening page 0 of that spread; otherwise the article ID gives the
     * article and the action's page index is used as is. An article index of -1 is only logged.
     * Without a reader view the action is reported as failed.
     */
    private void performGoToArticle(AveActionDescription action) {
        if (_readerController!=null) {
            AVEDocument currentDoc = _readerController.getAveDocument();
            AveActionGoToArticle goToArticle = (AveActionGoToArticle) action;
            String singlePageID = goToArticle.getSinglePageId();

            int articleIndex, pageIndex, spreadIndex;
            spreadIndex = -1;

            if (singlePageID != null) {
                Anchor anchor = currentDoc.getAnchor(singlePageID);
                Page page;
                if (anchor!=null) {
                    articleIndex = anchor.getArticleIndex();
                    pageIndex = anchor.getPageIndexInArticle();
                } else if ((page = currentDoc.getPageWithPageId(_context, singlePageID))!=null) {
                    articleIndex = page.getArticleIndex();
                    pageIndex = page.getIndexInArticle();
                } else {
                    articleIndex = -1;
                    pageIndex = -1;
                }
            } else if (goToArticle.getArticleID() == null) {
                // The converted point's x is the article index and its y the spread index;
                // example: a point (3, 1) opens article 3, page 0, spread 1.
                Point point = currentDoc.convertPageIndexAVEPDFToMag(goToArticle.getPageIndex());
                articleIndex = point.x;
                pageIndex = 0;
                spreadIndex = point.y;
            } else {
                articleIndex = currentDoc.getIndexForArticle(goToArticle.getArticleID());
                pageIndex = goToArticle.getPageIndex();
            }

            if (articleIndex != -1) {
                // Pending mode is only entered when the destination differs from the current page;
                // re-targeting the current page navigates without queuing later actions.
                if (articleIndex != _readerController.getCurrentArticleIndex() || pageIndex != _readerController.getCurrentPageIndex()) {
                    _isPendingModeEnable.set(true);
                    _articleIndexPending = articleIndex;
                    _pageIndexPending = pageIndex;
                    _readerController.addPageChangeListener(this);
                }

                // -1 means no spread was computed, so only the PDF page index path uses spread
                // navigation.
                if(spreadIndex==-1)
                    _readerController.goToPageInArticle(articleIndex, pageIndex, true);
                else
                    _readerController.goToPageInSpreadInArticle(articleIndex, pageIndex, spreadIndex, null, true);
            } else {
                Log.d(LOG_TAG, "performGoToArticle failed because article \"" + goToArticle.getArticleID() + "\" wasn't found.");
            }
        }

        else if (_onAveActionControllerListener!=null) {
            performAveActionFailed(action);
        }
    }

    private void performGoToScene(AveActionDescription action) {
    }

    /**
     * Builds the reader location from the action's integer type and its location value; without a
     * reader view the action is reported as failed.
     */
    private void performGoToLocation(AveActionDescription action) {
        AveActionGoToLocation goToLocation = (AveActionGoToLocation)action;
        ReaderLocation location = ReaderLocation.createReaderLocationFromInteger(goToLocation.getLocationType());
        location.setLocation(goToLocation.getLocation());

        if (_readerController != null) {
            _readerController.goToLocation(location);
        } else {
            performAveActionFailed(action);
        }
    }

    /**
     * Only the reader view can start clipping; without it the action is dropped silently.
     */
    private void performStartClipping(AveActionDescription action) {
        if (_readerController != null) {
            _readerController.startClippingActivity();
        }
    }

    /**
     * Opens a gallery only when GalleryControler holds one; without a gallery nothing starts.
     */
    private void performShowGallery(View sender, AveActionDescription action) {
        Intent intent = null;
        // The controller's notQuitGallery, galleryActivityFinish and sortByDefault are called
        // first; then mode 1 opens the full screen list, mode 2 the detail view, and any other
        // mode GalleryActivity, each starting at the action's image.
        if (action != null && GalleryControler.getInstance().getGallery()!=null) {
            GalleryControler.getInstance().notQuitGallery();
            GalleryControler.getInstance().galleryActivityFinish();
            GalleryControler.getInstance().sortByDefault();

            AveActionStartGallery startGallery = (AveActionStartGallery)action;
            if(startGallery.getMode() == 1){
                intent = new Intent(_context, LEImageListFullScreenActivity.class);
                intent.putExtra("ExtraDiaporamaIndex", startGallery.getImageStarter());
                intent.putExtra("ExtraGalleryDescription", GalleryControler.getInstance().getGallery());
            }
            else if(startGallery.getMode() == 2){
                intent = new Intent(_context, GalleryDetailActivity.class);
                intent.putExtra("ExtraDiaporamaIndex", startGallery.getImageStarter());
                intent.putExtra("ExtraGalleryDescription", GalleryControler.getInstance().getGallery());
            }
            else{
                intent = new Intent(_context, GalleryActivity.class);
                intent.putExtra("ExtraCurrentImage", startGallery.getImageStarter());
                intent.putExtra("ExtraGallery", GalleryControler.getInstance().getGallery());
            }
        }
        else if(GalleryControler.getInstance().getGallery()!=null){
            intent = new Intent(_context, GalleryActivity.class);
            intent.putExtra(EXTRA_DISPLAYIMAGE, "first Image");
            intent.putExtra(EXTRA_MODE, 0);
        }

        if(intent!=null){
            _context.startActivity(intent);
        }
    }

    /**
     * Quits every reader when the action is an AveActionQuit asking to exit all; any other case,
     * including another action class, quits only the current reader. The check runs once per
     * listener.
     */
    private void performQuit(final AveActionDescription desc) {
        DispatchListenersManager.getInstance().perform(
                new DispatchEvent<OnReaderQuitRequest>(OnReaderQuitRequest.class) {
                    @Override
                    public void dispatch(OnReaderQuitRequest eventToPerform) {
                        if (desc instanceof AveActionQuit && ((AveActionQuit)desc).shouldExitAll())
						{
							eventToPerform.onQuitAllReadersRequest();
						}
						else
						{
							eventToPerform.onQuitCurrentReaderRequest();
						}
                    }
                });
    }

    /**
     * Neither search nor bookmark needs a reader view: both only broadcast a visibility request to
     * every OnGlasspaneChangeRequest listener.
     */
    private void performShowSearch(){
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {
            @Override
            public void dispatch(OnGlasspaneChangeRequest eventToPerform) {
                eventToPerform.requestFeatureVisibility(4, true, true, null);
            }
        });
    }

    private void performShowBookmark(){
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {
            @Override
            public void dispatch(OnGlasspaneChangeRequest eventToPerform) {
                eventToPerform.requestFeatureVisibility(6, true, true, null);
            }
        });
    }

    /**
     * Passes the action itself to SimpleDrawActivity as the "leDescription" extra, then replaces
     * the opening transition with a fade in; the cast makes this path need an activity context.
     */
    private void performSimpleDraw(AveActionDescription action) {
        Intent intent = new Intent(_context, SimpleDrawActivity.class);

        intent.putExtra("leDescription", (AveActionSimpleDraw) action);
        _context.startActivity(intent);
        ((Activity) _context).overridePendingTransition(android.R.anim.fade_in, 0);
    }

    /**
     * Opens another document as a modal reader and records enough to return: the history entry
     * holds the current document path, the saved state of each current element that returns one,
     * and the reader's glasspane bars and session start. A start location is passed only when both
     * its type and value are non-empty. factory.start(this) makes this controller receive
     * onDocTypeDetermined or onDocTypeDeterminationException. Without a document nothing happens.
     */
    private void performReadModalAve(AveActionDescription action) {
        if (_aveDocument != null) {
            try {
                String projectPath = _aveDocument.getPathForFileSource(((AveActionReadModalAVE) action).getFileSource());
                // ReaderFactory is built through its (Context, String) constructor via reflection.
                // Any failure in this method is caught, printed and reported as a failed action.
                Constructor<?> constructor = ReaderFactory.class.getConstructor(Context.class, String.class);
                Object object = constructor.newInstance(_context, projectPath);
                IReaderFactory factory = (IReaderFactory) object;

                DocumentHistoryEntry historyEntry = new DocumentHistoryEntry();
                historyEntry.setDocumentPath(_aveDocument.getDocumentPath());

                // Needs a reader view and a ReaderActivity context; otherwise the exception lands
                // in the catch below and the action is reported as failed.
                for (LayoutElement<?> layoutElement : _readerController.getCurrentLayoutContainer().getLayoutElements()) {
                    LayoutElementState elementState = layoutElement.saveInstanceState();
                    if (elementState != null) {
                        historyEntry.addLEState(layoutElement.getLayoutElementDescription().getID(), elementState);
                    }
                }

                ReaderActivity readerActivity = (ReaderActivity) _context;
                String[] glasspaneBars = readerActivity.getGlasspaneBars();
                long sessionStartTimestamp = readerActivity.getSessionStartTimestamp();
                historyEntry.addGlasspaneBars(glasspaneBars);
                historyEntry.setSessionStartTimestamp(sessionStartTimestamp);

                AveActionReadModalAVE modalAveAction = ((AveActionReadModalAVE) action);
                if (!TextUtils.isEmpty(modalAveAction.getReaderLocationType()) && !TextUtils.isEmpty(modalAveAction.getReaderLocation())) {
                    ReaderLocation location = ReaderLocation.createReaderLocationFromInteger(modalAveAction.getReaderLocationType());
                    location.setLocation(modalAveAction.getReaderLocation());
                    factory.putExtraLocation(location);
                }

                factory.putExtra("ExtraGlasspaneBars", glasspaneBars);
                factory.putExtra("ExtraOptionSessionStartTimestamp", sessionStartTimestamp);
                factory.putExtraHistoryEntry(historyEntry);
                factory.start(this);
            } catch (Exception e) {
                e.printStackTrace();
                performAveActionFailed(action);
            }
        }
    }

    /**
     * Without a reader view the popup is shown by ReaderViewUtils with this controller, sized from
     * the page size of the sender's parent container when the sender is a LayoutElement with a
     * parent, else with a null size.
     */
    private void performShowPopup(View sender, AveActionDescription action) {
        if (_readerController != null) {
            _readerController.showPopup(sender, (AveActionShowPopup) action);
        } else {
            Constants.Size singlePageSize = sender instanceof LayoutElement
                    && ((LayoutElement<?>) sender).getLayoutContainerParent() != null ? ((LayoutElement<?>) sender).getLayoutContainerParent().getPageModelSize()
                    : null;
            ReaderViewUtils.showPopup(_context, sender, (AveActionShowPopup) action, _aveDocument, this, singlePageSize);
        }
    }

    /**
     * A document with a side toolbar toggles glasspane feature 20 with animation; otherwise the
     * generic reader UI toggle is requested from OnUIChangeRequestListener listeners. _aveDocument
     * must be set.
     */
    private void performToggleReaderUI() {

        if(_aveDocument.getSideToolbarDescription() != null) {
            DispatchListenersManager.getInstance().perform(
                    new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {
                        @Override
                        public void dispatch(OnGlasspaneChangeRequest eventToPerform) {
                            eventToPerform.requestToggleFeatureWithAnimation(20, null);
                        }
                    });
        }
        else{
            DispatchListenersManager.getInstance().perform(
                    new DispatchEvent<OnUIChangeRequestListener>(OnUIChangeRequestListener.class) {
                        @Override
                        public void dispatch(OnUIChangeRequestListener eventToPerform) {
                            eventToPerform.toggleReaderUI();
                        }
                    });
        }
    }

    /**
     * Builds an ACTION_SEND intent typed message/rfc822 with the HTML-unescaped subject and body
     * and the to, cc and bcc arrays. Example: a subject "Q&amp;A" becomes "Q&A". Other action
     * classes are ignored.
     */
    private void performSendMail(AveActionDescription action) {
        if (action != null && action instanceof AveActionSendMail) {
            AveActionSendMail sendmailAction = (AveActionSendMail)action;
            final Intent emailIntent;
            String subject = StringEscapeUtils.unescapeHtml(sendmailAction.getSubject());
            String body = StringEscapeUtils.unescapeHtml(sendmailAction.getBody());
            // The recipient lists become arrays, as EXTRA_EMAIL, EXTRA_CC and EXTRA_BCC take
            // string arrays; an empty list gives an empty array.
            String[] to = sendmailAction.getTo().toArray(new String[0]);
            String[] cc = sendmailAction.getCC().toArray(new String[0]);
            String[] bcc = sendmailAction.getBCC().toArray(new String[0]);
            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(android.content.Intent.EXTRA_CC, cc);
            emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bcc);

            emailIntent.setType("message/rfc822");

            // A chooser is shown only when some app can handle the intent; otherwise an error
            // dialog with a close button is shown and no activity starts.
            if (IntentSupport.isIntentAvailable(_context, emailIntent)) {
                _context.startActivity(Intent.createChooser(emailIntent, _context.getString(R.string.afdpreaderengine_send_email)));
            } else {
                final String title = _context.getString(R.string.afdpreaderengine_dialog_title_error);
                final String message = _context.getString(R.string.afdpreaderengine_error_mailapp_notfound);
                final String btnOkLabel = _context.getString(R.string.afdpreaderengine_dialog_btn_close);
                DialogUtils.showSimpleQuestionDial(_context, android.R.drawable.ic_dialog_alert, title, message, btnOkLabel, null, null);
            }
        }
    }


    //==============================================================================================
    // Perform Map Action on LayoutElements
    //==============================================================================================

    public void performMappedActionForLayoutElements(View sender, AveActionDescription action) {
        List<LayoutElement<?>> target = getLayoutElementsTarget(sender, action);
        if (target.isEmpty()) {
            if (_onAveActionControllerListener != null) {
                _onAveActionControllerListener.onActionNeedsPropagating(sender, action);
            }
        }

        AveActionProcess aveActionProcess = this._aveActionsProcess.get(action.getType());
        if (aveActionProcess == null) {
            Log.w(LOG_TAG, "Cannot define AveActionProcess for AveAction type : " + action.getType());
        } else {
            aveActionProcess.beginProcess(_context, action);
            for (LayoutElement<?> layoutElement : target) {
                try {
                    // Calls the form that takes the sender; processUnknowAction and
                    // processActionPhotoCapture implement that form directly.
                    aveActionProcess.process(_context, sender, layoutElement, action);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "AveAction throw exception with LayoutElement with id : " + layoutElement.getLayoutElementDescription().getID());
                    e.printStackTrace();
                }
            }
            aveActionProcess.endProcess(_context, action);
        }
    }

    //==============================================================================================
    // => AveActionsProcess
    //==============================================================================================

    private void buildAveActionsProcess() {
        _aveActionsProcess = new SparseArray<AveActionProcess>();
        _aveActionsProcess.put(802, this.processActionChangeContentIndex);
        _aveActionsProcess.put(-21, this.processActionGoToMarker);
        _aveActionsProcess.put(804, this.processActionHideElement);
        _aveActionsProcess.put(803, this.processActionFullscreen);
        _aveActionsProcess.put(812, this.processActionMediaStart);
        _aveActionsProcess.put(813, this.processActionMediaReset);
        _aveActionsProcess.put(814, this.processActionMediaPause);
        _aveActionsProcess.put(815, this.processActionMediaToggle);
        _aveActionsProcess.put(818, this.processActionStartAnimation);
        _aveActionsProcess.put(819, this.processActionStopAnimation);
        _aveActionsProcess.put(-20, this.processActionMediaGoTo);
        _aveActionsProcess.put(822, this.processActionMediaStartRecord);
        _aveActionsProcess.put(823, this.processActionMediaStopRecord);
        _aveActionsProcess.put(824, this.processActionMediaDeleteRecord);
        _aveActionsProcess.put(832, this.processActionPhotoCapture);
        _aveActionsProcess.put(-22, this.processActionMapGotoLocation);
        _aveActionsProcess.put(-27, this.processSetImageFileSource);
        _aveActionsProcess.put(-26, this.processSetTapAction);
        _aveActionsProcess.put(-28, this.processBindSubLayouts);
        _aveActionsProcess.put(-29, this.processBindImageToCheckbox);
        _aveActionsProcess.put(-30, this.processQuizEvent);
        _aveActionsProcess.put(-1, this.processUnknowAction);
    }

    /**
     * NONE jumps to the action's index; PREVIOUS and NEXT step from the element's current index,
     * and the index recorded for the group is computed before the step. Example: current index 3
     * with NEXT records 4 and calls nextContentIndex. With a group ID the value is stored in
     * LEPersistance under "change_content_index" for that group.
     */
    private AveActionProcess processActionChangeContentIndex = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {

            AveActionChangeContentIndex aveActionChangeContentIndex = (AveActionChangeContentIndex) action;
            int index = aveActionChangeContentIndex.getIndex();
            AveActionChangeContentIndex.Direction direction = aveActionChangeContentIndex.getDirection();
            if (direction == AveActionChangeContentIndex.Direction.NONE) {
                target.changeContentIndex(index);
            } else if (direction == AveActionChangeContentIndex.Direction.PREVIOUS) {
                index = target.getContentIndex() - 1;
                target.previousContentIndex();
            } else if (direction == AveActionChangeContentIndex.Direction.NEXT) {
                index = target.getContentIndex() + 1;
                target.nextContentIndex();
            }

            if (action.getGroupID() != null)
                LEPersistance.getInstance().addGroupIDEntry(action.getGroupID(), "change_content_index", index);
        }
    };

    /**
     * Only sub-layouts move; the marker ID is resolved through the document's anchor map and the
     * resulting anchor goes to goToMarker.
     */
    private AveActionProcess processActionGoToMarker = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            if (target instanceof LESubLayout) {
                String markerId = ((AveActionGoToMarker) action).getMarkerId();
                Anchor anchor = _documentAnchors.get(markerId);
                ((LESubLayout) target).goToMarker(anchor);
            }

        }
    };

    /**
     * Stateful: groupSwitchToVisible is set in beginProcess, read by process for each target and
     * saved in endProcess, so the three calls for one action must run in that order and not
     * interleave with another hide action.
     */
    private AveActionProcess processActionHideElement = new AveActionProcess() {

        // Visibility chosen for a whole persistent group in the current action; starts true and
        // keeps its last value when an action has no group ID.
        boolean groupSwitchToVisible = true;

        @Override
        public void beginProcess(Context context, AveActionDescription action) {
            // Example for a toggle (hidden neither 0 nor 1): with "hidden" stored as true, or
            // nothing stored, the group is revealed and endProcess stores hidden = false; the next
            // toggle reads false, hides, and stores true.
            if (action.getGroupID() != null) {
                groupSwitchToVisible = true;
                boolean groupSwitch = true;
                switch (((AveActionHideElement) action).getHidden()) {
                    case 0:
                        break;
                    case 1:
                        groupSwitch = false;
                        break;
                    default:
                        groupSwitch = (Boolean) LEPersistance.getInstance().getGroupIDEntry(Arrays.asList(action.getGroupID()), "hidden", true);
                        break;
                }
                groupSwitchToVisible = groupSwitch;
            }
        }

        @Override
        public void endProcess(Context context, AveActionDescription action) {
            super.endProcess(context, action);
            // Only persistent group actions store the outcome, as the inverse of the chosen
            // visibility.
            if (action.getGroupID() != null && ((AveActionHideElement) action).isPersistent()) {
                LEPersistance.getInstance().addGroupIDEntry(action.getGroupID(), "hidden", !groupSwitchToVisible);
            }
        }

        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            AveActionHideElement aveActionHideElement = (AveActionHideElement) action;
            // onVisible = true -> reveal / onVisible = false -> hide
            boolean onVisible;
            // 0 always reveals and 1 always hides; other values toggle each element from its own
            // isShown state, unless the action is a persistent group action, where the group's
            // shared choice wins so all members end up alike.
            switch (aveActionHideElement.getHidden()) {
                case 0:
                    onVisible = true;
                    break;
                case 1:
                    onVisible = false;
                    break;
                default:
                    // isShown is false when any ancestor is not visible, so an element inside a
                    // hidden parent counts as hidden and is set to reveal.
                    onVisible = !target.isShown();
                    if (action.getGroupID() != null && ((AveActionHideElement) action).isPersistent()) {
                        onVisible = groupSwitchToVisible;
                    }
                    break;
            }

            if (ReaderEngineConstants.DEBUG_ACTIONS) {
                Log.d(LOG_TAG, "processActionHideElement " + (onVisible ? "reveal" : "hide") + " " + target.toString());
            }
            if (ReaderEngineConstants.DEBUG_ACTIONS) {
                Log.d(LOG_TAG, "processActionHideElement " + (!onVisible ? "hide" : "reveal") + " " + target.toString());
            }

            // == binds tighter than ^, so this is true only when visibility actually changes.
            // Example: a visible element asked to hide gives true ^ false, so the event is sent; a
            // visible element asked to reveal gives true ^ true and no event.
            if (context instanceof AVEReaderContext && target.getVisibility() == View.VISIBLE ^ onVisible) {
                EventBusUtils.dispatchLEEvent((AVEReaderContext)context, 1054,
                        target.getLayoutElementDescription(), onVisible);
            }

            // Hiding uses INVISIBLE, so the element keeps its layout space; a positive fade
            // duration is passed as the animation length, otherwise the overload without a
            // duration is used.
            if (aveActionHideElement.getFadeDuration() > 0) {
                target.setVisibilityWithAnimation(onVisible ? View.VISIBLE : View.INVISIBLE, (long) aveActionHideElement
                        .getFadeDuration());
            } else {
                target.setVisibilityWithAnimation(onVisible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    private AveActionProcess processActionStartAnimation = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            // Start and stop animation have no type check and apply to every target.
            target.startAnimationFromDescription();

        }
    };

    private AveActionProcess processActionMapGotoLocation = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {

            // The target is cast to LEMap without a check; a target of another type throws, which
            // performMappedActionForLayoutElements logs before moving to the next target.
            AveActionMapGoToLocation actionMapGoToLocation = (AveActionMapGoToLocation) action;
            LEMap map = (LEMap)target;
            map.goToLocation(actionMapGoToLocation.getLatitude(), actionMapGoToLocation.getLongitude(), actionMapGoToLocation.getZoom(), actionMapGoToLocation.getMapType());
        }
    };

    private AveActionProcess processActionStopAnimation = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            target.stopAnimationFromDescription();

        }
    };

    private AveActionProcess processActionMediaGoTo = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            // Media actions skip targets that are not LayoutElementMedia, so a group may mix media
            // and other elements.
            if (target instanceof LayoutElementMedia) {
                ((LayoutElementMedia) target).goToMedia((AveActionMediaGoTo) action);
            }
        }
    };

    private AveActionProcess processActionMediaToggle = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            if (target instanceof LayoutElementMedia) {
                ((LayoutElementMedia) target).toggleMedia();
            }

        }
    };

    private AveActionProcess processActionMediaReset = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            if (target instanceof LayoutElementMedia) {
                ((LayoutElementMedia) target).resetMedia();
            }

        }
    };

    private AveActionProcess processActionMediaStart = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            // Besides media, a start action whose class implements IAveActionXML sent to an
            // LEWebView passes its XML into the page's JavaScript; the cast expects that class to
            // be AveActionStartGame.
            if (target instanceof LayoutElementMedia) {
                ((LayoutElementMedia) target).startMedia();
            } else if (action instanceof IAveActionXML && target instanceof LEWebView) {
                ((LEWebView) target).launchAveGenActionInJavascript(((AveActionStartGame) action).getXML());
            }
        }
    };

    private AveActionProcess processActionMediaPause = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            if (target instanceof LayoutElementMedia) {
                ((LayoutElementMedia) target).pauseMedia();
            }

        }
    };

    private AveActionProcess processActionFullscreen = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            target.startFullscreen();
        }
    };

    private AveActionProcess processActionMediaStartRecord = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            // Recording actions only affect LESound targets; the stop and delete recording
            // processors below follow the same rule.
            if (target instanceof LESound) {
                ((LESound) target).startRecording();
            }

        }
    };

    private AveActionProcess processActionMediaStopRecord = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            if (target instanceof LESound) {
                ((LESound) target).stopRecording();
            }

        }
    };

    private AveActionProcess processActionMediaDeleteRecord = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            if (target instanceof LESound) {
                ((LESound) target).deleteRecord();
            }

        }
    };

    private AveActionProcess processActionPhotoCapture = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            // The three-argument form forwards with a null sender, so both entry points share one
            // implementation.
            process(context, null, target, action);
        }

        @Override
        public void process(Context context, View sender, LayoutElement<?> target, AveActionDescription action) {
            // Capture needs an OnPhotoCaptureExecutor target and a photo capture action; anything
            // else shows a short compatibility Toast.
            if (target instanceof OnPhotoCaptureExecutor && action instanceof AveActionPhotoCapture) {
                float portraitRatio = getLayoutElementRatio(target, LayoutDescription.LAYOUT_ORIENTATION_VERTICAL);
                float landscapeRatio = getLayoutElementRatio(target, LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL);

                // A missing ratio in one orientation borrows the other's. Example: portrait 0 and
                // landscape 1.5 store 1.5 for both; if both are 0, both stay 0.
                if (portraitRatio == 0) {
                    portraitRatio = landscapeRatio;
                }
                if (landscapeRatio == 0) {
                    landscapeRatio = portraitRatio;
                }
                AveActionPhotoCapture actionPhotoCapture = (AveActionPhotoCapture) action;
                // The ratios are written into the action object itself, keyed by Configuration
                // orientation, before the capture starts.
                actionPhotoCapture.addOrientationRatio(Configuration.ORIENTATION_PORTRAIT, portraitRatio);
                actionPhotoCapture.addOrientationRatio(Configuration.ORIENTATION_LANDSCAPE, landscapeRatio);

                ((OnPhotoCaptureExecutor) target).executeCameraCapture((AveActionPhotoCapture) action);
            } else {
                Toast.makeText(_context, R.string.afau_device_compatibility_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private AveActionProcess processUnknowAction = new AveActionProcess() {
        @Override
        public void process(Context context, View sender, LayoutElement<?> target, AveActionDescription action) {
            // Generic actions reach elements that implement IGenActionExecutor together with the
            // original sender; other targets are ignored.
            if (target instanceof IGenActionExecutor && action instanceof AveGenAction) {
                ((IGenActionExecutor) target).executeGenAction(sender, (AveGenAction) action);
            }
        }

        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            // Same forwarding with a null sender as in the photo capture processor.
            process(context, null, target, action);
        }
    };

    private AveActionProcess processSetTapAction = new AveActionProcess() {

        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            target.setTapActions(action);
        }
    };

    private AveActionProcess processSetImageFileSource = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            // Only images change source, and only for a matching action class; other pairs are
            // ignored.
            if (target instanceof LEImage && action instanceof AveActionSetImageFileSource) {
                AveActionSetImageFileSource actionDesc = (AveActionSetImageFileSource) action;
                ((LEImage) target).setBitmapFromFileSource(actionDesc.getFileSource());
            }
        }
    };

    private AveActionProcess processBindSubLayouts = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            if (target instanceof LESubLayout && action instanceof AveActionBindSubLayout) {
                LESubLayout leSubLayout = (LESubLayout) target;
                // The sub-layout to bind into is looked up by ID in the target's own scope, so it
                // may be built from the document when not on screen; the target is then bound into
                // it.
                LESubLayout leSubLayoutToBind = (LESubLayout) getLayoutElementByID(findRootLayoutContainer(target),
                        ((AveActionBindSubLayout) action).getTargetToBindTo());
                leSubLayoutToBind.bindSubLayoutInASinglePage(leSubLayout);
            }
        }
    };

    private AveActionProcess processBindImageToCheckbox = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            if (action instanceof AveActionBindImageToCheckbox && target instanceof LEImage) {
                AveActionBindImageToCheckbox actionBindImageToCheckbox = (AveActionBindImageToCheckbox) action;

                // A stopEdition action changes nothing, not even the action's flags.
                if (actionBindImageToCheckbox.stopEdition()) {
                    return;
                }

                LEImage imageTarget = (LEImage) target;
                LayoutElement<?> leCheckbox = getLayoutElementByID(findRootLayoutContainer(target), actionBindImageToCheckbox.getCheckboxId());

                // The bound ID must be a quiz element whose inner element is an LECheckbox; other
                // elements leave the image untouched.
                if (leCheckbox instanceof LEElementQuizz) {
                    LECheckbox leQuizzCB = (LECheckbox) ((LEElementQuizz) leCheckbox).getLEElementQuiz();
                    // If the image has been clicked and the leQuiz checkbox is set to true
                    if (!actionBindImageToCheckbox.hasToBeChecked() && actionBindImageToCheckbox.isCheck()) {
                        // If the checkbox can be unchecked or if we reset the checkbox
                        if (leQuizzCB.canBeUncheck(actionBindImageToCheckbox.getContentID()) || action.isResetAction()) {
                            imageTarget.displayImageBitmap(actionBindImageToCheckbox.getUncheckImage());
                            actionBindImageToCheckbox.setIsCheck(false);
                        }
                    } else {
                        // Reached when hasToBeChecked is set or the image is not checked yet:
                        // shows the checked image and marks the action checked. Example: isCheck
                        // false on a tap becomes true, and the checkbox then gets
                        // updateCheck(contentID, true) below.
                        imageTarget.displayImageBitmap(actionBindImageToCheckbox.getCheckImage());
                        actionBindImageToCheckbox.setIsCheck(true);
                    }

                    // A flagged update or a forced check clears both flags without calling
                    // updateCheck; any other change is pushed to the checkbox.
                    if (actionBindImageToCheckbox.isUpdated() || actionBindImageToCheckbox.hasToBeChecked()) {
                        actionBindImageToCheckbox.setIsUpdated(false);
                        actionBindImageToCheckbox.setHasToBeChecked(false);
                    } else {
                        leQuizzCB.updateCheck(actionBindImageToCheckbox.getContentID(), actionBindImageToCheckbox.isCheck());
                    }

                    // Adds the action to the image description's action list the first time only;
                    // the initialized flag prevents repeats.
                    if (!actionBindImageToCheckbox.isInitialized()) {
                        imageTarget.getLayoutElementDescription().addAveAction(actionBindImageToCheckbox);
                        actionBindImageToCheckbox.setIsInitialized(true);
                    }
                }
            }
        }
    };

    private AveActionProcess processQuizEvent = new AveActionProcess() {
        @Override
        public void process(Context context, LayoutElement<?> target, AveActionDescription action) {
            if (action instanceof AveActionQuizEvent && target instanceof LEQuizz) {
                AveActionQuizEvent actionQuizzes = (AveActionQuizEvent) action;
                LEQuizz leQuizz = (LEQuizz) target;
                // Gives the quiz the button found by ID in its scope together with all actions of
                // that button's description.
                LayoutElement<?> leButton = getLayoutElementByID(findRootLayoutContainer(target), actionQuizzes.getButtonQuizId());
                leQuizz.setResetButtonID(new Pair<LayoutElement, List<AveActionDescription>>(leButton, leButton.getLayoutElementDescription()
                        .getAllAveActions()));
            }
        }
    };

    //==============================================================================================
    // Error handling
    //==============================================================================================

    @Override
    public void onDocTypeDeterminationException(final Exception e) {
        ((Activity) _context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Runs on the UI thread: prints the stack trace and shows a dialog whose detail is
                // the exception message, or a fallback no-document text when the message is empty
                // or the exception is null; requires an activity context.
                if (e != null) {
                    e.printStackTrace();
                }
                String errorDetail = e != null && !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : _context.getString(R.string.afdpreaderengine_fatal_error_no_document);
                DialogUtils.showSimpleDialog(_context, android.R.drawable.ic_dialog_alert, "", String.format(_context.getString(R.string.afdpreaderengine_fatal_error_cant_find_reader), errorDetail), null);
            }
        });
    }

    //==============================================================================================
    // Reader factory callbacks
    //==============================================================================================

    @Override
    public void onDocTypeDetermined(final Intent intent) {
        // A resolved ReaderActivity component is redirected to ReaderPrivateActivity, and the
        // current ReaderActivity is finished for the modal document before the new one starts;
        // other components start unchanged.
        final boolean isDetermined = intent.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity");
        if (isDetermined) {
            intent.setClassName(_context,
                    "com.ralvavan.dp.reader.ReaderPrivateActivity");
        }
        ((Activity) _context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isDetermined) {
                    ((ReaderActivity) _context).finishForModalAVE();
                }
                _context.startActivity(intent);
            }
        });
    }

    /**
     * onExecuteActionsFailed receives actions the controller could not complete, such as
     * navigation without a reader view or a failed modal reader; onActionNeedsPropagating receives
     * mapped actions that found no target in scope.
     */
    public interface OnAveActionControllerListener {
        void onExecuteActionsFailed(AveActionDescription action);

        void onActionNeedsPropagating(View sender, AveActionDescription action);
    }

    /**
     * Returns the element's width to height ratio on the page of the given orientation: the
     * relative frame size times the original page size. Example: a frame 0.5 wide and 0.25 high on
     * a 1024 by 768 page gives (0.5 × 1024) / (0.25 × 768) = 512 / 192 ≈ 2.67. Returns 0 when that
     * page, or the element on it, is not found.
     */
    private float getLayoutElementRatio(LayoutElement<?> element, int layoutOrientation) {
        float portraitRatio = 0;

        final Page aveRefPage = element.getLayoutElementDescription().getParentPage();
        Page page = findPageInOrientation(aveRefPage, layoutOrientation);

        if (page != null) {
            for (LayoutElementDescription pElement : page.getLayoutElements()) {
                // Matches by element ID; the first description on that page with the same ID gives
                // the ratio.
                if (pElement.getID().equals(element.getLayoutElementDescription().getID())) {
                    Constants.Rect pRect = pElement.getRelativeFrame();
                    Constants.Size pageFinalSize = pElement.getOriginalPageSize();

                    portraitRatio = (float) ((pRect.size.width * pageFinalSize.width) / (pRect.size.height * pageFinalSize.height));
                    break;
                }
            }
        }

        return portraitRatio;
    }

    /**
     * Finds the page with the same page index in the article's layout for the requested
     * orientation; null when the page has no reference layout for it, no document is set, or no
     * page index matches.
     */
    private Page findPageInOrientation(Page originalPage, int orientation) {
        LayoutDescription layout = originalPage.findRefLayoutByOrientation(orientation);
        Page page = null;

        if (layout != null && _aveDocument != null) {
            List<Page> pagesElement = _aveDocument.getArticle(originalPage.getArticleIndex()).getLayout(layout).getPages();
            if (pagesElement != null) {
                // The loop stops at the first page whose index is equal by equals.
                for (int i = 0; i < pagesElement.size() && page == null; i++) {
                    if (pagesElement.get(i).getPageIndex().equals(originalPage.getPageIndex())) {
                        page = pagesElement.get(i);
                    }
                }
            }
        }

        return page;
    }


}
