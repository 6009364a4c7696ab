// Stand-in for the update checker used with the XUpdate library (not served): asks the update URL
// with the parameters configured in UpdateManager, through its HTTP service, and offers the newer
// version in a dialog. The answer is read in the library's JSON form (UpdateStatus, VersionCode,
// VersionName, ModifyContent, DownloadUrl).
package update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import updater.UpdateManager;

public class UpdateChecker {

    private final Activity activity;
    private String url;

    private UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public static UpdateChecker with(Activity activity) {
        return new UpdateChecker(activity);
    }

    public UpdateChecker url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Checks on any network, because the isWifiOnly setting is never read here; XUpdate skips the
     * check off Wi-Fi when that setting is on.
     */
    public void check() {
        final UpdateManager manager = UpdateManager.get();
        UpdateManager.IUpdateHttpService service = manager.getHttpService();
        if (service == null) {
            return;
        }
        UpdateManager.IUpdateHttpService.Callback callback = new UpdateManager.IUpdateHttpService.Callback() {
            @Override
            public void onSuccess(String result) {
                activity.runOnUiThread(() -> onResult(result));
            }

            @Override
            public void onError(Throwable error) {
                if (manager.getFailureListener() != null) {
                    manager.getFailureListener().onFailure(new UpdateManager.UpdateError(5000, String.valueOf(error)));
                }
            }
        };
        if (manager.isGet()) {
            service.asyncGet(url, manager.getParams(), callback);
        } else {
            service.asyncPost(url, manager.getParams(), callback);
        }
    }

    private void onResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.optInt("UpdateStatus") == 0 || activity.isFinishing()) {
                return;
            }
            final String downloadUrl = json.optString("DownloadUrl");
            // The OK button only opens the download URL in another app; XUpdate downloads and
            // installs the package itself.
            new AlertDialog.Builder(activity)
                    .setTitle(json.optString("VersionName"))
                    .setMessage(json.optString("ModifyContent"))
                    .setPositiveButton(android.R.string.ok, (d, w) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } catch (Exception e) {
            UpdateManager.OnUpdateFailureListener l = UpdateManager.get().getFailureListener();
            if (l != null) {
                l.onFailure(new UpdateManager.UpdateError(2006, String.valueOf(e)));
            }
        }
    }
}
