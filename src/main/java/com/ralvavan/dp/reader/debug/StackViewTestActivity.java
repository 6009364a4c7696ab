/*
 * Debug activity that, when created, builds ten StackBarArticleModel entries titled "Article0"
 * through "Article9" in a local list.
 */
package com.ralvavan.dp.reader.debug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.ralvavan.dp.reader.gui.browsebar.stackbar.StackBarArticleModel;

import java.util.ArrayList;
import java.util.List;

/**
 * This annotation keeps lint quiet about the activity not being declared in the manifest.
 */
@SuppressLint("Registered")
public class StackViewTestActivity extends Activity {

    protected void buildUI() {
        List<StackBarArticleModel> articleModels = new ArrayList<>();

        for(int i = 0 ; i <10 ; i++){
            StackBarArticleModel aModel = new StackBarArticleModel();
            aModel.setArticleTitle("Article"+i);
            articleModels.add(aModel);
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUI();
    }

}
