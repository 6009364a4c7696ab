/*
 * Builds the bookmark-related views the menu bar asks for and keeps the bookmark toggle's checked
 * state in step with the annotations manager. createView is the entry point: ids 11, 12 and 13 go
 * through createBookmarkView to the toggle, note and show-bookmarks factories. The toggle
 * bookmarks the current page's locations, the note button opens NotesActivity, and the show button
 * dispatches a glass-pane request. The constructor registers listeners on annotation changes,
 * annotation loading, page navigation and the end of layout animations. Once createView(11) has
 * stored the toggle, each of those listeners re-reads isBookmarked into it.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.ralvavan.dp.reader.annotations.AnnotationsUtils;
import com.ralvavan.dp.reader.annotations.NotesActivity;
import com.ralvavan.dp.reader.engine.OnGlasspaneChangeRequest;
import com.ralvavan.dp.reader.engine.ReaderGlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.util.BookmarkUtil;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

import java.util.ArrayList;
import java.util.List;

public class BookmarkController implements MenuBar.CreateMenuItemListener {

    public static final int SHOW_BOOKMARK_BAR_DELAY = 1000;

    private ReaderView _readerView;
    private String _issueId;
    private ToggleButton _bookmarkButton;
    private ReaderGlobalListener _globalListener;
    private List<View> _allButtons;
    private AVEReaderContext _aveReaderContext;
    private AnnotationsManager _annotationsManager;

    private static BookmarkController _instance;

    public BookmarkController(AVEReaderContext aveReaderContext, ReaderView readerView, String folderPath) {
        _readerView = null;
        _issueId = null;
        _globalListener = null;
        _allButtons = new ArrayList<View>();
        _aveReaderContext = aveReaderContext;
        _readerView = readerView;
        _issueId = folderPath;
        _globalListener = readerView.getGlobalListener();
        // One manager instance both answers isBookmarked and receives every action the buttons
        // start, so the toggle always reads the same document it edits.
        _annotationsManager = _readerView.getAveDocument().getAnnotationsManager();
        _annotationsManager.addModificationListener(new AnnotationsManager.AnnotationsModificationListener() {
            @Override
            public void onAnnotationUpdated(IAnnotation iAnnotation, AnnotationsManager.ModificationType modificationType) {
                // Only bookmark annotations trigger a refresh, and the modification type is not
                // inspected, so any kind of change to a bookmark re-reads the state.
                if(iAnnotation.getType() == AnnotationTypeEnum.BOOKMARK && _bookmarkButton != null)
                {
                    _bookmarkButton.setChecked(isBookmarked());
                }
            }

            @Override
            public void onLoaded() {
                // Covers annotations that finish loading after the toggle was built, when its
                // initial checked state may have been computed before they were available.
                if(_bookmarkButton != null)
                {
                    _bookmarkButton.setChecked(isBookmarked());
                }
            }
        });
        // Going to another page changes the current locations, so the toggle is recomputed for the
        // newly shown page.
        _globalListener.addOnGoToPageInArticleListener(new ReaderGlobalListener.OnGoToPageInArticleListener(){
            @Override
            public void onGoToPageInArticle(com.ralvavan.dp.reader.engine.navigation.LayoutContainer layoutContainer, int i, int locationsIndex) {
                if(_bookmarkButton != null)
                {
                    _bookmarkButton.setChecked(isBookmarked());
                }
            }
        });
        // The end of a layout animation is another point where the current page has changed, so
        // the state is read again here.
        readerView.getGlobalListener().addOnLayoutContainerAnimationEnded(new ReaderGlobalListener.OnLayoutContainerAnimationEndedListener(){
            @Override
            public void onAnimationEnded(com.ralvavan.dp.reader.engine.navigation.LayoutContainer layoutContainer) {
                if(_bookmarkButton != null)
                {
                    _bookmarkButton.setChecked(isBookmarked());
                }
            }
        });
    }

    private View createBookmarkView(int id) {

        View v = null;
        // When createBookmarkButton returns null because there is no current page, null is both
        // stored as _bookmarkButton and added to _allButtons, and the listeners' null checks then
        // skip every refresh.
        if(11 == id)
        {
            ToggleButton button = createBookmarkButton();
            v = button;
            _bookmarkButton = button;
        }
        else if(12 == id)
        {
            v = createBookmarkNoteButton();
        }
        else if(13 == id)
        {
            v = createShowBookmarksButton();
        }

        // Every call adds its result here, including a null one; createView only passes ids 11, 12
        // or 13.
        _allButtons.add(v);

        return v;
    }

    private boolean isBookmarked()
    {
        // Asks the manager about the locations of whatever page is current at call time, so the
        // answer follows navigation.
        return _annotationsManager.isBookmarkedLocations(_readerView.getCurrentPage().getLocations());
    }

    public static void releaseInstance()
    {
        _instance = null;
    }

    public ToggleButton createBookmarkButton() {
        // Without a current page there are no locations to test, so no toggle is built and the
        // menu item gets a null view.
        if (_readerView.getCurrentPage() == null)
        {
            return null;
        }
        ToggleButton tb = (ToggleButton) ((LayoutInflater) _readerView
                .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.afdpreader_bookmark_toggle,
                        null);
        tb.setChecked(_annotationsManager.isBookmarkedLocations(_readerView.getCurrentPage().getLocations()));
        tb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Android's ToggleButton flips its own checked state on click; the bookmark update
                // listener above then sets it from the manager's actual state.
                BookmarkUtil.toogleBookmarks(_annotationsManager, _readerView.getCurrentPage().getLocationList(), _aveReaderContext, _readerView);
            }
        });

        return tb;
    }

    public View createBookmarkNoteButton() {

        View toggle = ((LayoutInflater) _readerView
                .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.afdpreader_bookmarknote_toggle,
                        null);

        toggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null annotation is passed, whereas editAnnotation makes the same call with an
                // existing one.
                NotesActivity.startNoteActivity(_aveReaderContext, _annotationsManager, _readerView.getCurrentPage(), 0, null, AnnotationsUtils.createMetadata(_readerView));
            }
        });

        return toggle;
    }

    public Button createShowBookmarksButton() {

        Button toggle = (Button) ((LayoutInflater) _readerView
                .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.afdpreader_show_bookmarks,
                        null);

        toggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request is broadcast through DispatchListenersManager to
                // OnGlasspaneChangeRequest receivers instead of being sent to a held reference.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {
                    @Override
                    public void dispatch(OnGlasspaneChangeRequest onGlasspaneChangeRequest) {
                        onGlasspaneChangeRequest.requestToggleFeatureWithAnimation(6, null);
                    }
                });
            }
        });

        return toggle;
    }

    @Override
    public View createView(int id) {
        View v = null;
        // Any other id returns null without touching _allButtons.
        if(id == 13 || id == 12 ||
                id == 11)
        {
            v = createBookmarkView(id);
        }
        return v;
    }

    public void editAnnotation(IAnnotation annotation)
    {
        // Opens the notes screen on the current page with the given annotation and freshly built
        // metadata.
        NotesActivity.startNoteActivity(_aveReaderContext, _annotationsManager, _readerView.getCurrentPage(), 0, annotation, AnnotationsUtils.createMetadata(_readerView));
    }
}
