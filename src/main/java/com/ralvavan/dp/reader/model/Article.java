package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;

public class Article implements Parcelable {
    private String _id;
    private String _resource;
    private String _title;
    private boolean _summary;
    private List<Layout> _layouts;

    public Article() {
        _layouts = new ArrayList<Layout>();
    }

    private Article(Parcel in) {
        _id = in.readString();
        _title = in.readString();
        _resource = in.readString();
        _summary = in.readInt() != 0;

        _layouts = new ArrayList<Layout>();
        in.readList(_layouts, Layout.class.getClassLoader());
    }

    /**
     * Get the {@link LayoutDescription} specified by its orientation.
     * 
     * @param orientation A {@link LayoutDescription} orientation.
     * @return The associated {@link LayoutDescription}.
     */
    private LayoutDescription findLayoutByOrientation(int orientation) {
        LayoutDescription bestLayout = null;

        for (Layout layout : _layouts) {
            if (layout.getLayoutDescription().getOrientation() == orientation) {
                bestLayout = layout.getLayoutDescription();
            }
        }

        return bestLayout;
    }

    /**
     * Get the page specified by its index and its associated {@link LayoutDescription}.
     * 
     * @param layoutDescription The layout description associated to the page.
     * @param pageIndex The page index.
     * @return The page specified by its index, or {@code null} if has not been found.
     */
    private Page getPage(LayoutDescription layoutDescription, int pageIndex) {
        Page page = null;

        if (pageIndex >= 0 && layoutDescription != null) {
            Layout layout = this.getLayout(layoutDescription);
            if (layout != null && pageIndex < layout.getPages().size()) {
                page = layout.getPages().get(pageIndex);
            }
        }

        return page;
    }

    /**
     * Get the page specified by its id in the specified layout description.
     * 
     * @param layoutDescription The layout description associated to the page.
     * @param pageId The page unique id.
     * @return The page specified by its id, or {@code null} if has not been found.
     */
    private Page getPage(LayoutDescription layoutDescription, final String pageId) {
        Page page = null;

        if (!TextUtils.isEmpty(pageId) && layoutDescription != null) {
            Layout layout = this.getLayout(layoutDescription);
            if (layout != null) {
                page = CollectionsUtils.find(layout.getPages(), new CollectionsUtils.Predicate<Page>() {
                    @Override
                    public boolean apply(Page o) {
                        boolean result = false;

                        if (o instanceof Spread) {
                            for (Page spreadPage : ((Spread) o).getPages()) {
                                if (!TextUtils.isEmpty(spreadPage.getId()) && !TextUtils.isEmpty(pageId)
                                        && (result = spreadPage.getId().equals(pageId))) {
                                    break;
                                }
                            }
                        } else {
                            if (!TextUtils.isEmpty(o.getId()) && !TextUtils.isEmpty(pageId)) {
                                result = o.getId().equals(pageId);
                            }
                        }

                        return result;
                    }
                });
            }
        }
        return page;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the best layout's description for the passed context. The best description is relative to the
     * {@link Configuration#orientation} associated to context<br>
     * If no description correspond to the orientation, return a description with an undefined orientation,
     * else the first associated description.
     * 
     * @param context An android context to get {@link Configuration#orientation} values.
     * @return The best description associated to the specified context.
     */
    public LayoutDescription getBestLayout(Context context) {
        LayoutDescription bestLayout = null;

        // Get the preferred orientation by the context
        int orientation = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? LayoutDescription.LAYOUT_ORIENTATION_VERTICAL
                : LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL;

        // Find the matching layout description
        bestLayout = findLayoutByOrientation(orientation);

        if (bestLayout == null) {
            bestLayout = findLayoutByOrientation(LayoutDescription.LAYOUT_ORIENTATION_UNDEFINED);
        }

        // If no layout description is found, default set the first layout description
        if (bestLayout == null) {
            bestLayout = _layouts.get(0).getLayoutDescription();
        }

        return bestLayout;
    }

    /**
     * Get the current page displayed in the best found layout
     * 
     * @param context An android context to find the best layout.
     * @return If the best layout has been found, return the current displayed page in this layout, else
     *         {@code null}.
     */
    public Page getCurrentPage(Context context) {
        Page currentPage = null;

        LayoutDescription layoutDescription = getBestLayout(context);
        if (layoutDescription != null) {
            Layout layout = getLayout(layoutDescription);
            if (layout != null) {
                currentPage = layout.getCurrentPage();
            }
        }

        return currentPage;
    }

    /**
     * Get the first page of the article, according to the best layout relative to the passed context.
     * 
     * @param context An android context to find the best layout.
     * @return The first page of the article, according to the best layout relative to the passed context.
     */
    public Page getFirstPage(Context context) {
        return this.getPage(getBestLayout(context), 0);
    }

    public String getID() {
        return _id;
    }

    /**
     * Get the last page of the article, according to the best layout relative to the passed context.
     * 
     * @param context An android context to find the best layout.
     * @return The last page of the article, according to the best layout relative to the passed context.
     */
    public Page getLastPage(Context context) {
        Page lastPage = null;
        LayoutDescription layoutDescription = this.getBestLayout(context);
        if (layoutDescription != null) {
            Layout layout = getLayout(layoutDescription);
            lastPage = this.getPage(layoutDescription, layout.getPages().size() - 1);

        }
        return lastPage;
    }

    /**
     * Get the layout specified by the layout description.
     * 
     * @param layoutDescription A layout description associated to a layout.
     * @return The associated layout, or the first layout if has not been found.
     */
    public Layout getLayout(LayoutDescription layoutDescription) {
        Layout retour = null;

        for (Layout layout : _layouts) {
            if (layout.getId().equals(layoutDescription.getId())) {
                retour = layout;
            }
        }

        if (retour == null) {
            Log.e("Article", "No layout fouded with id : " + layoutDescription.getId());
            retour = _layouts.get(0);
        }

        return retour;
    }

    /**
     * Gets the layout for the specified layout description.
     * 
     * @param mLayoutDescription the layout description.
     * @return the layout.
     * @deprecated se servir de {@link #getLayout(LayoutDescription)}
     */
    @Deprecated
    public Layout getLayoutByDescription(LayoutDescription mLayoutDescription) {
        return getLayout(mLayoutDescription);
    }

    public List<Layout> getLayouts() {
        return _layouts;
    }

    public int getNbrTotalPages() {
        int nbrTotalPages = 0;

        // On prend la premiere layout possible
        for (Page page : _layouts.get(0).getPages()) {
            if (page instanceof Spread) {
                // On est sur une vue double page
                int nbrPagesInSpread = ((Spread) page).getPages().size();
                if (nbrPagesInSpread == 0) {
                    nbrPagesInSpread = 1;
                }
                nbrTotalPages = nbrTotalPages + nbrPagesInSpread;
            } else {
                nbrTotalPages = nbrTotalPages + 1;
            }
        }
        return nbrTotalPages;
    }

    public int getNbrTotalScreen() {
        // On prend la premiere layout possible
        Layout firstLayout = _layouts.get(0);

        return firstLayout.getPages().size();
    }

    /**
     * Get the page specified by its index, according to the best layout relative to the passed context.
     * 
     * @param context An android context to find the best layout.
     * @return The page specified by its index, according to the best layout relative to the passed
     *         context.
     */
    public Page getPage(Context context, int pageIndex) {
        return getPage(getBestLayout(context), pageIndex);
    }

    /**
     * Get the page specified by its id, according to the best layout relative to the passed context.
     * 
     * @param context An android context to find the best layout.
     * @return The page specified by its id, according to the best layout relative to the passed context.
     */
    public Page getPage(Context context, String pageId) {
        return getPage(getBestLayout(context), pageId);
    }

    public List<String> getPagesNames() {
        List<String> list = new ArrayList<String>();
        Page firstPage = _layouts.get(0).getPages().get(0);
        if (firstPage instanceof Spread) {
            // On est sur une vue double page
            List<Page> pages = ((Spread) firstPage).getPages();
            for (Page page : pages) {
                list.add(page.getName());
            }
        } else {
            list.add(firstPage.getName());
        }
        return list;
    }

    public String getResource() {
        return _resource;
    }

    public String getTitle() {
        return _title;
    }

    public boolean isSummary() {
        return _summary;
    }

    /**
     * Set the specified page as the current page, for the best layout, according to the passed context.
     * 
     * @param context An android context to find the best layout.
     */
    public void setCurrentPage(Context context, Page currentPage) {
        LayoutDescription layoutDescription = getBestLayout(context);
        if (layoutDescription != null) {
            Layout layout = getLayout(layoutDescription);
            if (layout != null) {
                layout.setCurrentPage(currentPage);
            }
        }
    }

    public void setId(String id) {
        _id = id;
    }

    public void setLayouts(List<Layout> layouts) {
        _layouts = layouts;
    }

    public void setResource(String resource) {
        _resource = resource;
    }

    public void setSummary(boolean summary) {
        _summary = summary;
    }

    public void setTitle(String title) {
        _title = title;
    }

    @Override
    public String toString() {
        return "\nArticle [id=" + _id + ", title=" + _title + ", summary=" + _summary + ", layouts="
                + _layouts + "]\n";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_title);
        dest.writeString(_resource);
        dest.writeInt(_summary ? 1 : 0);
        dest.writeList(_layouts);
    }

    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
