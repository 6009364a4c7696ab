/*
 * Feeds a list of ReflowArticleDTO objects into a RecyclerView: loadDatas replaces the held list,
 * onCreateViewHolder inflates one ReflowArticleCellView per cell, and onBindViewHolder passes the
 * article at each position to that cell's updateView.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.reflownextgen.dto.ReflowArticleDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * This class will attach articles datas on scrolling. It generates and recycles cells.
 */
public class ReflowArticleCellViewAdapter extends RecyclerView.Adapter<ReflowArticleCellViewAdapter.ReflowArticleCellViewHolder> {

    /**
     * Plain holder; the cell view itself is reached through itemView.
     */
    public static class ReflowArticleCellViewHolder extends RecyclerView.ViewHolder {

        public ReflowArticleCellViewHolder(View itemView) {
            super(itemView);
        }
    }

    private Context _context;
    private List<ReflowArticleDTO> _articles;

    public ReflowArticleCellViewAdapter(Context context) {
        _context = context;
        _articles = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return _articles.size();
    }

    /**
     * Copies the given articles into the adapter's own list, so later changes to the caller's list
     * are not seen until the next call; notifyDataSetChanged then rebinds every visible cell.
     */
    public void loadDatas(List<ReflowArticleDTO> articles) {
        _articles.clear();
        _articles.addAll(articles);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ReflowArticleCellViewHolder holder, int position) {
        ((ReflowArticleCellView) holder.itemView).updateView(_articles.get(position));
    }

    @Override
    public ReflowArticleCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be a ReflowArticleCellView or the cast fails; attachToRoot is
        // false because RecyclerView adds the view itself.
        ReflowArticleCellView v = (ReflowArticleCellView) LayoutInflater.from(_context)
                .inflate(R.layout.afdpreader_reflow_nextgen_article_cellview, parent, false);

        ReflowArticleCellViewHolder vh = new ReflowArticleCellViewHolder(v);
        return vh;
    }
}
