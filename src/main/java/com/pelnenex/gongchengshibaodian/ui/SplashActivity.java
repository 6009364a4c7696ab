/*
 * Entry screen that checks the external storage read and write permissions and asks for any that
 * are missing. It opens the main screen at once when none are missing, or else when the permission
 * request returns.
 */
package com.pelnenex.gongchengshibaodian.ui;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import com.pelnenex.gongchengshibaodian.R;
import com.pelnenex.gongchengshibaodian.utils.PermissionUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_splash)
public class SplashActivity extends BaseActivity {

    private static final int REQ_PERMS = 100;

    private void initPermission() {
        String[] missingPerms = PermissionUtils.getMissingPermissions(this,
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE });
        if (missingPerms.length > 0) {
            ActivityCompat.requestPermissions(this, missingPerms, REQ_PERMS);
        } else {
            startMain();
        }
    }

    private void startMain() {
        startActivity(new Intent(this, MainActivity_.class));
    }

    @AfterInject
    void init() {
        initPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // For this request code the main screen opens whatever was granted; any other code goes to
        // the superclass.
        switch (requestCode) {
            case REQ_PERMS:
                startMain();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
