package com.ralvavan.dp.kioskwidgets.redeem;

import static host.Await.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.kiosk.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Redeeming a code: the dialog sends it to the catalogue server stand-in, which knows no voucher,
 * and shows the refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemDialogFragmentTest {

    @BeforeClass
    public static void startCatalogue() throws Exception {
        CatalogueServer.startInProcess();
    }

    @Test
    public void refusedCodeShowsTheServerError() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RedeemDialogFragment fragment = RedeemDialogFragment.getInstance("ABCD-1234");
        fragment.show(activity.getSupportFragmentManager(), "redeem");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = fragment.getDialog();
        TextView code = (TextView) dialog.findViewById(R.id.redeemCodeEditText);
        assertEquals("the code from the arguments is prefilled", "ABCD-1234", code.getText().toString());
        dialog.findViewById(R.id.redeemValidateTextView).performClick();

        TextView error = (TextView) dialog.findViewById(R.id.redeemErrorTextView);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.redeemProgressLayout).getVisibility());
    }
}
