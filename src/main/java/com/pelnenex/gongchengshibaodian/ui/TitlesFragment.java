/*
 * Shows the titles of one category as a grid of buttons sized so that three fit across, and opens
 * a title's issue when its button is tapped. The category id comes from the fragment arguments.
 * onActivityCreated loads the titles from the local database through the controller on _app, and
 * onViewStateRestored, which runs afterwards, builds one button per title. A tap shows progress,
 * asks the controller for the title's issue, and on success replaces the fragment container with
 * an issue fragment added to the back stack.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp;
import com.pelnenex.gongchengshibaodian.utils.Helper;

import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_titles)
public class TitlesFragment extends Fragment {

    /**
     * A creator must supply arguments holding this key; onActivityCreated reads them directly.
     */
    public static final String ARG_CATEGORY_ID = "category_id";

    @App
    EBApp _app;

    @ViewById(R.id.grid_layout)
    GridLayout _layout;

    @Bean
    Helper _helper;

    private List<Title> _titles;

    private void onTitleClicked(Title title) {
        _helper.showProgress(getContext());
        _app.getKioskKitController().requestIssueAndSourceForTitle(title.getId(), new KioskKitIssueAndSourceListener() {
            @Override
            public void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError connectionError) {
                // Progress is hidden first, whatever the outcome. With no issue, the connection
                // error's message is shown on the grid; otherwise the issue id is passed as the
                // "issue_id" argument.
                _helper.hideProgress();
                if (issue == null) {
                    _helper.showErrorMessage(_layout, connectionError.getMessage());
                    return;
                }
                // The title's issue opens over the list, as an issue row opens its page.
                IssueFragment_.IssueFragmentBuilder builder = new IssueFragment_.IssueFragmentBuilder();
                builder.arg("issue_id", issue.getId());
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, builder.build())
                        .addToBackStack("issue")
                        .commit();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String categoryId = getArguments().getString(ARG_CATEGORY_ID);
        _titles = _app.getKioskKitController().getTitlesForCategoryFromDatabase(categoryId, -1, -1);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int sidebarWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int colSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        // Example at 1080 px wide and density 3: sidebar 60 px and spacing 30 px, so each column
        // is (1080 - 60) / 3 - 30 = 310 px. With the 15 px left and right margins added, each cell
        // takes 340 px, and three cells fill the 1020 px.
        int colWidth = (displayMetrics.widthPixels - sidebarWidth) / 3 - colSpacing;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Title title : _titles) {
            Button button = (Button) inflater.inflate(R.layout.item_title_button, null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTitleClicked((Title) view.getTag());
                }
            });
            // The button is added before its params are read. Inflating with a null parent leaves
            // it without GridLayout params, addView supplies them, and the cast on the next line
            // relies on that.
            _layout.addView(button);
            GridLayout.LayoutParams btnLayoutParams = (GridLayout.LayoutParams) button.getLayoutParams();
            btnLayoutParams.width = colWidth;
            btnLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
            btnLayoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
            btnLayoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
            btnLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
            btnLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
            // An undefined position lets the grid place buttons in order. Column weight 1 spreads
            // spare width across the columns, while rows get no weight.
            btnLayoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.START, 1.0f);
            btnLayoutParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.START, 0.0f);
            button.setLayoutParams(btnLayoutParams);
            // The tag carries the Title that the click listener reads back, so each button opens
            // its own title.
            button.setTag(title);
            button.setText(title.getName());
        }
    }
}
