/*
 * Keeps its own copy of the reflow articles and binds each one to an inflated article cell in a
 * RecyclerView; loadDatas replaces the whole list and redraws it.
 */
package adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.reader.glasspane.reflow.ReflowArticleCellView;
import com.pelnenex.gongchengshibaodian.reader.glasspane.reflow.ReflowArticleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the reflow reader's articles, one cell each.
 */
public class ReflowArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * loadDatas copies into this list, so later changes to the caller's list don't show until it
     * is loaded again.
     */
    private final List<ReflowArticleItem> items = new ArrayList<>();

    public ReflowArticleAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the listed articles.
     */
    public void loadDatas(List<ReflowArticleItem> datas) {
        items.clear();
        items.addAll(datas);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The anonymous holder only carries the view; the layout's root must be a
        // ReflowArticleCellView, because onBindViewHolder casts itemView to it.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.app_reflow_article_cell, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ReflowArticleCellView) holder.itemView).bind(items.get(position));
    }
}
