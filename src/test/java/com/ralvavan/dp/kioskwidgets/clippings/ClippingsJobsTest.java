/*
 * Exercises clippings through ClippingBrowserController and ClippingDAO in the app's files
 * directory. A clip saved from a bitmap becomes a file and an entry in the persisted list, opens
 * in ClipDetailActivity, and on removal loses both its file and its entry. Other tests check that
 * ClippingGridLayout keeps its column width when the item height is set. They also check that a
 * controller stops receiving OnClippingActionListener events once it is destroyed, either directly
 * or by path through saveAndDestroyControler.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Clippings: a clip is saved and listed, opened in ClipDetailActivity, then deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ClippingsJobsTest {

    @Test
    public void clipIsListedOpenedAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test uses its own clipbook directory, so lists read back hold only that test's
        // clips.
        String clipbook = new File(app.getFilesDir(), "Clips").getPath();
        ClippingBrowserController controller = ClippingBrowserController.getControlerFormPath(app, clipbook);

        // createClip writes the bitmap as the newest clip, which getLastClip then returns.
        controller.createClip(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        ClippingClip clip = controller.getLastClip();
        assertNotNull(clip);
        assertTrue(new File(clip.getFilePath()).isFile());
        // Reads the list from storage, not from the controller, so the check covers what was
        // persisted.
        List<ClippingFile> listed = ClippingDAO.readPersistance(app, clipbook);
        assertEquals(1, listed.size());
        assertEquals(clip.getFileName(), listed.get(0).getFileName());

        Intent open = new Intent(app, ClipDetailActivity.class).putExtra(ClipDetailActivity.EXTRA_CLIPPING_CLIP, clip);
        // The activity is set up with the clip in its extra and must still be running afterwards.
        ClipDetailActivity detail = Robolectric.buildActivity(ClipDetailActivity.class, open).setup().get();
        assertFalse("a clip opens", detail.isFinishing());

        // Removal with true must delete the file on disk and drop the clip's entry from the
        // persisted list.
        controller.removeFile(clip, controller.getMainDirectory(), true);
        assertFalse(new File(clip.getFilePath()).exists());
        assertTrue(ClippingDAO.readPersistance(app, clipbook).isEmpty());
    }

    @Test
    public void gridItemHeightKeepsTheColumnWidth() {
        ClippingGridLayout grid = new ClippingGridLayout(RuntimeEnvironment.getApplication());
        grid.setGridItemWidth(200);
        // Setting the height after the width must leave the requested column width at 200.
        grid.setGridItemHeight(300);
        assertEquals(200, grid._documentsGridView.getRequestedColumnWidth());
    }

    @Test
    public void destroyedControllerNoLongerGetsClippingActions() {
        Application app = RuntimeEnvironment.getApplication();
        String clipbook = new File(app.getFilesDir(), "Destroyed").getPath();
        ClippingBrowserController destroyed = ClippingBrowserController.getControlerFormPath(app, clipbook);
        // After destroyController, getting a controller for the same path yields a different,
        // registered instance, as the two checks below show.
        destroyed.destroyController();
        ClippingBrowserController rebuilt = ClippingBrowserController.getControlerFormPath(app, clipbook);
        assertFalse(clippingActionReaches(destroyed));
        assertTrue(clippingActionReaches(rebuilt));

        // Destroying by path also unregisters the rebuilt controller.
        ClippingBrowserController.saveAndDestroyControler(clipbook);
        assertFalse(clippingActionReaches(rebuilt));
    }

    private static boolean clippingActionReaches(OnClippingActionListener controller) {
        final List<OnClippingActionListener> reached = new ArrayList<>();
        // Sends an event to every registered OnClippingActionListener and only records who
        // received it.
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnClippingActionListener>(OnClippingActionListener.class) {
            @Override
            public void dispatch(OnClippingActionListener listener) {
                reached.add(listener);
            }
        });
        return reached.contains(controller);
    }

}
