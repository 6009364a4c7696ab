/*
 * Search screen that shows results in fragments over a fading background. executeQuery resets the
 * fragment back stack to a single SearchIssueFragment, and onIssueClicked pushes a
 * SearchPageFragment on top of it. A back press or overlay tap either pops one level or closes the
 * activity. Closing while results are open first collapses the fragment container through an
 * animated clip rectangle, then fades the background. A custom network receiver forwards update
 * broadcasts to fragments implementing UpdateCallback and hides request-limit errors.
 */
package com.ralvavan.dp.kiosksearch.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.RectEvaluator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.android.volley.VolleyError;
import com.ralvavan.dp.connection.request.manager.RequestManager;
import com.ralvavan.dp.kiosksearch.activity.fragment.SearchIssueFragment;
import com.ralvavan.dp.kiosksearch.activity.fragment.SearchPageFragment;
import com.ralvavan.dp.kiosksearch.view.adapter.delegate.items.SearchIssueItem;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.broadcast.SKNetworkBroadcastReceiver;
import com.ralvavan.storekit.fragment.UpdateCallback;
import com.ralvavan.utils.view.StoreModelUtils;

import java.util.List;

public class SearchKioskActivity extends SearchRecentActivity implements SearchIssueFragment.OnIssueClickedListener {

    public static final int HTTP_CODE_LIMIT_REACHED = 400;

    protected View _rootView;
    protected View _background;
    protected View _fragmentContainer;


    /**
     * Returns false when the error or its network response is null, so those errors still go to
     * the default handling in onVolleyError.
     */
    private static boolean isLimitError(VolleyError error) {
        return error != null && error.networkResponse != null && error.networkResponse.statusCode == HTTP_CODE_LIMIT_REACHED;
    }

    private void setBackground(boolean visible) {
        // Showing is skipped only when the background is already fully opaque; hiding always
        // animates. Fade-in accelerates and fade-out decelerates, over the platform's medium
        // animation time.
        if (!visible || _background.getAlpha() != 1) {
            ViewPropertyAnimator animator = _background.animate()
                    .alpha(visible ? 1 : 0)
                    .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            animator.setInterpolator(visible ? new AccelerateInterpolator() : new DecelerateInterpolator());
            animator.start();
        }
    }

    /**
     * Used in onCreate when fragments were restored, so the background appears at once without a
     * fade.
     */
    private void setBackgroundImmediate(boolean visible) {
        _background.setAlpha(visible ? 1 : 0);
    }

    /**
     * The clipBounds property behind this animator needs API 18. With a visible rect from top 0 to
     * bottom 800, sliding in grows the clip's bottom from 0 to 800, and sliding out shrinks it
     * from 800 to 0, so the container collapses upward.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private ObjectAnimator slideFragment(boolean in) {
        Rect viewRectOld = new Rect();
        _fragmentContainer.getLocalVisibleRect(viewRectOld);

        Rect viewRectNew = new Rect(viewRectOld);
        Rect viewRectAppearing = new Rect(viewRectOld);
        if (in) {
            viewRectNew.bottom = viewRectNew.top + 0;
        } else {
            viewRectNew.bottom += 0;
            viewRectAppearing.bottom = viewRectNew.top;
        }
        return ObjectAnimator.ofObject(_fragmentContainer, "clipBounds", new RectEvaluator(), viewRectNew, viewRectAppearing);
    }

    @Override
    public void animateCloseActivity() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.animateCloseActivity();
        } else {
            // With fragments shown, the container collapses over 200 ms before the background
            // fades and the activity closes.
            ObjectAnimator animator = slideFragment(false);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    _fragmentContainer.setVisibility(View.GONE);
                    setBackground(false);

                    // The qualified super call reaches the parent's method from inside the
                    // anonymous listener, instead of calling this override again.
                    SearchKioskActivity.super.animateCloseActivity();
                }
            });
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.start();
        }
    }

    @Override
    protected SKNetworkBroadcastReceiver createBroadcastReceiver() {
        return new SKNetworkBroadcastReceiver(this) {
            @Override
            public View getContainer() {
                return _rootView;
            }

            @Override
            public void onUpdate(Context context, Intent intent) {
                // Every fragment implementing UpdateCallback is refreshed; the null check covers a
                // manager that returns no fragment list.
                List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                if (fragmentList != null) {
                    for (Fragment fragment : fragmentList) {
                        if (fragment instanceof UpdateCallback) {
                            ((UpdateCallback) fragment).update();
                        }
                    }
                }
            }

            @Override
            public void onVolleyError(Context context, Intent volleyIntent) {
                VolleyError error = (VolleyError) volleyIntent.getSerializableExtra(RequestManager.INTENT_VOLLEY_ERROR);
                // Limit errors are not shown in the snackbar
                if (!isLimitError(error)) {
                    super.onVolleyError(context, volleyIntent);
                }
            }
        };
    }

    @Override
    void executeQuery(String query) {
        setBackground(true);
        animateCloseRecentList();

        // Popping everything inclusively before adding leaves exactly one back stack entry per
        // query, which onBackPressed relies on to close the activity from the results list.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.search_fragment_root_view, SearchIssueFragment.newInstance(query), "issuefragment")
                .commit();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        _broadcastReceiver.dismissSnackBars();
        // With one entry or fewer, back closes the whole activity; with more, it returns from a
        // page fragment to the issue list.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            animateCloseActivity();
        } else {
            animateCloseRecentList();
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StoreModelUtils.isSmartphone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        _rootView = findViewById(R.id.rootview);
        _background = findViewById(R.id.search_touchzone);
        _fragmentContainer = findViewById(R.id.search_fragment_root_view);
        // A non-empty back stack here means fragments were restored after recreation, so the
        // background is shown without animation.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            setBackgroundImmediate(true);
        }
    }

    @Override
    public void onIssueClicked(SearchIssueItem issue) {
        _broadcastReceiver.dismissSnackBars();
        // Pushed above the results list so that back pops to it; the issue's query and ids go to
        // the page fragment.
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.search_fragment_root_view, SearchPageFragment.newInstance(issue.getQuery(), issue.getId(), issue.getZaveId(), issue.getReaderId()))
                .commit();
    }

    @Override
    protected void onSearchOverlayClicked() {
        // With no results fragment, a tap on the overlay closes the activity; otherwise the parent
        // handles it.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            animateCloseActivity();
        } else {
            super.onSearchOverlayClicked();
        }
    }

    @Override
    void setContentView() {
        setContentView(R.layout.activity_search);
    }
}
