/*
 * Abstract base for playable media layout elements. It maps generic actions, given by name or by a
 * numeric code string, onto start, pause, reset or toggle calls that subclasses implement. On
 * completion it runs the description's finished-media actions and tells listeners. Subclasses call
 * performStarted, performPaused and performStopped, which notify registered MediaEventListeners
 * and, when the context is an AVEReaderContext, dispatch a reader event carrying the current
 * progress. A static table shared by all instances maps a channel number to the controller that
 * holds it, so claiming a channel resets the other holder; sendStatement builds a request map for
 * the web server listener captured in setLayoutElementDescription.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementMediaVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.utils.EventListenerList;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class LayoutElementMedia<T extends LESoundDescription> extends SyncLoadLayoutElement<T> implements
        MediaPlayer.OnCompletionListener, LEMediaActionControl, IGenActionExecutor<Map<String, String>> {

    /**
     * Starts true and is read through isAllowedAutoStart; goToMedia overwrites it to match whether
     * the target position should play.
     */
    private boolean _allowAutoStart = true;

    /**
     * The name constants are matched by executeGenAction, where start, pause, resetSelection and
     * toggle each also accept a numeric code string alias.
     */
    public static final String GEN_ACTION_TYPE_START = "start";

    public static final String GEN_ACTION_TYPE_PAUSE = "pause";

    public static final String GEN_ACTION_TYPE_STOP = "stop";

    public static final String GEN_ACTION_TYPE_TOGGLE = "toggle";

    public static final String GEN_ACTION_TYPE_RESET = "resetSelection";

    protected float _durationAfterPreparation;
    
    /**
     * Static, so every media element shares it: keyed by channel number, one controller per
     * channel. Channel -1 means no channel and is never stored or looked up.
     */
    private static Hashtable<Integer, LEMediaActionControl> sCurrentPlaying = new Hashtable<Integer, LEMediaActionControl>();

    private EventListenerList _mediaListeners = new EventListenerList();

    /**
     * Assigned only in setLayoutElementDescription and only when the reader settings supply a
     * non-null listener; sendStatement casts it to QuizzWebServerControllerListener.
     */
    private WebServerControllerListener _webServerControllerListener;
    
    protected boolean _askForSendingPlayStatement = false;

    public LayoutElementMedia(Context context) {
        super(context);
    }

    /**
     * Null listeners are dropped here, so the perform methods never call a null listener.
     */
    public void addMediaEventListener(MediaEventListener listener) {
        if (listener != null)
            _mediaListeners.add(MediaEventListener.class, listener);
    }

    /**
     * The view is ignored; dispatch depends only on the action.
     */
    @Override
    public void executeGenAction(View view, AveGenAction action) {
        executeGenAction(action);
    }

    @Override
    public void executeGenAction(AveGenAction action) {
        // Each branch accepts the named constant or its code string; a name that matches no branch
        // does nothing.
        if (action.getActionName().equals(GEN_ACTION_TYPE_START) || action.getActionName().equals("812"))
            startMedia();
        else if (action.getActionName().equals(GEN_ACTION_TYPE_PAUSE) || action.getActionName().equals("814"))
            pauseMedia();
        else if (action.getActionName().equals(GEN_ACTION_TYPE_RESET) || action.getActionName().equals("813"))
            resetMedia();
        else if (action.getActionName().equals(GEN_ACTION_TYPE_TOGGLE) || action.getActionName().equals("815"))
            toggleMedia();
    }

    @Override
    public void executeGenericParserResult(AveGenAction action, List<Map<String, String>> listOfMap) {
        // Nothing to do
    }

    /**
     * @return actual media progress
     */
    public abstract float getProgress();

    /**
     * Seeks first, then records the play state in the auto-start flag before acting, e.g. a target
     * with isPlaying false seeks, clears auto-start and pauses.
     */
    public void goToMedia(AveActionMediaGoTo mediaGoToAction) {
        goToMedia(mediaGoToAction.getTargetPosition());
        if (mediaGoToAction.isPlaying()) {
            setAllowedStart(true);
            startMedia();
        } else {
            setAllowedStart(false);
            pauseMedia();
        }
    }

    public boolean isAllowedAutoStart() {
        return _allowAutoStart;
    }

    @Override
    public boolean needTimeToLoad() {
        // Overrides SyncLoadLayoutElement's true, so media elements report that they need no
        // loading time.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Non-looping media release their channel when done, so isChannelAccessSubscribed then
        // returns false for them; looping media keep it.
        if (!_layoutElementDescription.isLoop()) {
            unsubscribeChannelAccess(_layoutElementDescription.getChannel(), this);
        }
        // Every action bound to the FinishedMedia trigger runs in list order before listeners
        // receive onCompletion.
        List<AveActionDescription> actions = _layoutElementDescription
                .getAveActions(AveActionDescription.TriggerType.FinishedMedia);
        for (AveActionDescription action : actions) {
            performOnAveAction(action);
        }

        performCompleted();
    }

    /**
     * Unlike the started, paused and stopped variants, this dispatches no reader event.
     */
    protected void performCompleted() {
        for (MediaEventListener listener : _mediaListeners.getListeners(MediaEventListener.class)) {
            listener.onCompletion(this, getLayoutElementDescription());
        }
    }

    /**
     * Listeners are notified first, then reader event 1062 is sent with the current progress, only
     * when the context is an AVEReaderContext.
     */
    protected void performPaused() {
        for (MediaEventListener listener : _mediaListeners.getListeners(MediaEventListener.class)) {
            listener.onPause(this, getLayoutElementDescription());
        }

        if (getContext() instanceof AVEReaderContext) {
            EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1062,
                    getLayoutElementDescription(), getProgress());
        }
    }

    /**
     * Same order as performPaused, with reader event 1061.
     */
    protected void performStarted() {
        for (MediaEventListener listener : _mediaListeners.getListeners(MediaEventListener.class)) {
            listener.onStart(this, getLayoutElementDescription());
        }

        if (getContext() instanceof AVEReaderContext) {
            EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1061,
                    getLayoutElementDescription(), getProgress());
        }
    }

    /**
     * Same order as performPaused, with reader event 1063.
     */
    protected void performStopped() {
        for (MediaEventListener listener : _mediaListeners.getListeners(MediaEventListener.class)) {
            listener.onStop(this, getLayoutElementDescription());
        }

        if (getContext() instanceof AVEReaderContext) {
            EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1063,
                    getLayoutElementDescription(), getProgress());
        }
    }

    /**
     * Send the media statement through the web server controller listener
     * 
     * @param mediaStatementEnum
     *            : statement play, pause or complete
     * @param mediaType
     *            : video or audio
     * @param startPoint
     *            : the media position
     * @param endPoint
     *            : the media duration
     */
    protected void sendStatement(MediaStatementEnum mediaStatementEnum, MediaTypeEnum mediaType, float startPoint,
            float endPoint) {

        // if this is a tin can node we send tin can request
        if (((LESoundDescription) getLayoutElementDescription()).isTincanActivated()) {
            /*
             * Construction of the data object to send to the web server; the object type is
             * http://activitystrea.ms/schema/1.0/ + the mediaType (video or audio)
             */
            String verbDisplay = "";
            // Each branch sets a verb prefix, and verbDisplay is appended after the branches, so
            // PAUSE yields the second prefix followed by paused.
            String idVerb = "";
            // PLAY reports its position under the start-point extension; PAUSE and COMPLETE switch
            // the name to end-point.
            String extensionName = "start-point";

            if (mediaStatementEnum.equals(MediaStatementEnum.PLAY)) {
                verbDisplay = "play";
                idVerb = "http://activitystrea.ms/schema/1.0/";
            } else if (mediaStatementEnum.equals(MediaStatementEnum.PAUSE)) {
                verbDisplay = "paused";
                idVerb = "http://id.tincanapi.com/verb/";
                extensionName = "end-point";
            } else if (mediaStatementEnum.equals(MediaStatementEnum.COMPLETE)) {
                verbDisplay = "complete";
                idVerb = "http://activitystrea.ms/schema/1.0/";
                extensionName = "end-point";
            }
            idVerb += verbDisplay;

            // construction of the extensions
            Map<String, Float> extensionsDuration = new HashMap<String, Float>();
            Map<String, Float> extensionsContext = new HashMap<String, Float>();
            // Both points are divided by 1000 before sending, e.g. an endPoint of 90000 becomes
            // 90.0.
            extensionsDuration.put("http://id.tincanapi.com/extension/duration", endPoint / 1000);
            extensionsContext.put("http://id.tincanapi.com/extension/" + extensionName, startPoint / 1000);

            // Map the object with the correct info.
            QuizzConnectionData quizzConnectionData = ((LESoundDescription) getLayoutElementDescription())
                    .getReaderSettings().getQuizzConnectionData();
            // Values mix Strings, Float maps and a Boolean, which is why the map is typed with
            // Object.
            Map<String, Object> webServerControllerListenerObject = new HashMap<String, Object>();

            webServerControllerListenerObject.put("EDUCATION_DATAMAP_ENDPOINT",
                    quizzConnectionData.getEndPoint());
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_USERNAME",
                    quizzConnectionData.getUserName());
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_PASSWORD",
                    quizzConnectionData.getPassword());
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_ACCOUNT_HOMEPAGE",
                    quizzConnectionData.getAccountHomePage());
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_ACCOUNT_NAME",
                    quizzConnectionData.getAccountName());
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_ACTOR_NAME",
                    quizzConnectionData.getActorName());
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_ACTOR_MBOX",
                    quizzConnectionData.getActorMail());
            // Activity id, name and description come from the sound description itself, not from
            // the connection data.
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_OBJECT_ID",
                    ((LESoundDescription) getLayoutElementDescription()).getActivityId());
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME",
                    ((LESoundDescription) getLayoutElementDescription()).getActivityName());
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION",
                    ((LESoundDescription) getLayoutElementDescription()).getActivityDescription());
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_VERB_ID", idVerb);
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_VERB_DISPLAY", verbDisplay);
            // The object type is the shared prefix plus mediaType.toString(), which gives the
            // lowercase type name video or audio.
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_TYPE",
                    "http://activitystrea.ms/schema/1.0/" + mediaType.toString());
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_EXTENSIONS",
                    extensionsDuration);
            webServerControllerListenerObject.put("EDUCATION_DATAMAP_CONTEXT_DEFINITION_EXTENSIONS",
                    extensionsContext);

            // Only video statements carry the category entries.
            if (mediaType.equals(MediaTypeEnum.VIDEO)) {
                webServerControllerListenerObject.put("EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY",
                        true);
                webServerControllerListenerObject.put(
                        "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_DEFINITION_TYPE",
                        "http://id.tincanapi.com/activitytype/recipe");
                webServerControllerListenerObject.put(
                        "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_ID",
                        "http://id.tincanapi.com/recipe/video/base/1");
            }
            ((QuizzWebServerControllerListener) _webServerControllerListener)
                    .onRequestReceived(webServerControllerListenerObject);
        }
    }
    
    /**
     * True only when the channel isn't -1 and the table holds this exact instance, compared by
     * reference.
     */
    public static boolean isChannelAccessSubscribed(int channel, LEMediaActionControl contract) {
        if (channel == -1)
            return false;

        if (sCurrentPlaying.get(channel) != null && sCurrentPlaying.get(channel) == contract) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Claiming a channel held by a different controller first calls resetMedia on that controller,
     * then replaces it; re-subscribing the same controller only rewrites the entry.
     */
    public static void subscribeChannelAccess(int channel, LEMediaActionControl contract) {
        if (channel != -1) {
            if (sCurrentPlaying.get(channel) != null && sCurrentPlaying.get(channel) != contract) {
                sCurrentPlaying.get(channel).resetMedia();
            }
            sCurrentPlaying.put(channel, contract);
        }
    }

    /**
     * Removes the entry only while this controller still holds it, so a controller that lost the
     * channel cannot evict the new holder.
     */
    public static void unsubscribeChannelAccess(int channel, LEMediaActionControl contract) {
        if (channel == -1)
            return;

        if (sCurrentPlaying.get(channel) != null && sCurrentPlaying.get(channel) == contract)
            sCurrentPlaying.remove(channel);
    }
    
    public void setAllowedStart(boolean allowedStart) {
        _allowAutoStart = allowedStart;
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription description) {
        // The superclass stores the description first; the cast below treats it as an
        // LESoundDescription. A later description without a listener leaves the previous listener
        // in place.
        super.setLayoutElementDescription(description);

        /* We get the webServerControllerListener to send requests */
        if (((LESoundDescription) getLayoutElementDescription()).getReaderSettings()
                .getWebServerControllerListener() != null) {
            _webServerControllerListener = ((LESoundDescription) getLayoutElementDescription()).getReaderSettings()
                    .getWebServerControllerListener();
        }
    }

    @Override
    public void accept(LayoutElementVisitor laElementVisitor) {
        // Visitors that handle media get the typed visit; all others fall back to the superclass
        // dispatch.
        if (laElementVisitor instanceof LayoutElementMediaVisitor) {
            ((LayoutElementMediaVisitor) laElementVisitor).visit(this);
        } else {
            super.accept(laElementVisitor);
        }
    }

    @Override
    public void unload() {
        // Every media listener is removed before the superclass unloads, so later perform calls on
        // this element notify no one.
        MediaEventListener[] listeners = _mediaListeners.getListeners(MediaEventListener.class);
        for (MediaEventListener listener : listeners) {
            _mediaListeners.remove(MediaEventListener.class, listener);
        }
        super.unload();
    }

    /**
     * Each callback receives the element and its description; onCompletion comes from
     * performCompleted, onStart, onPause and onStop from the matching perform methods.
     */
    public static interface MediaEventListener extends EventListener {

        public void onStart(LayoutElementMedia<?> layoutElement, LESoundDescription soundDescription);

        public void onStop(LayoutElementMedia<?> layoutElement, LESoundDescription soundDescription);

        public void onPause(LayoutElementMedia<?> layoutElement, LESoundDescription soundDescription);

        public void onCompletion(LayoutElementMedia<?> layoutElement, LESoundDescription soundDescription);

    }
    
    /**
     * Codes 0 to 2 round-trip through valueOf(int) and getStatementCode.
     */
    public enum MediaStatementEnum {
        PLAY(0),
        PAUSE(1),
        COMPLETE(2);

        private final int _statement;

        private MediaStatementEnum(int statement) {
            _statement = statement;
        }

        /**
         * Overloads the built-in valueOf(String); any code outside 0 to 2 returns null.
         */
        public static MediaStatementEnum valueOf(int statement) {
            switch (statement) {
                case 0:
                    return PLAY;
                case 1:
                    return PAUSE;
                case 2:
                    return COMPLETE;
            }
            return null;
        }

        public int getStatementCode() {
            return _statement;
        }
    }
    
    public enum MediaTypeEnum {
        VIDEO("video"),
        AUDIO("audio");

        private final String _type;

        private MediaTypeEnum(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            // sendStatement appends this lowercase name to its object-type prefix.
            return _type;
        }
    }

}
