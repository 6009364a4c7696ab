package com.ralvavan.dp.kioskwidgets.utils;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Provide a lot of different use case of Transitions.
 */
@TargetApi(21)
public class TransitionUtils {

    private static final String ACTION_BAR_ID_NAME = "storekit_detail_appBarLayout";

    private static final String ACTION_BAR_TRANSITION_NAME = "ralvavan:action_bar";

    /**
     * Maximum time in ms that an entering activity waits before its postponed transition is
     * started anyway.
     */
    private static final int SAFE_POSTPONE_DELAY = 200;

    /**
     * Static state shared by all activities, so only one postponed transition can be awaited at a
     * time.
     */
    private static String expectedTransitionName;


    /**
     * Return a list of all visible views in the given layout.
     *
     * The layout manager must implement {@link LinearLayoutManager}
     * for the moment to work.
     *
     * @param layoutManager The layout manager that will contain all visible items from the given range.
     * @return List of all visible views to apply Transition on it.
     */
    public static List<View> findVisibleViews(RecyclerView.LayoutManager layoutManager) {

        if (!(layoutManager instanceof LinearLayoutManager)) {
            return new ArrayList<>();
        }

        LinearLayoutManager linearLm = (LinearLayoutManager) layoutManager;

        int firstVisibleItem = linearLm.findFirstVisibleItemPosition();
        int lastVisibleItem = linearLm.findLastVisibleItemPosition();

        List<View> views = new ArrayList<>();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            return views;
        }
        // Both bounds are inclusive, so each visible position from first to last is looked up.
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            views.add(layoutManager.findViewByPosition(i));
        }

        return views;
    }

    /**
     * Return the id of the action bar app layout, looked up by name
     * in the package of the given activity.
     *
     * @param context Activity to get the package name
     * @return The resource id, or 0 if none was found.
     */
    private static int getActionBarId(AppCompatActivity context) {
        // Returns 0 when the app defines no id with this name.
        return context.getResources().getIdentifier(ACTION_BAR_ID_NAME, "id", context.getPackageName());
    }

    /**
     * Build an array of {@link android.util.Pair} from the list of
     * views given, each paired with its transition name.
     *
     * @param views Views that contains a transition name.
     * @return Pair of all view and name to be given to the transition.
     */
    public static Pair<View, String>[] getSharedElementsArray(List<View> views) {

        List<Pair<View, String>> viewNamePair = new ArrayList<>();
        for (View view : views) {
            // Transition names are read at this moment, so they must be set on the views before
            // this call.
            viewNamePair.add(new Pair<>(view, view.getTransitionName()));
        }

        // Build a simple array.
        Pair<View, String>[] result = (Pair<View, String>[]) Array.newInstance(Pair.class, viewNamePair.size());
        // Generic arrays cannot be created directly, so a Pair array is built by reflection.
        // Because it has the list's exact size, toArray fills it in place.
        viewNamePair.toArray(result);

        return result;
    }

    private static boolean isValid(AppCompatActivity activity) {
        return !activity.isDestroyed();
    }

    /**
     * Create an {@link android.app.ActivityOptions} with the action bar
     * background animation added to the shared elements.
     *
     * @param activity The current activity transitioning to a new one.
     * @param view  The view to transition to the new activity.
     * @param transitionName The name of the shared view.
     *
     * @return An activity options that can be directly used to start the next activity,
     * or null if the activity has been destroyed.
     */
    public static ActivityOptions makeTransitionWithDecor(AppCompatActivity activity,
                                                          View view, String transitionName) {

        // A destroyed activity cannot host a scene transition; callers must handle the null
        // result.
        if (!isValid(activity)) {
            Log.e("TransitionUtils", "Bad context! Activity " +
                    activity.getClass().getSimpleName()
                    + " has been destroyed, could not create transition.");
            return null;
        }

        // The name has to be set before getSharedElementsArray reads it for the options below.
        view.setTransitionName(transitionName);

        // Gives the action bar its fixed shared name so the entering activity can match it.
        setDecorTransitionNames(activity);
        View decor = activity.getWindow().getDecorView();
        View statusBar = decor.findViewById(android.R.id.statusBarBackground);
        View navigationBar = decor.findViewById(android.R.id.navigationBarBackground);
        View actionBar = decor.findViewById(getActionBarId(activity));

        // Create pairs of transitioning views for our activity transition.
        List<View> transitionViews = new ArrayList<>();
        // The given view is always shared; the navigation bar is added whenever the decor has one.
        transitionViews.add(view);

        if (navigationBar != null) {
            transitionViews.add(navigationBar);
        }

        if (actionBar != null) {
            // Add it only if the view starts within the status bar and action bar area.
            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            int actionBarHeight = actionBar.getHeight();
            int statusBarHeight = statusBar != null ? statusBar.getHeight() : 0;
            // Example: with a 72 px status bar and a 168 px action bar, a view whose top is at
            // y=200 lies under the bars (200 < 240), so both bars join the transition. A view at
            // y=300 does not bring them in.
            if (viewLocation[1] < actionBarHeight + statusBarHeight) {
                transitionViews.add(actionBar);
                if (statusBar != null) {
                    transitionViews.add(statusBar);
                }
            }
        }

        // Do not draw the shared elements in the overlay.
        activity.getWindow().setSharedElementsUseOverlay(false);

        return ActivityOptions.makeSceneTransitionAnimation(activity, TransitionUtils.getSharedElementsArray
                (transitionViews));
    }

    /**
     * Reset the {@link android.view.Window#setSharedElementsUseOverlay(boolean)} made in
     * {@link #makeTransitionWithDecor(AppCompatActivity, View, String)}.
     *
     * @param activity An activity that needs to reset his transition overlay state.
     */
    public static void resetTransitionOverlay(AppCompatActivity activity) {
        // Restores the platform default, where shared elements are drawn in the window overlay.
        activity.getWindow().setSharedElementsUseOverlay(true);
    }


    /**
     * Postpones the enter transition and starts it after a short delay at the latest,
     * so the activity never waits infinitely for it.
     */
    public static void safePostponeEnterTransition(AppCompatActivity activity) {
        safePostponeEnterTransition(activity, null);
    }

    /**
     * Postpones the enter transition until the view with the given transition name is
     * available, or until a short delay has passed at the latest.
     */
    public static void safePostponeEnterTransition(final AppCompatActivity activity,
                                                   final String viewTransitionName) {
        activity.supportPostponeEnterTransition();

        Handler handler = new Handler();
        // Fallback that starts the transition after 200 ms whether or not the expected view has
        // appeared, then clears the expected name. A null name means any view may trigger the
        // start.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.supportStartPostponedEnterTransition();
                expectedTransitionName = null;
            }
        }, SAFE_POSTPONE_DELAY);

        // We wait for this specific view or the delayed post.
        expectedTransitionName = viewTransitionName;

    }

    /**
     * Sets the transition name of the action bar view of the activity, if it has one.
     *
     * @param activity The activity holding the action bar.
     */
    public static void setDecorTransitionNames(AppCompatActivity activity) {
        View decor = activity.getWindow().getDecorView();
        View actionBar = decor.findViewById(getActionBarId(activity));

        if (actionBar != null) {
            actionBar.setTransitionName(ACTION_BAR_TRANSITION_NAME);
        }
    }

    /**
     * Called whenever a transition name is set to a view.
     *
     * Starts the postponed enter transition once the view is about to be drawn,
     * if it is the expected view or no view is expected.
     *
     * @param newView the new view
     */
    public static void startPostponedTransitionOnViewAvailable(View newView) {
        // Wait for the specific view we need to have.
        if (expectedTransitionName != null && !expectedTransitionName.equals(newView.getTransitionName())) {
            // While a specific name is awaited, views with any other name are ignored; when no
            // name is expected, any view triggers the start.
            return;
        }

        MultiListener multiListener = new MultiListener(newView);
        // Waiting for pre-draw starts the transition once the view has been laid out. The detach
        // listener removes both hooks if the view leaves the window before it is drawn.
        newView.getViewTreeObserver().addOnPreDrawListener(multiListener);
        newView.addOnAttachStateChangeListener(multiListener);
    }

    /**
     * Utility class to kill multiples listener.
     *
     * At each state we remove both listener (instead of waiting for both of them).
     * The onPredraw is called or the onDetach.
     */
    private static class MultiListener implements ViewTreeObserver.OnPreDrawListener, View
            .OnAttachStateChangeListener {

        private final View view;

        public MultiListener(View view) {
            this.view = view;
        }

        private void cleanListeners(View view) {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            view.removeOnAttachStateChangeListener(this);
        }

        @Override
        public boolean onPreDraw() {
            // Removed first so this runs only once, even though pre-draw fires on every frame.
            cleanListeners(view);

            // The cast requires the view's context to be the AppCompatActivity itself.
            AppCompatActivity activity = (AppCompatActivity) view.getContext();
            activity.supportStartPostponedEnterTransition();

            expectedTransitionName = null;

            // Returning true lets the current frame draw.
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            // Do not do anything.
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            cleanListeners(v);
        }
    }

}
