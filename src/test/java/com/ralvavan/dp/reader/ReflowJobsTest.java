/*
 * Robolectric tests that write an issue package to disk with a PDF reader, a reflowHTML reader and
 * a webReflow reader, then drive the app's reader through it. The first test taps a scene on the
 * PDF page, follows the popup's button into ReflowWebViewActivity, and plays the engine page's
 * side of the JavaScript bridge by hand. It then feeds the activity's result back to the reader
 * and checks the page it lands on. The second test shows the reflow bar and counts its article
 * cells. Both tests need reflowIssuePackage to finish writing before the reader opens, and they
 * call ReaderTestSupport.settle after each step so that posted work has run.
 */
package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnenex.gongchengshibaodian.reader.glasspane.reflow.ReflowArticleCellView;
import com.ralvavan.dp.reader.reflow.ReflowWebJavascriptInterface;
import com.ralvavan.dp.reader.reflow.ReflowWebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reflow: the reader hands an issue's reflowHTML reader to ReflowWebViewActivity, which loads the
 * issue's reflow engine page and gives back the article the user ended on; the app's ReflowBar
 * lists the articles of an issue's webReflow reader for the page shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ReflowJobsTest {

    /**
     * A new folder is made before each test and deleted after it, so each test writes its own copy
     * of the package.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The PDF issue with a reflowHTML reader (its articles in data.json, templates and engine page,
     * links between a scene of page 2 and its article, a reading motion over that scene, the reflow
     * reading mode in gui.xml) and a webReflow reader whose table of contents names an article for page 2.
     */
    static File reflowIssuePackage(File dir) throws Exception {
        // Starts from the shared PDF issue and then adds or overwrites files. pdf.xml must already
        // exist at this point, because it is read back just below.
        ReaderTestSupport.pdfIssuePackage(dir);
        File pdf = new File(dir, "pdf.xml");
        // The empty structure_info element is swapped for one scene s2 covering the whole page
        // with pageId 1, plus a reader over that scene. If the exact text <structure_info/> is
        // absent, replace leaves the file unchanged and no scene exists to tap.
        ReaderTestSupport.write(pdf, new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "UTF-8").replace("<structure_info/>",
                "<structure_info><structure><page pageId=\"1\"><scene id=\"s2\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"/></page>"
                        + "<reader type=\"711\" scene_list=\"s2\"><smartReading/></reader></structure></structure_info>"));
        // Written whole, so the reading mode does not depend on any gui.xml the shared package may
        // have left.
        ReaderTestSupport.write(new File(dir, "gui.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?><gui><guidedReading mode=\"1\"/></gui>");
        // Three readers are declared. The pdf reader links scene s2 to article art2, and the
        // reflow reader links art2 back to s2. This pairing lets a tap on the scene name an
        // article, and lets the article returned by the reflow view lead back to its place.
        ReaderTestSupport.write(new File(dir, "documentInfo.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?><documentInfo><readers>"
                + "<reader id=\"pdf\" type=\"PDF\" fileName=\"pdf.xml\" startReader=\"true\" navigationDocument=\"links.json\">"
                + "<link target=\"reflow\"><entry source=\"s2\" target=\"art2\"/></link></reader>"
                + "<reader id=\"reflow\" type=\"reflowHTML\" fileName=\"reflow/data.json\" templateName=\"reflow/templates\""
                + " engineName=\"reflow/engine/reader.html\"><link target=\"pdf\"><entry source=\"art2\" target=\"s2\"/></link></reader>"
                + "<reader id=\"web\" type=\"webReflow\"/>"
                + "</readers></documentInfo>");
        // The pdf navigation has a single entry at position 1/0/0. The web navigation lists art2
        // under the same tocId t2, and that entry supplies the reflow bar's one cell, titled
        // Bridge article.
        ReaderTestSupport.write(new File(dir, "links.json"), "{\"navigations\":{\"pdf\":{\"content\":[{\"tocId\":\"t2\",\"title\":\"Page two\","
                + "\"default_location\":{\"type\":\"position\",\"location\":\"1/0/0\"},\"locations\":[{\"type\":\"position\",\"location\":\"1/0/0\"}]}]},"
                + "\"web\":{\"content\":[{\"tocId\":\"t2\",\"title\":\"Bridge article\",\"default_location\":{\"type\":\"article\",\"location\":\"art2\"},"
                + "\"locations\":[{\"type\":\"article\",\"location\":\"art2\"}]}]}}}");
        // The folders are created first because the writes below put files inside them.
        new File(dir, "reflow/templates").mkdirs();
        new File(dir, "reflow/engine").mkdirs();
        // One section holding one article, art2. Its stored title carries a bold tag, yet the
        // first test expects the plain text Bridge article, so the markup is dropped on the way to
        // the controller.
        ReaderTestSupport.write(new File(dir, "reflow/data.json"), "{\"sections\":[{\"articles\":["
                + "{\"id\":\"art2\",\"texts\":{\"title\":\"<b>Bridge</b> article\"}}]}]}");
        ReaderTestSupport.write(new File(dir, "reflow/templates/article.html"), "<div class=\"title\">{{title}}</div>");
        // The inline script sends ready to the Android interface. The test does not count on it
        // running and sends the same notification by hand.
        ReaderTestSupport.write(new File(dir, "reflow/engine/reader.html"), "<html><body><script>"
                + "Android.handleReaderNotificationJSON('[\"ready\"]');</script></body></html>");
        return dir;
    }

    @Test
    public void tappedArticleOpensTheIssueReflowAndReturnsTheArticleReached() throws Exception {
        File dir = reflowIssuePackage(folder.newFolder());
        Intent intent = ReaderTestSupport.readerIntent(dir);
        // The reader option that turns reflow on (the app itself does not set it).
        intent.putExtra("ExtraOptionReflowOuestFrance", true);
        // Glasspane bars are named by fully qualified class name. This prefix only keeps the two
        // names short.
        String glasspane = "com.pelnenex.gongchengshibaodian.reader.glasspane.";
        intent.putExtra("ExtraGlasspaneBars", new String[]{glasspane + "CustomToolbar", glasspane + "reflow.ReflowBar"});
        ReaderActivity reader = ReaderTestSupport.open(intent).get();
        // The controller has read data.json by the time the activity is set up. Its titles are
        // keyed by article id and have the markup removed.
        assertEquals("Bridge article", reader.getReflowController().getTitles().get("art2"));

        // the article tapped on page 2: its popup shows its title, and its button opens the reflow view
        reader.goToArticle(1);
        ReaderTestSupport.settle(reader);
        View well = reader.getReaderView().getEventWellLayout();
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make one tap. Because scene s2 covers the
        // whole page, the centre of the event well falls inside it.
        well.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, well.getWidth() / 2f, well.getHeight() / 2f, 0));
        well.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, well.getWidth() / 2f, well.getHeight() / 2f, 0));
        ReaderTestSupport.settle(reader);
        // The popup is found by its title text. The title's parent's second child is taken as the
        // button, so this depends on the popup's child order.
        TextView popupTitle = ReaderTestSupport.find(reader.getWindow().getDecorView(), TextView.class, "Bridge article").get(0);
        ((ViewGroup) popupTitle.getParent()).getChildAt(1).performClick();
        ReaderTestSupport.settle(reader);
        // The shadow records the intent started for a result and its request code, without
        // launching the activity.
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(ReflowWebViewActivity.REQUEST_CODE, started.requestCode);

        // The reflow activity is built from the recorded intent, so it gets exactly the extras the
        // reader put there.
        ReflowWebViewActivity reflow = Robolectric.buildActivity(ReflowWebViewActivity.class, started.intent).setup().get();
        WebView web = ReaderTestSupport.find(reflow.getWindow().getDecorView(), WebView.class, null).get(0);
        assertEquals("file:///" + dir.getPath() + "/reflow/engine/reader.html", shadowOf(web).getLastLoadedUrl());

        // the engine page tells it is ready, is given the issue, then reports the article shown
        ReflowWebJavascriptInterface engine = (ReflowWebJavascriptInterface) shadowOf(web).getJavascriptInterface("Android");
        // On ready, the activity evaluates AF.reader.execute with loadIssue and the full paths of
        // fileName and templateName. The assertion message prints the script that was actually
        // sent.
        engine.handleReaderNotificationJSON("[\"ready\"]");
        ReaderTestSupport.idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript()
                .startsWith("AF.reader.execute('loadIssue',\"" + dir.getPath() + "/reflow/data.json\" , \"" + dir.getPath() + "/reflow/templates\""));
        // articleChanged with art2 is the last article reported, and it becomes the result.
        engine.handleReaderNotificationJSON("[\"articleChanged\",\"art2\"]");
        ReaderTestSupport.idle();
        // Back finishes with RESULT_OK and puts that article id under EXTRA_TARGET_ID.
        reflow.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(reflow).getResultCode());
        assertEquals("art2", shadowOf(reflow).getResultIntent().getStringExtra(ReflowWebViewActivity.EXTRA_TARGET_ID));
        // back in the reader, on the page of the article reached
        shadowOf(reader).receiveResult(started.intent, shadowOf(reflow).getResultCode(), shadowOf(reflow).getResultIntent());
        ReaderTestSupport.settle(reader);
        assertEquals(1, reader.getReaderView().getCurrentArticleIndex());
    }

    @Test
    public void reflowBarListsTheArticlesOfThePageShown() throws Exception {
        ReaderActivity reader = ReaderTestSupport.openWithAppBars(reflowIssuePackage(folder.newFolder()));
        // Shows the first page of article 1, the page whose articles the bar lists.
        reader.getReaderView().goToPageInArticle(1, 0);
        ReaderTestSupport.settle(reader);
        // The bar is requested and then fetched by the same feature id 7, so the two numbers must
        // stay equal.
        reader.getGlasspane().requestFeatureVisibility(7, true, false, null);
        ReaderTestSupport.settle(reader);

        List<ReflowArticleCellView> cells = ReaderTestSupport.find(reader.getGlasspane().getBarByFeatureID(7).getView(), ReflowArticleCellView.class, null);
        // One cell, because the web navigation names a single article.
        assertEquals(1, cells.size());
        assertEquals(1, ReaderTestSupport.find(cells.get(0), TextView.class, "Bridge article").size());
    }
}
