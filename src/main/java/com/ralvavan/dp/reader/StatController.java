/*
 * Turns reader events into statistics calls on a shared StatsController for one issue. A single
 * instance is built on the first getInstance call: it registers the document's stat settings and
 * subscribes itself to the reader's global listener and to the dispatch manager, and
 * releaseInstance undoes those subscriptions. Navigation, link, full-screen, guided-reading and
 * action events are forwarded at once. Media play time is measured by recording a start position
 * and reporting the difference on pause or stop.
 */
package com.ralvavan.dp.reader;

import android.annotation.SuppressLint;
import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderGlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.AveActionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.image.OnLEImageFullScreenListener;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.imagescollection.OnLEImagesCollectionFullScreenListener;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.video.LEVideo;
import com.ralvavan.dp.reader.layoutelements.visitor.LESoundVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.LEVideoVisitor;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.stats.StatsController;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.media.MediaControllerView;

import java.util.HashMap;
import java.util.List;

/**
 * Helper that calls the {@link com.ralvavan.dp.reader.stats.StatsController} methods.
 * Also, it wraps the {@link  com.ralvavan.events.DispatchListenersManager} calls.
 * 
 * If some listeners or events are missing for send some calls,
 * you have to add them here and to send them to the statController object.
 */
public class StatController implements ReaderGlobalListener.OnGoToPageInArticleListener,
									ReaderGlobalListener.OnGoToWebListener,
									LayoutElementMedia.MediaEventListener,
									LESubLayout.SubLayoutEventListener,
									OnLEImageFullScreenListener,
									OnLEImagesCollectionFullScreenListener,
									OnStartGuidedReadingListener,
									AveActionListener {

	/**
	 * Process-wide instance; it stays bound to the first reader view, document and issue id until
	 * releaseInstance clears it.
	 */
	private static StatController _instance;
	
	private String _issueId = null;
	
	private StatsController _statsController;

	private ReaderView _readerView;
	
	private AVEDocument _aveDocument;
	
	private ReaderGlobalListener _globalListener = null;
	
	
	/**
	 * Each non-null StatSettings of the document is registered under the issue id first; listeners
	 * are added afterwards, and only when a StatsController was obtained.
	 */
	private StatController(ReaderView readerView, AVEDocument aveDocument, String issueId)
	{
		_readerView = readerView;
		_aveDocument = aveDocument;
		_issueId = issueId;
		_statsController = StatsController.getInstance(readerView.getContext().getApplicationContext());
		
		List<StatSettings> listStatSettings = aveDocument.getStatsSettings();
		for (StatSettings statSettings : listStatSettings)
		{
			if (statSettings != null)
				_statsController.register(issueId, statSettings);
		}
		
		if (_statsController != null)
		{
			// Add listeners on the reader
			_globalListener = _readerView.getGlobalListener();
			// A view without a global listener still gets the dispatch-manager subscriptions, and
			// releaseInstance then skips the reader-side removal.
			if (_globalListener != null)
			{
				_globalListener.addOnGoToPageInArticleListener(this);
				_globalListener.addSubLayoutListener(this);
				_globalListener.addOnGoToWebListener(this);
				_globalListener.addMediaListener(this);
			}
			
			DispatchListenersManager.getInstance().addListener(OnLEImageFullScreenListener.class, this);
			DispatchListenersManager.getInstance().addListener(OnLEImagesCollectionFullScreenListener.class, this);
			DispatchListenersManager.getInstance().addListener(OnStartGuidedReadingListener.class, this);
			DispatchListenersManager.getInstance().addListener(AveActionListener.class, this);
		}
		
	}
	
	/**
	 * Arguments are used only when no instance exists; a later call with another view, document or
	 * issue returns the existing controller unchanged.
	 */
	public static StatController getInstance(ReaderView readerView, AVEDocument aveDocument, String issueId)
	{
		if (_instance == null)
		{
			_instance = new StatController(readerView, aveDocument, issueId);
		}
		
		return _instance;
	}
	
	/**
	 * Takes the controller off the listeners it subscribed to and clears both singletons so that
	 * the next getInstance builds fresh controllers with the new reader, document and issue id.
	 */
	public static void releaseInstance()
	{
		if (_instance != null)
		{
			if (_instance._globalListener != null)
			{
				_instance._globalListener.removeOnGoToPageInArticleListener(_instance);
				_instance._globalListener.getSubLayoutListeners().remove(_instance);
				_instance._globalListener.removeOnGoToWebListener(_instance);
				_instance._globalListener.getMediaListeners().remove(_instance);
			}
			
			DispatchListenersManager.getInstance().removeListener(OnLEImageFullScreenListener.class, _instance);
			DispatchListenersManager.getInstance().removeListener(OnLEImagesCollectionFullScreenListener.class, _instance);
			DispatchListenersManager.getInstance().removeListener(OnStartGuidedReadingListener.class, _instance);
			DispatchListenersManager.getInstance().removeListener(AveActionListener.class, _instance);
		}
		_instance = null;
		StatsController.releaseInstance();
	}

	/**
	 * Guided reading is reported only when both the motion and its description are present; the
	 * tag comes from the description.
	 */
	@Override
	public void OnStartGuidedReading(ReadingMotion readingMotion) {
		if ((readingMotion != null) && (readingMotion.getReadingMotionDescription() != null))
		{
			_statsController.triggerAction(StatEventType.GUIDEDREADING, readingMotion.getReadingMotionDescription().getStatTag());
		}
	}
	
	public StatsController getStatsController()
	{
		return _statsController;
	}
	
	@Override
	public void onAveActionHappened(View le, AveActionDescription aveActionDescription) 
	{
		_statsController.triggerAction(StatEventType.ACTION, aveActionDescription.getStatTag());
	}

	@Override
	public void onAveActionsHappened(View le, List<AveActionDescription> aveActionDescriptions) {
	}

	/**
	 * Completion sends nothing; play time is reported only from onPause and onStop.
	 */
	@Override
	public void onCompletion(LayoutElementMedia<?> media, LESoundDescription description) {
	}

	/**
	 * For a PDF the position is the one-based page index from the spread, so index 4 gives 5.
	 * Otherwise it joins the one-based page, the one-based page in article and the layout
	 * orientation: page 2, pageInArticle 0 in a horizontal layout gives 3-1-h.
	 */
	@Override
	public void onGoToPageInArticle(LayoutContainer run, int page, int pageInArticle) 
	{
		if (run != null)
		{
			String position = "";

			if (_aveDocument.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf)
			{
				position = "" + (SpreadHelper.getPageIndex(run.getPage(), run.getCurrentPageIndexInSpread()) + 1);
			}
			else
			{
				position = "" + (page+1) + "-" + (pageInArticle+1) + "-" + (_aveDocument.getBestLayout(_readerView.getContext()).getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL ? "h" : "v");
			}
			
			// The page number doubles as the article index, so it must fall within the document's
			// article list.
			String articleTitle = _aveDocument.getArticles().get(page).getTitle();
			
			_statsController.isAtPage(position, run.getPageModel().getStatTag(), articleTitle);
		}
	}

	@Override
	public void onGoToWeb(LayoutElement<?> le, AveActionGoToWeb action) 
	{
		_statsController.selectLink(action.getUrl(), action.getStatTag());
	}

	@Override
	public void onLEImageFullScreen(LEImage leImage) {
		_statsController.triggerAction(StatEventType.IMAGEFULLSCREEN,
									leImage.getLayoutElementDescription().getStatTag());
	}
	
	@Override
	public void onLEImagesCollectionFullScreen(LEImagesCollection leImages) 
	{
		_statsController.triggerAction(StatEventType.SLIDESHOWFULLSCREEN,
										leImages.getLayoutElementDescription().getStatTag());
	}

	/**
	 * The stat tag comes from the sublayout's current page, not from newIndexSelected.
	 */
	@Override
	public void onPageSelected(LESubLayout sublayout, int newIndexSelected) {
		_statsController.isAtSubPage(sublayout.getCurrentLayoutContainer().getPageModel().getStatTag());
	}
	
	/**
	 * A media visitor is needed to define if the sound event is either a podcast or a video
	 */
	
	public interface LEMediaVisitor extends LEVideoVisitor,LESoundVisitor {}
	
	/**
	 * Start positions keyed by media element id; a second start for the same id before a pause or
	 * stop replaces the earlier position.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer,Integer> _mapStartPosition = new HashMap<Integer, Integer>();
	
	/**
	 * Runs on each onStart and stores where playback of the video or sound began.
	 */
	private LEMediaVisitor startVisitor = new LEMediaVisitor() {

		protected <T extends LayoutElementMedia<?> & MediaControllerView.MediaPlayerViewListener> void setStartPosition(T media) {
			int id = media.getId();
			_mapStartPosition.put(id, media.getMediaCurrentPosition());
		};
		
		@Override
		public void visit(LEVideo leVideo) {
			setStartPosition(leVideo);		
		}
		
		@Override
		public void visit(LESound leSound) {
			setStartPosition(leSound);
		}
	};
	
	private LEMediaVisitor stopPauseVisitor = new LEMediaVisitor() {

		// Duration is the current position minus the recorded start, and the entry is removed so
		// each start is counted once; with no recorded start the result is 0. For example, a start
		// at 12000 and a pause at 30000 give 18000, in the units getMediaCurrentPosition uses.
		protected <T extends LayoutElementMedia<?> & MediaControllerView.MediaPlayerViewListener> int getDuration(T media) {
			int id = media.getId();
			int result = 0;
			
			if (_mapStartPosition.containsKey(id))
			{
				result = media.getMediaCurrentPosition() - _mapStartPosition.remove(id);
			}
			return result;
		};
		
		@Override
		public void visit(LEVideo leVideo) {
			int duration = getDuration(leVideo);
			// Durations of zero or less are not reported, such as a pause with no recorded start
			// or a position that moved backwards.
			if (duration > 0)
			{
				// The ratio uses the video's own pixel size, so 1920 by 1080 gives about 1.78; it
				// stays 0 when the height is not positive.
				double aspectRatio = 0;
				
				if (leVideo.getReelVideoHeight() > 0)
				{
					aspectRatio = (double)leVideo.getReelVideoWidth() / (double)leVideo.getReelVideoHeight();
				}
				
				_statsController.watchVideo(String.valueOf(leVideo.getId()), duration, aspectRatio,
						leVideo.getLayoutElementDescription().getStatTag());
			}
		}
		
		@Override
		public void visit(LESound leSound) {
			int duration = getDuration(leSound);
			if (duration > 0)
			{
				// Podcasts take the ratio from the sound view's width and height, with 0 when the
				// height is not positive.
				_statsController.listenPodcast(String.valueOf(leSound.getId()), duration,
												leSound.getHeight() > 0 ? (double)leSound.getWidth() / (double)leSound.getHeight() : 0,
												leSound.getLayoutElementDescription().getStatTag());
			}
		}
	};

	/**
	 * Pause and stop both close the open play segment, and a later onStart opens a new one, so
	 * each segment is reported on its own.
	 */
	@Override
	public void onPause(LayoutElementMedia<?> media,
			LESoundDescription soundDescription) {
		media.accept(stopPauseVisitor);
	}

	@Override
	public void onStart(LayoutElementMedia<?> media,
			LESoundDescription soundDescription) {
		media.accept(startVisitor);
		
	}

	@Override
	public void onStop(LayoutElementMedia<?> media,
			LESoundDescription soundDescription) {
		media.accept(stopPauseVisitor);
		
	}
	
	/**
	 * Adds settings after construction under the issue id the instance was built with.
	 */
	public void register(StatSettings statSettings)
	{
		_statsController.register(_issueId, statSettings);
	}
}
