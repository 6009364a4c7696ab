/*
 * Drives RedeemDialogFragment on a FragmentActivity against the in-process catalogue server. An
 * unknown code shows an inline error and hides the progress layout. A known code is accepted, its
 * issue then comes back as acquired, and a second use is refused. A check started just before the
 * dialog is dismissed still reports to the voucher listener. Answers arrive asynchronously, so
 * each result is waited for with await rather than read at once.
 */
package com.ralvavan.dp.kioskwidgets.redeem;

import static host.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitTestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.listeners.KioskCategoriesLogListener;

/**
 * Redeeming a code, after StoreKit's start: the dialog sends it to the catalogue server stand-in,
 * which knows the codes of its catalogue.json.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemDialogFragmentTest {

    /**
     * A fresh host activity is built before each test, and every dialog is shown through its
     * support fragment manager.
     */
    private FragmentActivity _activity;

    @BeforeClass
    public static void startCatalogue() throws Exception {
        // before the application starts: the connection reads the server addresses once
        CatalogueServer.startInProcess();
    }

    @Before
    public void setUp() throws Exception {
        StoreKitTestSupport.start();
        _activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * show only schedules a fragment transaction; draining the main looper runs it, so getDialog
     * returns the dialog built for it rather than null.
     */
    private Dialog show(RedeemDialogFragment fragment) {
        fragment.show(_activity.getSupportFragmentManager(), "redeem");
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getDialog();
    }

    @Test
    public void unknownCodeIsNotValid() throws Exception {
        Dialog dialog = show(RedeemDialogFragment.getInstance("ABCD-1234"));
        TextView code = (TextView) dialog.findViewById(R.id.redeemCodeEditText);
        assertEquals("the code from the arguments is prefilled", "ABCD-1234", code.getText().toString());
        // The click sends the code to the server. The error view is then polled until it becomes
        // visible, because the answer comes back later.
        dialog.findViewById(R.id.redeemValidateTextView).performClick();

        TextView error = (TextView) dialog.findViewById(R.id.redeemErrorTextView);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("This voucher is not valid.", error.getText().toString());
        // Once the refusal is shown, the progress layout is gone again.
        assertEquals(View.GONE, dialog.findViewById(R.id.redeemProgressLayout).getVisibility());
    }

    @Test
    public void knownCodeGrantsItsIssueOnce() throws Exception {
        // the voucher's issue is not owned yet
        for (List<String> owned : CatalogueServer.startInProcess().acquiredIssues.values()) {
            // Issue 1002 is removed from every acquired list held by the server, so only the
            // voucher redeemed below can make it acquired.
            owned.remove("1002");
        }
        show(RedeemDialogFragment.getInstance("STEEL-2024")).findViewById(R.id.redeemValidateTextView).performClick();
        // Success is detected when the confirmation text appears anywhere in the view tree under
        // the window's decor view.
        await(() -> StoreKitTestSupport.texts(_activity.getWindow().getDecorView()).contains("Voucher Activated: STEEL-2024"));

        // the next fetch of the catalogue brings the issue as acquired
        final AtomicReference<Issue> issue = new AtomicReference<>();
        // Category c4 is requested with the arguments 0, -1 and true. Only the persisted callback
        // is overridden, and it records issue 1002 if the returned list holds it.
        KioskKitController.getInstance(_activity).requestItemsForCategory("c4", 0, -1, true, new KioskCategoriesLogListener() {
            @Override
            public void onRequestIssuesAndCategoriesPersisted(String parentCategoryId, List<Issue> list, List<Category> categories, int flags, ConnectionError error) {
                for (Issue item : list) {
                    if ("1002".equals(item.getId())) {
                        issue.set(item);
                    }
                }
            }
        });
        // await returns the recorded Issue, and it must now be acquired.
        assertTrue(await(issue).isAcquired());

        // typed again into an empty field, the code is refused
        RedeemDialogFragment again = RedeemDialogFragment.getInstance(null);
        // Records the error from a failed voucher use, so the refusal can be checked by its type.
        final AtomicReference<ConnectionError> refused = new AtomicReference<>();
        again.setKioskKitVoucherListener(new KioskKitVoucherListener() {
            @Override
            public void onUseVoucherCompleted(String code) {
            }

            @Override
            public void onUseVoucherFailed(String code, ConnectionError error) {
                refused.set(error);
            }
        });
        Dialog dialog = show(again);
        View validate = dialog.findViewById(R.id.redeemValidateTextView);
        // With a null code argument the field starts empty, and Validate stays disabled until text
        // is typed.
        assertFalse("Validate waits for a code", validate.isEnabled());
        ((TextView) dialog.findViewById(R.id.redeemCodeEditText)).setText("STEEL-2024");
        assertTrue(validate.isEnabled());
        validate.performClick();
        // The same code is now answered with VoucherAlreadyUsedError instead of
        // BadVoucherCodeError, since the first test of this method consumed it.
        assertEquals(ConnectionError.ConnectionErrorType.VoucherAlreadyUsedError, await(refused).getType());
    }

    @Test
    public void answerAfterTheDialogWasClosedStillReachesTheListener() throws Exception {
        // ABCD-1234 is the code the first test shows to be invalid, so its answer here is a
        // BadVoucherCodeError.
        RedeemDialogFragment fragment = RedeemDialogFragment.getInstance("ABCD-1234");
        final AtomicReference<ConnectionError> refused = new AtomicReference<>();
        fragment.setKioskKitVoucherListener(new KioskKitVoucherListener() {
            @Override
            public void onUseVoucherCompleted(String code) {
            }

            @Override
            public void onUseVoucherFailed(String code, ConnectionError error) {
                refused.set(error);
            }
        });
        Dialog dialog = show(fragment);
        dialog.findViewById(R.id.redeemValidateTextView).performClick();
        // closed while the code is checked, before its answer comes back
        fragment.dismissAllowingStateLoss();
        // Runs the dismissal right away, so isAdded is already false before the answer is awaited.
        _activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(fragment.isAdded());
        // The listener set on the fragment still receives the failure after the fragment has left
        // the activity.
        assertEquals(ConnectionError.ConnectionErrorType.BadVoucherCodeError, await(refused).getType());
    }
}
