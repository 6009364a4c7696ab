/*
 * Shows the reader's bookmark annotations as a grid of thumbnail cards in a sliding glasspane
 * panel. initView fetches the navigator and annotation services, registers annotationListener and
 * builds the panel, whose RecyclerView creates the shared BookmarkAdapter. The listener keeps the
 * annotations list in step with the annotation service, keeping only the bookmark type, and the
 * adapter reads that same list. Tapping a card hides the glasspane and jumps to the bookmark,
 * while a long press asks the service to delete it. initView must run before getBarState, getView,
 * onApplyTheme or setFeatureState, which use listView directly.
 */
package com.pelnenex.gongchengshibaodian.reader.glasspane;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.GlasspaneLayout;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.AnnotationService;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.widgets.sliding.DecoratedSlidingView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CustomBookmarksBar extends Glasspane.GlasspaneBar {

    // Annotation type handled by this bar
    private static final int ANNOTATION_TYPE_BOOKMARK = 4;

    /**
     * Converts density-independent pixels to pixels for this context's display and drops any
     * fraction: 100 dp at a density of 2.75 gives 275.
     */
    static int dipToPixels(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public class AnnotationsListView extends DecoratedSlidingView {

        private RecyclerView recyclerView;

        public AnnotationsListView(AVEReaderContext context) {
            super(context);
            recyclerView = new RecyclerView(context) {
                {
                    setPadding(16, 16, 16, 16);
                    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Sets the bar's adapter field, which annotationListener also uses to report
                    // changes.
                    adapter = new BookmarkAdapter(context);
                    setAdapter(adapter);
                    setLayoutManager(new GridLayoutManager(context, 3) {
                        @Override
                        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                            // Recomputes the column count on each layout so that about one 100 dp
                            // card fits per column. A 1080 px wide list with 16 px padding on each
                            // side at density 3 gets (1080 - 32) / 300 = 3 columns, and a list
                            // narrower than one card still gets 1.
                            setSpanCount(Math.max(1, (getWidth() -getPaddingLeft() - getPaddingRight())/ dipToPixels(getContext(), 100)));
                            super.onLayoutChildren(recycler, state);
                        }
                    });

                };
            };
            setContentView(recyclerView);
        }
    }

    /**
     * Card for one bookmark: a centered 100 by 133 dp thumbnail, with the title in black on white
     * along its bottom edge.
     */
    private class BookmarkItemView2 extends CardView {
        SimpleDraweeView thumbnail;
        TextView titleView;

        public BookmarkItemView2(Context context) {
            super(context);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                {
                    setMargins(16,16,16,16);
                }
            });
            addView(thumbnail = new SimpleDraweeView(context) {
                {
                    setLayoutParams(new FrameLayout.LayoutParams(dipToPixels(getContext(), 100), dipToPixels(getContext(), 133), Gravity.CENTER));
                    // Width over height of 0.75, matching the 100 by 133 dp box.
                    setAspectRatio(0.75f);
                }
            });
            addView(titleView = new TextView(context) {
                {
                    setTextColor(Color.BLACK);
                    setBackgroundColor(Color.WHITE);
                    setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM) {
                        {
                            setMargins(0, 0, 0, 16);
                        }
                    });
                }
            });


        }


        /**
         * Fills the card from an annotation and rebinds both click listeners, because recycled
         * cards are reused for other bookmarks.
         */
        public void bind(AnnotationService.Annotation annotation) {
            titleView.setText(annotation.getTitle());
            File thumbnailFile = annotation.getThumbnail();
            // Without a thumbnail file the image is cleared, so a recycled card does not keep the
            // previous bookmark's picture.
            if (thumbnailFile != null)
                thumbnail.setImageURI(Uri.fromFile(thumbnailFile));
            else
                thumbnail.setImageURI((Uri) null);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _associatedGlasspane.setVisibilityWithAnimation(false);
                    navigatorService.goTo(annotation.getLocation(), true);
                }
            });
            setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The annotations list is not changed here, only in annotationListener.
                    // Returning true consumes the long press, so no tap follows it.
                    annotationService.deleteAnnotation(annotation.getID());
                    return true;
                }
            });
        }
    }

    public class BookmarkViewHolder extends RecyclerView.ViewHolder {

        public BookmarkViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Binds positions in the shared annotations list to cards and holds no copy of its own, so
     * every change to that list must be followed by a notify call.
     */
    public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkViewHolder> {

        Context context;

        public BookmarkAdapter(AVEReaderContext context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(BookmarkViewHolder holder, int position) {
            ((BookmarkItemView2)holder.itemView).bind(annotations.get(position));
        }

        @Override
        public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BookmarkViewHolder(new BookmarkItemView2(context));
        }

        @Override
        public int getItemCount() {
            return annotations.size();
        }
    }

    private AnnotationService annotationService;
    private NavigatorService navigatorService;
    private AnnotationsListView listView;
    private BookmarkAdapter adapter;
    /**
     * Bookmark annotations in display order, written only by annotationListener and read by
     * BookmarkAdapter.
     */
    private List<AnnotationService.Annotation> annotations = new ArrayList<>();

    /**
     * Mirrors the service's annotations into the annotations list, keeping only those whose type
     * equals ANNOTATION_TYPE_BOOKMARK, and tells the adapter what changed.
     */
    private AnnotationService.AnnotationListener annotationListener = new AnnotationService.AnnotationListener() {
        @Override
        public void onAnnotationCreated(@NonNull AnnotationService.Annotation annotation) {
            if (annotation.getType() == ANNOTATION_TYPE_BOOKMARK) {
                // New bookmarks go to the end, so the inserted position is the last index.
                annotations.add(annotation);
                adapter.notifyItemInserted(annotations.size() - 1);
            }

        }

        @Override
        public void onAnnotationDeleted(@NonNull AnnotationService.Annotation annotation) {
            if (annotation.getType() == ANNOTATION_TYPE_BOOKMARK) {
                // The position is looked up with equals before removal, so the adapter can animate
                // just that card away.
                int index = annotations.indexOf(annotation);
                annotations.remove(index);
                adapter.notifyItemRemoved(index);
            }
        }

        @Override
        public void onAnnotationUpdated(@NonNull AnnotationService.Annotation annotation) {
            if (annotation.getType() == ANNOTATION_TYPE_BOOKMARK) {
                // The updated item's position is not looked up, so the whole grid is rebound.
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onAnnotationsLoaded(@NonNull Collection<AnnotationService.Annotation> loadedAnnotations) {
            // A load replaces the list as a whole: earlier entries are dropped, and only
            // bookmark-type annotations from the new collection are kept.
            annotations.clear();
            for (AnnotationService.Annotation annotation : loadedAnnotations)
                if (annotation.getType() == ANNOTATION_TYPE_BOOKMARK)
                annotations.add(annotation);
            adapter.notifyDataSetChanged();


        }
    };

    public CustomBookmarksBar(Glasspane associatedGlasspane) {
        super(associatedGlasspane, 6, 0);
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // The service is set only by initView, so a bar that was never built has no listener to
        // remove.
        if (annotationService != null)
            annotationService.removeListener(annotationListener);
    }

    @Override
    public boolean getBarState() {
        // isShown is true only when the panel and all its ancestors are visible.
        return listView.isShown();
    }

    @NonNull
    @Override
    public View getView() {
        return listView;
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, String s, @NonNull AVEDocument aveDocument, List<Reader> list, @NonNull ReaderView readerView) {
        // Builds everything once, and later calls return the same panel without registering the
        // listener again.
        if (listView == null) {
            AVEReaderContext aveReaderContext = (AVEReaderContext) context;
            navigatorService = (NavigatorService) aveReaderContext.getReaderService(AVEReaderContext.SERVICE_NAVIGATOR);
            annotationService = (AnnotationService) aveReaderContext.getReaderService(AVEReaderContext.SERVICE_ANNOTATION);
            annotationService.addListener(annotationListener);
            listView = new AnnotationsListView(aveReaderContext);
            listView.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.Position.CONTENT));
            listView.setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
            // Each slide in or out passes the new state on to the glasspane's extra space request.
            listView.addStateChangedListener(showing -> getGlasspane().dispatchExtraSpaceRequest(showing));

        }

        return listView;
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
        listView.setBackgroundColor(theme.getUIBackgroundColor());

        theme.apply(listView);
    }

    @Override
    public void setFeatureState(boolean showing, boolean animate, Object data) {
        super.setFeatureState(showing, animate, data);
        // After the base class handles the change, the panel slides to match, animated when
        // animate is true.
        listView.setState(showing, animate);
    }
}
