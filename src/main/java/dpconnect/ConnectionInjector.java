package dpconnect;

import android.content.Context;

import com.ralvavan.dp.connection.ConnectionHelper;

/**
 * Makes sure the kiosk connection layer is in place (its worker thread and its single helper)
 * before a connect is tried again.
 */
public final class ConnectionInjector {

    private ConnectionInjector() {
    }

    public static void inject(Context context) {
        ConnectionHelper.initHandler();
        ConnectionHelper.getInstance(context);
    }
}
