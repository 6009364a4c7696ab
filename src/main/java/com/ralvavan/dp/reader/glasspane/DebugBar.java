/*
 * Builds the reader's debug panel: a tree of labelled entries shown in a sliding glasspane view,
 * where each entry may run an action when its row is tapped. Entries live in static lists.
 * initDefaultItems adds the entries that need no reader state and registers factories for the
 * rest. DebugView.initAdapter clears both lists, reruns that setup, then calls every registered
 * factory with the context, document and ReaderView so their actions can capture them. The
 * finished tree goes into a statically held DebugTreeAdapter that DebugView shows;
 * DebugBar.initView runs this setup once, and the other overrides pass visibility and theme
 * changes to that view.
 */
package com.ralvavan.dp.reader.glasspane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.debug.ReaderLocationsListActivity;
import com.ralvavan.dp.reader.engine.OnGlasspaneChangeRequest;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.debug.AnimatedImageViewTest;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.SnapDirectionType;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.ElementLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.locations.SceneLocation;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.framework.utils.widgets.treelist.AnimatedTreeListView;
import com.ralvavan.framework.utils.widgets.treelist.BaseTreeAdapter;
import com.ralvavan.framework.utils.widgets.treelist.ITreeAdapter;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.debug.MaterialColorHightlightDebugActivity;
import com.ralvavan.utils.debug.ModelEditor;
import com.ralvavan.utils.debug.PureWebViewActivity;
import com.github.garlatro.dwiinaar.bitmapmanager.BitmapBin;

import java.util.ArrayList;
import java.util.List;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Glasspane bar whose only view is a DebugView. initView is the only place _view is assigned, so
 * getBarState, getView, onApplyTheme, onFadeOut and setFeatureState all expect initView to have
 * run first.
 */
public class DebugBar extends Glasspane.GlasspaneBar {
    /**
     * Null until the first initView call, then kept for the life of the bar.
     */
    protected DebugView _view;

    /**
     * Builds entries that need reader state. initAdapter calls each registered factory once per
     * setup, after the static entries exist, so a factory can attach children to groups such as
     * Memory or Debug modes that initDefaultItems already created.
     */
    public interface DebugMenuFactory {
        void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument document, @NonNull final ReaderView readerView);
    }

    /**
     * Receives the tapped item itself, so an action can rewrite that item's own _text and _view,
     * as the toggle entries do.
     */
    public interface DebugAction {
        void run(@NonNull final DebugItem slot);
    }

    /**
     * One node of the debug tree, used both as a tappable entry and as a group header for its
     * _children.
     */
    public static class DebugItem {
        /**
         * Set by DebugTreeAdapter each time the item is bound to a row. Actions cast it to
         * TextView, which holds because the adapter only ever creates TextViews.
         */
        protected View _view = null;
        /**
         * Child entries. DebugTreeAdapter.abstractGetChildAdapter wraps this list directly, so
         * anything added here appears one level deeper in the tree.
         */
        protected List<DebugItem> _children = new ArrayList<>();
        protected String _text;
        /**
         * Null for pure group headers; the click listener in DebugView skips items without an
         * action.
         */
        protected DebugAction _action;
    }

    /**
     * Top-level entries in insertion order. addDebugItem with a null parent appends here, and
     * initAdapter clears it before rebuilding.
     */
    protected static List<DebugItem> sItems = new ArrayList<>();
    /**
     * Factories run by initAdapter, filled by registerFactory. initAdapter clears this list before
     * calling initDefaultItems, so any factory registered before that call is dropped and only
     * those registered during initDefaultItems are run.
     */
    protected static List<DebugMenuFactory> sFactories = new ArrayList<>();

    /**
     * Hands fixed values to GlasspaneBar; nothing about the debug view is built until initView.
     */
    public DebugBar(@NonNull Glasspane glasspane) {
        super(glasspane, 5, 0);
    }

    /**
     * Creates the item and appends it to the given list. Duplicate labels are allowed and simply
     * appear twice. The new item is returned so callers can nest children under it.
     */
    private static DebugItem addChild(List<DebugItem> head, String text, DebugAction action) {
        final DebugItem result = new DebugItem();
        result._text = text;
        result._action = action;

        head.add(result);
        return result;
    }

    /**
     * A null parent puts the entry at the top level in sItems. Otherwise it goes into the parent's
     * _children, so the parent becomes a group row in the tree.
     */
    public static DebugItem addDebugItem(@Nullable DebugItem parent, @NonNull String text, @Nullable final DebugAction action) {
        return addChild(parent != null ? parent._children : sItems, text, action);
    }

    /**
     * Adds the static entries (Crash, Toggle test, FooBar, Memory with its BitmapManager child,
     * Debug modes) directly, and registers the factories that build the rest. The resulting
     * top-level order is Crash, Toggle test, FooBar, Memory, Debug modes, then LayoutContainer,
     * AnimatedImage, Colors, WebViews, Locations and GUI model editors. Factory rows land after
     * the static ones because factories only run once this method returns. Calling it twice
     * without clearing the lists would add every entry twice.
     */
    public static void initDefaultItems() {
        addDebugItem(null, "Crash", new DebugAction() {
            @Override
            public void run(@NonNull DebugItem slot) {
                // Thrown straight from the list click handler, with nothing in this class catching
                // it, so it propagates out of the UI callback.
                throw new RuntimeException("Simulated crash, ignore it, thanks. UTF8 logs testing: (╯°□°）╯︵ ┻━┻");
            }
        });

        // The label is the item's only state: the action reads the suffix of _text to decide the
        // next value.
        addDebugItem(null, "Toggle test: false", new DebugAction() {
            @Override
            public void run(@NonNull DebugItem slot) {
                // Example: "Toggle test: false" ends with "false", so it becomes "Toggle test:
                // true"; the next tap flips it back. Both _text and the visible row are updated,
                // so the label survives the row being rebound.
                slot._text = slot._text.endsWith("false") ? "Toggle test: true" : "Toggle test: false";
                ((TextView) slot._view).setText(slot._text);
            }
        });

        // Group header with no action; its two children below both target glasspane feature 20
        // through the dispatch system.
        final DebugItem FooBar = addDebugItem(null, "FooBar", null);

        {
            addDebugItem(FooBar, "Show google.com FooBar", new DebugAction() {
                @Override
                public void run(@NonNull DebugItem slot) {
                    // Hands an OnGlasspaneChangeRequest event to the DispatchListenersManager
                    // singleton; its dispatch callback asks the listener to set feature 20
                    // visible, with both flags true and no extra object.
                    DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {
                        @Override
                        public void dispatch(OnGlasspaneChangeRequest listener) {
                            listener.requestFeatureVisibility(20, true, true, null);
                        }
                    });
                }
            });

            // Unlike the entry above, this asks the listener to toggle feature 20's state with
            // animation rather than force it visible.
            addDebugItem(FooBar, "Toggle FooBar", new DebugAction() {
                @Override
                public void run(@NonNull DebugItem slot) {
                    // Same dispatch path as the entry above; only the listener method called
                    // differs.
                    DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {
                        @Override
                        public void dispatch(OnGlasspaneChangeRequest listener) {
                            listener.requestToggleFeatureWithAnimation(20, null);
                        }
                    });
                }
            });
        }

        // Built through a factory because both refresh actions need the ReaderView captured at
        // setup time.
        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument document, @NonNull final ReaderView readerView) {
                final DebugItem layoutContainerItem = addDebugItem(null, "LayoutContainer", null);

                {
                    // Full teardown and rebuild of the page currently shown by the reader.
                    addDebugItem(layoutContainerItem, "Hard refresh (with destroy)", new DebugAction() {
                        @Override
                        public void run(@NonNull DebugItem slot) {
                            // Null when no container is current; the action then does nothing.
                            LayoutContainer container = readerView.getCurrentLayoutContainer();

                            if (container != null) {
                                // Kept before destroy so the same page model can be handed back to
                                // the container after teardown.
                                Page model = container.getPageModel();

                                // Order matters here: unload, destroy, updateModel, preload, load,
                                // start. The container is rebuilt from scratch with the same
                                // model, using SnapDirectionType.NONE for both unload and preload.
                                container.unload(SnapDirectionType.NONE);
                                container.destroy();

                                container.updateModel(model);

                                container.preload(SnapDirectionType.NONE);
                                container.load();
                                container.start();
                            }
                        }
                    });

                    // Lighter variant: no destroy, no updateModel and no preload, only unload
                    // followed by load and start.
                    addDebugItem(layoutContainerItem, "Soft refresh", new DebugAction() {
                        @Override
                        public void run(@NonNull DebugItem slot) {
                            LayoutContainer container = readerView.getCurrentLayoutContainer();

                            if (container != null) {
                                // The returned model is not used; the container keeps its current
                                // model through this refresh.
                                container.getPageModel();

                                container.unload(SnapDirectionType.NONE);

                                container.load();
                                container.start();
                            }
                        }
                    });
                }
            }
        });

        // Needs the captured context to start an activity and the ReaderView to inspect the
        // current page.
        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument document, @NonNull final ReaderView readerView) {
                final DebugItem animatedImageItem = addDebugItem(null, "AnimatedImage", null);

                {
                    addDebugItem(animatedImageItem, "Test Activity", new DebugAction() {
                        @Override
                        public void run(@NonNull DebugItem slot) {
                            // Stays null if there is no current container or no animated image on
                            // it, which leads to the toast branch below.
                            LEAnimatedImageDescription desc = null;
                            LayoutContainer container = readerView.getCurrentLayoutContainer();

                            if (container != null) {
                                // The loop does not stop at the first match, so with several
                                // animated images on the page the last one in getLayoutElements
                                // order is the one sent.
                                for(LayoutElement layoutElement : container.getLayoutElements()) {
                                    if (layoutElement.getLayoutElementDescription() instanceof LEAnimatedImageDescription) {
                                        desc = (LEAnimatedImageDescription) layoutElement.getLayoutElementDescription();
                                    }
                                }
                            }

                            if (desc != null) {
                                // The description is passed to the test activity as an intent
                                // extra under AnimatedImageViewTest.EXTRA_DESC.
                                Intent intent = new Intent(context, AnimatedImageViewTest.class);
                                intent.putExtra(AnimatedImageViewTest.EXTRA_DESC, desc);
                                context.startActivity(intent);
                            } else {
                                // Shown when no LEAnimatedImageDescription was found, including
                                // when there is no current container.
                                Toast.makeText(context, "No AnimatedImage, you dumb fool.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        // Static group header; factories registered later in this method add OldBitmapCache,
        // Fresco, Limit tester and LE Usage under it, after the BitmapManager child that is added
        // directly.
        final DebugItem memoryItem = addDebugItem(null, "Memory", null);

        {
            // Logs the three standard Runtime figures under the DEBUG tag.
            addDebugItem(memoryItem, "Heap usage", new DebugAction() {
                @Override
                public void run(@NonNull DebugItem slot) {
                    // totalMemory is the heap currently reserved by the VM, maxMemory is the
                    // ceiling it may grow to, and freeMemory is the unused part of the reserved
                    // heap.
                    Log.d("DEBUG", "heapSize = " + Runtime.getRuntime().totalMemory());
                    Log.d("DEBUG", "heapMaxSize = " + Runtime.getRuntime().maxMemory());
                    Log.d("DEBUG", "heapFreeSize = " + Runtime.getRuntime().freeMemory());
                }
            });

            {
                // Built through a factory because this cache is looked up from a Context.
                registerFactory(new DebugMenuFactory() {
                    @Override
                    public void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument document, @NonNull final ReaderView view) {
                        final DebugItem cacheItem = addDebugItem(memoryItem, "OldBitmapCache", null);

                        addDebugItem(cacheItem, "Dump stats", new DebugAction() {
                            @Override
                            public void run(@NonNull DebugItem slot) {
                                // This BitmapCache is the imported one from
                                // com.ralvavan.utils.cache, looked up through the captured
                                // context.
                                BitmapCache.getInstance(context).dumpStats();
                            }
                        });

                        addDebugItem(cacheItem, "Clear cache", new DebugAction() {
                            @Override
                            public void run(@NonNull DebugItem slot) {
                                BitmapCache.getInstance(context).clear();
                            }
                        });
                    }
                });
            }

            {
                // Added directly rather than through a factory, since these calls need no context
                // or reader state.
                final DebugItem cacheItem = addDebugItem(memoryItem, "BitmapManager", null);

                addDebugItem(cacheItem, "Clear bin", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem slot) {
                        // Calls gc on the BitmapBin singleton from the bitmap manager library.
                        BitmapBin.getInstance().gc();
                    }
                });

                addDebugItem(cacheItem, "Evict all cache", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem slot) {
                        // Written out in full because the simple name BitmapCache already refers
                        // to the imported com.ralvavan.utils.cache class used by the
                        // OldBitmapCache entries.
                        com.github.garlatro.dwiinaar.bitmapmanager.BitmapCache.clear();
                    }
                });

                addDebugItem(cacheItem, "Log stats", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem slot) {
                        com.github.garlatro.dwiinaar.bitmapmanager.BitmapCache.dumpStats();
                    }
                });
            }

            {
                // Fresco entries under Memory, built when the factories run.
                registerFactory(new DebugMenuFactory() {
                    @Override
                    public void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument document, @NonNull final ReaderView view) {
                        final DebugItem frescoItem = addDebugItem(memoryItem, "Fresco", null);

                        addDebugItem(frescoItem, "Stats", new DebugAction() {
                            @Override
                            public void run(@NonNull DebugItem slot) {
                                // Logs the entry count and byte size of Fresco's decoded-bitmap
                                // counting cache, then of its encoded-image counting cache, each
                                // read from the ImagePipelineFactory singleton.
                                Log.d("FRESCO", "Counting mem bitmap " + com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache().getCount() + " elems, " + com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache().getSizeInBytes() + " bytes, " );
                                Log.d("FRESCO", "Encoded counting mem cache " + com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getEncodedCountingMemoryCache().getCount() + " elems, " + com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getEncodedCountingMemoryCache().getSizeInBytes() + " bytes");
                            }
                        });

                        addDebugItem(frescoItem, "Clear and GC", new DebugAction() {
                            @Override
                            public void run(@NonNull DebugItem slot) {
                                // Clears Fresco's memory caches first so their bitmaps are
                                // unreferenced, then calls System.gc, which only asks the VM to
                                // collect.
                                Fresco.getImagePipeline().clearMemoryCaches();
                                System.gc();
                                Log.d("DEBUG", "Fresco caches cleared.");
                            }
                        });
                    }
                });
            }

            {
                // Memory limit tester. Its state lives in the factory object rather than in either
                // action.
                registerFactory(new DebugMenuFactory() {
                    // Holds every allocated block. The fill and clear actions below both use this
                    // one list, and it keeps the memory reachable between taps.
                    List<byte[]> _garbages = new ArrayList<>();

                    @Override
                    public void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument document, @NonNull final ReaderView view) {
                        final DebugItem testerItem = addDebugItem(memoryItem, "Limit tester", null);

                        addDebugItem(testerItem, "Fill with garbages", new DebugAction() {
                            @Override
                            public void run(@NonNull DebugItem slot) {
                                try {

                                    // Allocates 512 KiB blocks until the VM throws
                                    // OutOfMemoryError; the catch below is the only way out of the
                                    // loop.
                                    while (true) {
                                        _garbages.add(new byte[512 * 1024]);
                                    }

                                } catch (OutOfMemoryError oome) {
                                    Log.d("DEBUG", "Memory is filled with garbages (can't allocate another 512KiB blocks), freeing 3%.");
                                    // The cast to long happens before the multiplication by 3, so
                                    // the count is computed per whole hundred blocks. Example:
                                    // 1000 blocks gives 10 * 3 = 30 removed, 150 blocks gives 1 *
                                    // 3 = 3, and fewer than 100 blocks gives 0, so nothing is
                                    // freed.
                                    long to = (long) (_garbages.size() / 100.f) * 3;
                                    for(int i = 0; i < to; ++i) {
                                        // Always removes index 0, so the oldest blocks are
                                        // released first.
                                        _garbages.remove(0);
                                    }
                                }
                            }
                        });

                        addDebugItem(testerItem, "Clear and GC", new DebugAction() {
                            @Override
                            public void run(@NonNull DebugItem slot) {
                                // Dropping the list references makes every block collectable.
                                // System.gc then only requests a collection.
                                _garbages.clear();
                                System.gc();
                                Log.d("DEBUG", "Garbages should have been cleared :).");
                            }
                        });
                    }
                });
            }

            {
                // LE Usage entry under Memory; reads the live layout elements of the current
                // container.
                registerFactory(new DebugMenuFactory() {
                    @Override
                    public void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument document, @NonNull final ReaderView readerView) {
                        addDebugItem(memoryItem, "LE Usage", new DebugAction() {
                            @Override
                            public void run(@NonNull DebugItem slot) {
                                long sum = 0;

                                // With no current container there is nothing to sum, and no log
                                // line is written.
                                if (readerView.getCurrentLayoutContainer() == null) {
                                    return;
                                }
                                for(LayoutElement le : readerView.getCurrentLayoutContainer().getLayoutElements()) {
                                    // Each element reports its size through its description's
                                    // status. Values are summed as reported, with no unit
                                    // conversion.
                                    long status = le.getLayoutElementDescription().getStatus().getMemorySize();
                                    sum += status;
                                    // Elements that report zero get a distinct log line so they
                                    // stand out from those with a real size.
                                    Log.d("DEBUG", status == 0 ? le + "\t\t\treported as 0 size, you liar." : le + "\t\t\t" + status);
                                }

                                // Example: three elements reporting 100, 0 and 50 give "Memory
                                // sum: 150 bytes over 3 LEs.", and the middle one is logged with
                                // the zero-size message.
                                Log.d("DEBUG", "Memory sum: " + sum + " bytes over " + readerView.getCurrentLayoutContainer().getLayoutElements().size() + " LEs.");
                            }
                        });
                    }
                });
            }
        }

        // Factory only because starting the activity needs the captured context.
        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument document, @NonNull final ReaderView view) {
                addDebugItem(null, "Colors", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem slot) {
                        context.startActivity(new Intent(context, MaterialColorHightlightDebugActivity.class));
                    }
                });
            }
        });

        // Lets the user pick one web view element of the current page and open its source in
        // PureWebViewActivity.
        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument document, @NonNull final ReaderView readerView) {
                addDebugItem(null, "WebViews", new DebugAction() {
                    @Override
                    public void run(@NonNull DebugItem slot) {
                        LayoutContainer container = readerView.getCurrentLayoutContainer();
                        if (container == null) {
                            return;
                        }

                        // Reads descriptions from the page model rather than the live layout
                        // elements, so elements that are not loaded are still listed.
                        List<LayoutElementDescription> layoutElements = container.getPageModel().getLayoutElements();
                        final List<LEWebViewDescription> webViews = new ArrayList<>();

                        for (LayoutElementDescription desc : layoutElements) {
                            if (desc instanceof LEWebViewDescription) {
                                webViews.add((LEWebViewDescription) desc);
                            }
                        }

                        // The spinner's adapter is set in an instance initializer of an anonymous
                        // Spinner subclass, and it reads the webViews list captured above.
                        final Spinner selector = new Spinner(context) {
                            {
                                setAdapter(new BaseAdapter() {
                                    @Override
                                    public int getCount() {
                                        return webViews.size();
                                    }

                                    @Override
                                    public Object getItem(int position) {
                                        return webViews.get(position);
                                    }

                                    @Override
                                    public long getItemId(int position) {
                                        // Item ids come from hashCode, so two descriptions with
                                        // equal hashes share an id.
                                        return getItem(position).hashCode();
                                    }

                                    @Override
                                    public View getView(int position, View prev, ViewGroup parent) {
                                        // Reuses the row view the spinner hands back, which is
                                        // always a TextView created here, and only creates a new
                                        // one when there is none to reuse.
                                        TextView result = (TextView) prev;
                                        if (result == null) {
                                            result = new TextView(context);
                                        }
                                        result.setText(getItem(position).toString());
                                        return result;
                                    }
                                });
                            }
                        };

                        final AlertDialog.Builder alert = new AlertDialog.Builder(context);

                        alert.setTitle("Select webview");
                        alert.setView(selector);

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // getSelectedItem returns null when the list is empty, for example
                                // when the page has no web views; OK then does nothing.
                                LEWebViewDescription desc = (LEWebViewDescription) selector.getSelectedItem();
                                if (desc == null) {
                                    return;
                                }
                                Intent intent = new Intent(context, PureWebViewActivity.class);
                                String path = desc.getFileSource().getAbsoluteFilePath();
                                intent.putExtra("extra_url", (desc.getFileSource().getType() == Constants.FileSourceType.File || desc.getFileSource().getType() == Constants.FileSourceType.Folder ? "file://" + path : path));
                                context.startActivity(intent);
                            }
                        });

                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling closes the dialog without starting any activity.
                                dialog.cancel();
                            }
                        });

                        alert.show();
                    }
                });
            }
        });

        // Three entries that each collect reader locations of one kind and open them in
        // ReaderLocationsListActivity.
        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
                final DebugItem locationsItem = addDebugItem(null, "Locations", null);

                {
                    addDebugItem(locationsItem, "Anchors", new DebugAction() {
                        @Override
                        public void run(@NonNull DebugItem slot) {
                            // One AnchorLocation per key of the document's anchor map, in that
                            // map's key iteration order.
                            List<ReaderLocation> locations = new ArrayList<>();

                            for (String key : doc.getAnchors().keySet()) {
                                locations.add(new AnchorLocation(key));
                            }

                            // The list, document and reader view are handed over through static
                            // fields that are set before the activity is started. Each of the
                            // three entries overwrites all three fields.
                            ReaderLocationsListActivity.sLocations = locations;
                            ReaderLocationsListActivity.sDocument = doc;
                            ReaderLocationsListActivity.sReaderView = readerView;
                            context.startActivity(new Intent(context, ReaderLocationsListActivity.class));
                        }
                    });

                    addDebugItem(locationsItem, "Scenes", new DebugAction() {
                        @Override
                        public void run(@NonNull DebugItem slot) {
                            List<ReaderLocation> locations = new ArrayList<>();

                            for (String key : doc.getScenes().keySet()) {
                                locations.add(new SceneLocation(key));
                            }

                            ReaderLocationsListActivity.sLocations = locations;
                            ReaderLocationsListActivity.sDocument = doc;
                            ReaderLocationsListActivity.sReaderView = readerView;
                            context.startActivity(new Intent(context, ReaderLocationsListActivity.class));
                        }
                    });

                    addDebugItem(locationsItem, "Elements", new DebugAction() {
                        @Override
                        public void run(@NonNull DebugItem slot) {
                            List<ReaderLocation> locations = new ArrayList<>();

                            // Walks every article and every page index from 0 to getNbrTotalPages
                            // minus 1. A page is fetched through getPage with the captured context
                            // even when it is not on screen.
                            for (final Article article : doc.getArticles()) {
                                final int nbPages = article.getNbrTotalPages();

                                for (int i = 0; i < nbPages; i++) {
                                    // Each layout element on the page contributes one
                                    // ElementLocation built from its ID.
                                    Page page = article.getPage(context, i);

                                    for (LayoutElementDescription desc : page.getLayoutElements()) {
                                        locations.add(new ElementLocation(desc.getID()));
                                    }
                                }
                            }

                            ReaderLocationsListActivity.sLocations = locations;
                            ReaderLocationsListActivity.sDocument = doc;
                            ReaderLocationsListActivity.sReaderView = readerView;
                            context.startActivity(new Intent(context, ReaderLocationsListActivity.class));
                        }
                    });
                }
            }
        });

        // Opens ModelEditor on a glasspane bar description or on a layout element. Each entry sets
        // ModelEditor.sRef to the object to edit and sRefresher to the callback stored for that
        // edit, then starts the editor.
        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument document, @NonNull final ReaderView readerView) {
                final DebugItem modelEditors = addDebugItem(null, "GUI model editors (glasspane only)", null);

                {
                    addDebugItem(modelEditors, "Menu bar", new DebugAction() {
                        @Override
                        public void run(@NonNull DebugItem slot) {
                            // Casts the captured context to ReaderActivity, so these entries
                            // require the panel to have been set up with a ReaderActivity context;
                            // any other context throws ClassCastException here.
                            ModelEditor.sRef = ((ReaderActivity) context).getGlasspane()._menuBarDescription;
                            // For bar descriptions the stored callback only invalidates the
                            // glasspane so the bar is redrawn from the edited description.
                            ModelEditor.sRefresher = new Runnable() {
                                @Override
                                public void run() {
                                    ((ReaderActivity) context).invalidateGlasspane();
                                }
                            };
                            context.startActivity(new Intent(context, ModelEditor.class));
                        }
                    });

                    addDebugItem(modelEditors, "Browse bar", new DebugAction() {
                        @Override
                        public void run(@NonNull DebugItem slot) {
                            ModelEditor.sRef = ((ReaderActivity) context).getGlasspane()._browseBarDescription;
                            ModelEditor.sRefresher = new Runnable() {
                                @Override
                                public void run() {
                                    ((ReaderActivity) context).invalidateGlasspane();
                                }
                            };
                            context.startActivity(new Intent(context, ModelEditor.class));
                        }
                    });

                    // Same spinner-and-dialog pattern as WebViews, but it lists every layout
                    // element description of the current page model.
                    addDebugItem(modelEditors, "LE in current layout container", new DebugAction() {
                        @Override
                        public void run(@NonNull DebugItem slot) {
                            final LayoutContainer currentLayoutContainer = readerView.getCurrentLayoutContainer();
                            if (currentLayoutContainer == null) {
                                return;
                            }
                            // Captured when the entry is tapped; the refresher below rebuilds this
                            // container, not whichever container is current when it later runs.
                            final List<LayoutElementDescription> layoutElements = currentLayoutContainer.getPageModel().getLayoutElements();

                            final Spinner selector = new Spinner(context) {
                                {
                                    setAdapter(new BaseAdapter() {
                                        @Override
                                        public int getCount() {
                                            return layoutElements.size();
                                        }

                                        @Override
                                        public Object getItem(int position) {
                                            return layoutElements.get(position);
                                        }

                                        @Override
                                        public long getItemId(int position) {
                                            return getItem(position).hashCode();
                                        }

                                        @Override
                                        public View getView(int position, View prev, ViewGroup parent) {
                                            TextView result = (TextView) prev;
                                            if (result == null) {
                                                result = new TextView(context);
                                            }
                                            result.setText(getItem(position).toString());
                                            return result;
                                        }
                                    });
                                }
                            };

                            final AlertDialog.Builder alert = new AlertDialog.Builder(context);

                            alert.setTitle("Select layout element");
                            alert.setView(selector);

                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Stores whichever description is selected when OK is pressed.
                                    ModelEditor.sRef = selector.getSelectedItem();
                                    // Rebuilds the captured container with the same unload,
                                    // destroy, updateModel, preload, load and start sequence as
                                    // LayoutContainer's hard refresh, so edits to the description
                                    // take effect.
                                    ModelEditor.sRefresher = new Runnable() {
                                        @Override
                                        public void run() {
                                            LayoutContainer container = currentLayoutContainer;

                                            if (container != null) {
                                                Page model = container.getPageModel();

                                                container.unload(SnapDirectionType.NONE);
                                                container.destroy();

                                                container.updateModel(model);

                                                container.preload(SnapDirectionType.NONE);
                                                container.load();
                                                container.start();
                                            }
                                        }
                                    };
                                    context.startActivity(new Intent(context, ModelEditor.class));
                                }
                            });

                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });

                            alert.show();
                        }
                    });
                }
            }
        });

        // Created outside the factory so the group keeps its top-level position among the static
        // entries, even though its children need the ReaderView and are added by the factory
        // below.
        final DebugItem modeItem = addDebugItem(null, "Debug modes", null);

        registerFactory(new DebugMenuFactory() {
            @Override
            public void buildDebugItem(@NonNull final Context context, @Nullable String buyUrl, @NonNull final AVEDocument document, @NonNull final ReaderView readerView) {

                {
                    // The label embeds the flag's value when the panel is built. The action
                    // rebuilds it from the log prefix after each toggle.
                    addDebugItem(modeItem, "Guided reading : " + ReaderEngineConstants.DEBUG_GUIDED_READING, new DebugAction() {
                        private final String log = "Guided reading : ";

                        @Override
                        public void run(DebugItem slot) {
                            // The flags are static in ReaderEngineConstants, so flipping one
                            // affects the engine globally, not just this panel.
                            ReaderEngineConstants.DEBUG_GUIDED_READING = !ReaderEngineConstants.DEBUG_GUIDED_READING;
                            slot._text = log + ReaderEngineConstants.DEBUG_GUIDED_READING;
                            ((TextView) slot._view).setText(log + ReaderEngineConstants.DEBUG_GUIDED_READING);
                            // Invalidating the current container makes it redraw under the new
                            // flag value; nothing is redrawn when there is no current container.
                            FrameLayout container = readerView.getCurrentLayoutContainer();
                            if (container != null) {
                                container.invalidate();
                            }
                        }
                    });
                }

                {
                    addDebugItem(modeItem, "Mask : " + ReaderEngineConstants.DEBUG_MASK, new DebugAction() {
                        private final String log = "Mask : ";

                        @Override
                        public void run(DebugItem slot) {
                            ReaderEngineConstants.DEBUG_MASK = !ReaderEngineConstants.DEBUG_MASK;
                            slot._text = log + ReaderEngineConstants.DEBUG_MASK;
                            ((TextView) slot._view).setText(log + ReaderEngineConstants.DEBUG_MASK);
                            FrameLayout container = readerView.getCurrentLayoutContainer();
                            if (container != null) {
                                container.invalidate();
                            }
                        }
                    });
                }

                {
                    addDebugItem(modeItem, "Enrichments info : " + ReaderEngineConstants.DEBUG_ENRICHMENTS_INFO, new DebugAction() {
                        private final String log = "Enrichment's info : ";

                        @Override
                        public void run(DebugItem slot) {
                            ReaderEngineConstants.DEBUG_ENRICHMENTS_INFO = !ReaderEngineConstants.DEBUG_ENRICHMENTS_INFO;
                            slot._text = log + ReaderEngineConstants.DEBUG_ENRICHMENTS_INFO;
                            ((TextView) slot._view).setText(log + ReaderEngineConstants.DEBUG_ENRICHMENTS_INFO);
                            // Unlike the two modes above, this one rebuilds containers through
                            // hardRefreshContainers instead of only invalidating the current one.
                            readerView.hardRefreshContainers();
                        }
                    });
                }

                {
                    // Only flips the flag and updates the label; no view is refreshed.
                    addDebugItem(modeItem, "Log actions : " + ReaderEngineConstants.DEBUG_ACTIONS, new DebugAction() {
                        private final String log = "Log actions : ";

                        @Override
                        public void run(DebugItem slot) {
                            ReaderEngineConstants.DEBUG_ACTIONS = !ReaderEngineConstants.DEBUG_ACTIONS;
                            slot._text = log + ReaderEngineConstants.DEBUG_ACTIONS;
                            ((TextView) slot._view).setText(log + ReaderEngineConstants.DEBUG_ACTIONS);
                        }
                    });
                }
            }
        });
    }

    /**
     * Appends the factory without checking for duplicates. Factories run only when initAdapter
     * next runs, and initAdapter clears this list first.
     */
    public static void registerFactory(DebugMenuFactory factory) {
        sFactories.add(factory);
    }

    /**
     * Tree adapter over DebugItem lists. Each level is its own DebugTreeAdapter, and every level
     * shares the same text color.
     */
    public static class DebugTreeAdapter extends BaseTreeAdapter<DebugItem> {
        /**
         * Applied only when a new row view is created.
         */
        int _textColor;

        public DebugTreeAdapter(Context context, List<DebugItem> items, int baseInset, int textColor) {
            super(context, items, baseInset);
            _textColor = textColor;
        }

        @Override
        public BaseTreeAdapter<DebugItem> abstractGetChildAdapter(int position, int baseInset) {
            // The child adapter wraps the item's own _children list, so nesting in the tree
            // mirrors the DebugItem structure. An item with no children gets an adapter over an
            // empty list.
            return new DebugTreeAdapter(_context, _boundItems.get(position)._children, baseInset, _textColor);
        }

        @Override
        public View abstractGetView(int baseInset, int position, View prev, ViewGroup parent) {
            // Looks up the item to show at this position in this level's list.
            final DebugItem slot = _boundItems.get(position);
            View result = prev;

            // New rows are TextViews with a fixed 25 size and the theme color. A reused prev keeps
            // whatever styling it already had.
            if (result == null) {
                TextView item = new TextView(_context);
                item.setTextSize(25.0f);
                item.setTextColor(_textColor);
                result = item;
            }

            // Records the view on the item so its action can update the label in place. Because
            // prev views are reused, _view refers to whichever view last showed this item.
            slot._view = result;
            ((TextView) result).setText(slot._text);
            return result;
        }
    }

    /**
     * Sliding panel that holds the tree list. The adapter is static, so initAdapter must run
     * before the constructor, which reads sAdapter.
     */
    public static class DebugView extends SlidingView {
        /**
         * Shared by every DebugView. Each initAdapter call replaces it, and DebugViews already
         * built keep the adapter they were given.
         */
        protected static ITreeAdapter sAdapter;
        protected AnimatedTreeListView _listView;

        /**
         * Setup order is clear both lists, run initDefaultItems, run each factory, then wrap
         * sItems. Clearing first is needed because initDefaultItems re-registers every factory, so
         * without it repeated calls would build each factory entry again.
         */
        public static void initAdapter(Context context, String buyUrl, final AVEDocument document, final ReaderView readerView, int textColor) {
            sItems.clear();
            sFactories.clear();
            initDefaultItems();

            // Factories run in registration order, so their top-level entries follow the static
            // ones in that order.
            for (DebugMenuFactory factory : sFactories) {
                factory.buildDebugItem(context, buyUrl, document, readerView);
            }

            // The root adapter starts at inset 0 over the top-level list.
            sAdapter = new DebugTreeAdapter(context, sItems, 0, textColor);
        }

        /**
         * Builds the tree list as the panel content and attaches the click listener and the
         * current static adapter in the list's instance initializer.
         */
        public DebugView(Context context) {
            super(context);

            setContentView(_listView = new AnimatedTreeListView(getContext()) {
                {
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The item comes from the list's own adapter at the clicked position
                            // and is cast to DebugItem.
                            final DebugItem slot = (DebugItem) DebugView.this._listView.getAdapter().getItem(position);
                            // Group headers have no action, and a null item is treated the same
                            // way, so tapping either does nothing in this listener.
                            final DebugAction action = slot != null ? slot._action : null;
                            if (action != null) {
                                action.run(slot);
                            }
                        }
                    });

                    // Reads the static adapter at construction time, so it must already have been
                    // built by initAdapter.
                    setTreeAdapter(DebugView.sAdapter);
                }
            });
        }
    }

    /**
     * Reports the bar as open when the view is shown. View.isShown also checks that every ancestor
     * is visible and that the view is attached.
     */
    @Override
    public boolean getBarState() {
        return _view.isShown();
    }

    /**
     * Returns the view built by initView; it is still null before that call.
     */
    @Override
    @NonNull
    public View getView() {
        return _view;
    }

    @Override
    @NonNull
    public View initView(@NonNull Context context, @Nullable String buyUrl, @NonNull AVEDocument document, List<Reader> readers, @NonNull ReaderView readerView) {
        // The tree and the view are built once per bar. Later calls return the existing view and
        // ignore the new arguments.
        if (_view == null) {
            // Builds the static tree before the DebugView constructor reads it. The text color
            // comes from the glasspane's reader theme.
            DebugView.initAdapter(context, buyUrl, document, readerView, getGlasspane().getReaderTheme().getTextPrimaryColor());
            _view = new DebugView(context);
            // Fills the glasspane in its CONTENT position.
            _view.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.Position.CONTENT));
            // The sliding content is kept at least as wide as the glasspane's minimum sliding
            // panel size.
            _view.setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
        }

        return _view;
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
        // The background is set from the theme first, then the theme applies its own styling to
        // the same content view.
        _view.getContentView().setBackgroundColor(theme.getUIBackgroundColor());
        theme.apply(_view.getContentView());
    }

    @Override
    public void onFadeOut(boolean canAnimate) {
        // Closes the panel. The canAnimate argument is not passed on.
        _view.setState(false);
    }

    @Override
    public void setFeatureState(boolean visible, boolean canAnimate, Object extra) {
        // The base class handles its own part of the state first, then the panel slides open or
        // closed to match.
        super.setFeatureState(visible, canAnimate, extra);
        _view.setState(visible, canAnimate);
    }
}
