package com.ralvavan.mvc;

import android.widget.BaseAdapter;

/**
 * Presenter joining a model to its view.
 */
public interface IPresenter<Model, View> {

    Model getModel();

    void setModel(Model model);

    View getView();

    void setView(View view);

    void setAdapter(BaseAdapter adapter);
}
