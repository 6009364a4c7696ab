/*
 * Shows the book reader's table of contents as a fully expanded tree in a sliding side panel. The
 * first initView call fetches the services, picks the first type-0 reader as bookReader and the
 * first type-2 reader as reflowReader, loads the book reader's table of contents, and creates a
 * TocSlidingView that builds the tree through createContentView. Each tree node holds one
 * table-of-contents item and the reflow reader's items that match it. TocItemAdapter draws each
 * row as a thumbnail and title that navigate to the item, plus one label per matching reflow item.
 * The tree is built again on configuration changes and when TocAnnotationListener sees matching
 * annotations loaded.
 */
package com.pelnenex.gongchengshibaodian.reader.glasspane;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.AnnotationService;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.ReaderManagerService;
import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.kiosk.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

public class TableOfContentBar extends Glasspane.GlasspaneBar implements TreeNode.TreeNodeClickListener{

    /**
     * Read by TocSlidingView to register its annotation listener, and handed to each row adapter
     * for the bookmark check.
     */
    AnnotationService annotationService;
    /**
     * The book reader's table of contents, or null when there is no book reader; TocSlidingView
     * and configurationChanged test it before building a tree.
     */
    TableOfContentsService.TableOfContent toc;
    private SlidingView slidingView;
    private NavigatorService navigatorService;
    private TableOfContentsService tocService;
    private ReaderManagerService readerManagerService;
    private ReaderManagerService.Reader bookReader, reflowReader;
    private TableOfContentsService.TableOfContent reflowToc;

    /**
     * The context from the first initView call, kept so the tree can be rebuilt on configuration
     * changes.
     */
    Context context;


    public TableOfContentBar(@NonNull Glasspane bar) {
        super(bar, 3, 0);
    }

    /**
     * Builds a new tree each time it is called and needs toc to be non-null. Auto toggle is off so
     * clicking a node does not collapse it, and expandAll shows every level at once.
     */
    final View createContentView(Context context) {
        TreeNode rootNode = new TreeNode(toc);
        addTocItems(toc.getRootItems(), rootNode, context);

        final AndroidTreeView tocTreeView = new AndroidTreeView(context, rootNode);
        tocTreeView.setDefaultAnimation(true);
        tocTreeView.setUseAutoToggle(false);
        tocTreeView.setDefaultContainerStyle(R.style.TreeNodeStyle);
        tocTreeView.setDefaultNodeClickListener(TableOfContentBar.this);
        View view = tocTreeView.getView();
        tocTreeView.expandAll();

        view.setBackgroundColor(getGlasspane().getReaderTheme().getUIBackgroundColor());
        // The background and the reader theme are applied to the tree's view so the panel matches
        // the reader's colors.
        getGlasspane().getReaderTheme().apply(view);

        return view;
    }

    /**
     * Adds each item as a child of parentNode and then recurses into its children, depth first; a
     * null list ends the recursion.
     */
    private void addTocItems(List<TableOfContentsService.TableOfContentItem> tocItems, TreeNode parentNode, Context context) {
        if (tocItems == null) {
            return;
        }
        for (TableOfContentsService.TableOfContentItem tocItem : tocItems) {
            // Each item is matched by itself, so its node gets only the reflow items that belong
            // to it and not those of its siblings.
            List<TableOfContentsService.TableOfContentItem> sourceItemList = new ArrayList<>();
            sourceItemList.add(tocItem);

            List<TableOfContentsService.TableOfContentItem> totalTargetItems = new ArrayList<>();

            // Without a reflow reader the target list stays empty, so the row shows no extra
            // labels.
            if (reflowReader != null) {
                // Matching items in the reflow reader
                for (List<TableOfContentsService.TableOfContentItem> targetItemList :
                        tocService.getTargetTocItemsFromSourceTocItems(sourceItemList, reflowReader.getID()).values()) {
                    totalTargetItems.addAll(targetItemList);
                }
            }

            TocItemHolder itemNode = new TocItemHolder(tocItem, totalTargetItems);
            // Each node gets its own adapter holding the services that its row's click listeners
            // use.
            TreeNode node = new TreeNode(itemNode).setViewHolder(new TocItemAdapter(context, navigatorService, annotationService, getGlasspane()));
            parentNode.addChild(node);
            addTocItems(tocItem.getChildren(), node, context);
        }
    }

    /**
     * Node clicks arrive here, but navigation is done by the click listeners that TocItemAdapter
     * puts on each row's views.
     */
    @Override
    public void onClick(TreeNode node, Object o) {
        // Called when a node is clicked
        TocItemHolder holder = (TocItemHolder) o;
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
    }

    @Override
    public void configurationChanged(Configuration configuration) {
        super.configurationChanged(configuration);

        // The tree is rebuilt so that new rows pick up the new orientation, which sets the label
        // width in applyTextStyle.
        if (toc != null) {
            slidingView.setContentView(createContentView(context));
        }
    }

    @Override
    public boolean getBarState() {
        // Needs initView to have run first, because slidingView is created there.
        return slidingView.isShown();
    }

    @NonNull
    @Override
    public View getView() {
        return slidingView;
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String url, @NonNull AVEDocument document, List<Reader> list, @NonNull ReaderView readerView) {
        // Only the first call builds anything; later calls return the same panel and ignore their
        // arguments.
        if (slidingView == null) {

            this.context = context;

            AVEReaderContext readerContext = (AVEReaderContext) context;

            // Navigator Service
            navigatorService = (NavigatorService) readerContext.getReaderService(AVEReaderContext.SERVICE_NAVIGATOR);
            tocService = (TableOfContentsService) readerContext.getReaderService(AVEReaderContext.SERVICE_TOC);

            readerManagerService = ((ReaderManagerService)readerContext.getReaderService(AVEReaderContext.SERVICE_READER_MANAGER));
            annotationService = (AnnotationService)readerContext.getReaderService(AVEReaderContext.SERVICE_ANNOTATION);

            Map<String, ReaderManagerService.Reader> readersByTypeMap = readerManagerService.getReadersByTypes(new int[]{0});
            if (readersByTypeMap.size() > 0) {
                this.bookReader = readersByTypeMap.values().iterator().next();
            }

            Map<String, ReaderManagerService.Reader> readersByTypeMap2 = readerManagerService.getReadersByTypes(new int[]{2});
            if (readersByTypeMap2.size() > 0) {
                this.reflowReader = readersByTypeMap2.values().iterator().next();
            }

            // Neither table of contents is loaded without a book reader, which leaves toc null and
            // gives an empty panel.
            if (bookReader != null) {
                toc = tocService.getToc(bookReader.getID());
                if (reflowReader != null) {
                    reflowToc = tocService.getToc(reflowReader.getID());
                }
            }

            // Created after toc, context and annotationService are set, because the TocSlidingView
            // constructor reads all three.
            slidingView = new TocSlidingView(this, context);

            if (toc != null) {
                // With a table of contents present, each sliding-state change is passed on to the
                // glasspane as a request for extra space.
                slidingView.addStateChangedListener(new SlidingView.Listener() {
                    @Override
                    public void onSlidingViewStateChanged(boolean isSliding) {
                        getGlasspane().dispatchExtraSpaceRequest(isSliding);
                    }
                });
            }
        }
        return slidingView;
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
        theme.apply(slidingView);
    }

    @Override
    public void setFeatureState(boolean isOpened, boolean expand, Object straightArg) {
        super.setFeatureState(isOpened, expand, straightArg);
        // Keeps the panel's open state in step with the feature state the glasspane sets.
        slidingView.setState(isOpened, expand);
    }

    /**
     * Pairs a table-of-contents item with the reflow reader's items that match it; addTocItems
     * always supplies a list, which is empty when nothing matches.
     */
    public static class TocItemHolder {
        private TableOfContentsService.TableOfContentItem item;
        private List<TableOfContentsService.TableOfContentItem> targetItems;

        public TocItemHolder(TableOfContentsService.TableOfContentItem item, List<TableOfContentsService.TableOfContentItem> targetItems) {
            this.item = item;
            this.targetItems = targetItems;
        }

        public TableOfContentsService.TableOfContentItem getItem() {
            return item;
        }

        public List<TableOfContentsService.TableOfContentItem> getTargetItems() {
            return targetItems;
        }
    }


    /**
     * Draws one tree row: the item's thumbnail and title, which navigate to the item, followed by
     * one label per matching reflow item.
     */
    public static class TocItemAdapter extends TreeNode.BaseNodeViewHolder<TocItemHolder> {
        private NavigatorService navigatorService;
        private AnnotationService annotationService;
        private Glasspane glasspane;

        public TocItemAdapter(Context context, NavigatorService navigatorService, AnnotationService annotationService, Glasspane glasspane) {
            super(context);
            this.navigatorService = navigatorService;
            this.annotationService = annotationService;
            this.glasspane = glasspane;
        }

        private void applyTextStyle(Context context, TextView textView) {
            // Limits the width to 10 ems in portrait and 18 otherwise, on a single line ending in
            // an ellipsis.
            textView.setEms(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 10 : 18);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setSingleLine(true);
        }

        @Override
        public View createNodeView(TreeNode node, final TocItemHolder holder) {
            View view = LayoutInflater.from(context).inflate(R.layout.afdpreader_tableofcontents_custom_node_item_layout, null, false);


            SimpleDraweeView thumbnailImageView = (SimpleDraweeView) view.findViewById(R.id.toc_item_thumbnail);
            TextView labelTextView = (TextView) view.findViewById(R.id.toc_item_label_textview);
            LinearLayout containerLinearLayout = (LinearLayout) view.findViewById(R.id.toc_item_parent_layout);

            if (holder != null && holder.getItem() != null) {
                // The thumbnail is loaded only when its file exists on disk; otherwise the image
                // view keeps its default content.
                if (holder.getItem().getThumbnail() != null && holder.getItem().getThumbnail().exists()) {
                    thumbnailImageView.setImageURI(Uri.fromFile(holder.getItem().getThumbnail()));
                }

                if (holder.getItem().getTitle() != null) {
                    labelTextView.setText(holder.getItem().getTitle());
                }

                // One listener serves both the thumbnail and the title; it navigates without
                // hiding the glasspane, unlike the reflow labels below.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navigatorService.goTo(holder.getItem().getDefaultLocation(), true);
                    }
                };
                thumbnailImageView.setOnClickListener(onClickListener);
                labelTextView.setOnClickListener(onClickListener);


                // Create target items label
                if (holder.getTargetItems() == null || holder.getTargetItems().isEmpty()){
                    // Rows without reflow matches return here, so their title keeps the layout's
                    // own styling.
                    return view;
                }

                // The title is narrowed to the same width as the labels added below it.
                applyTextStyle(context, labelTextView);

                for (final TableOfContentsService.TableOfContentItem item : holder.getTargetItems()) {
                    TextView textView = new TextView(context);

                    String title = item.getTitle();

                    // Mark bookmarked items with a "[B] " prefix.
                    if (annotationService.isBookmarked(item.getDefaultLocation())) {
                        title = "[B] " + title;
                    }

                    textView.setText(title);
                    applyTextStyle(context, textView);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            navigatorService.goTo(item.getDefaultLocation(), true);
                            // After navigating to a reflow item, the glasspane is toggled with its
                            // animation.
                            glasspane.toggleVisibilityWithAnimation();
                        }
                    });
                    containerLinearLayout.addView(textView);
                }
            }
            return view;
        }
    }
}
