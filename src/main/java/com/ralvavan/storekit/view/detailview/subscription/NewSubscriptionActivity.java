/*
 * Shows the subscription list as a full-screen activity, configured from the launching Intent's
 * extras. The extras hold a title ID, the name of the originating view and a SKU list. The
 * activity inflates the shared subscription layout into the inherited container and hands the
 * extras to the list view. It hands them over again whenever its network broadcast receiver
 * reports an update. On smartphones the screen is locked to portrait, and Up navigation returns to
 * the parent activity, rebuilding the task stack when required.
 */
package com.ralvavan.storekit.view.detailview.subscription;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.activity.StoreKitCollapsableActivity;
import com.ralvavan.storekit.broadcast.SKNetworkBroadcastReceiver;
import com.ralvavan.utils.view.StoreModelUtils;

import java.util.ArrayList;

public class NewSubscriptionActivity extends StoreKitCollapsableActivity {

    private SubscriptionNewListView _listView;

    /**
     * A non-empty title ID wins over the SKU list; the SKU list is passed even when missing, and
     * the list view treats a null or empty list as having no content. fromView is forwarded only
     * when non-empty, so otherwise the list keeps its default empty string.
     */
    private void updateUI() {
        if (getIntent().getExtras() != null) {
            final String titleID = getIntent().getExtras().getString("subscription_title_ID_key");
            final String fromView = getIntent().getExtras().getString("subscription_from_view_key");
            final ArrayList<String> skuList = getIntent().getExtras().getStringArrayList("subscription_sku_list_key");

            if (!TextUtils.isEmpty(titleID)) {
                _listView.updateModel(titleID);
            } else {
                _listView.updateModel(skuList);
            }

            if (!TextUtils.isEmpty(fromView)) {
                _listView.setFromView(fromView);
            }
        }
    }

    @Override
    protected SKNetworkBroadcastReceiver createBroadcastReceiver() {
        // The receiver's container is the inherited coordinator layout, and each onUpdate reloads
        // the list from the same Intent extras.
        return new SKNetworkBroadcastReceiver(this) {

            @Override
            public View getContainer() {
                return _coordinatorLayout;
            }

            @Override
            public void onUpdate(Context context, Intent intent) {
                updateUI();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StoreModelUtils.isSmartphone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout is attached straight into the inherited container. The list view must be
        // looked up before updateUI runs, because updateUI dereferences it.
        LayoutInflater.from(this).inflate(R.layout.subscription_new_view, getContainer(), true);
        _listView = (SubscriptionNewListView) findViewById(R.id.list_view);

        updateUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // When the parent is not in this task's back stack, a fresh stack is built from
                // the parent and its own parents. Otherwise the activity navigates up within the
                // existing task.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



}
