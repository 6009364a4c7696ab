/*
 * Robolectric tests that write a one-article magazine issue into a temporary folder, with the
 * markup under test as its first page. Each test opens the issue through ReaderFactory and
 * ReaderActivity and checks the layout elements that page yields: how the parser reads them, that
 * their views appear, and how they answer taps, gestures, media calls and actions. Helpers at the
 * end do the shared work: issue writes the package, open resolves and starts the reader, elements
 * and find walk the view tree, and await and settle pump the main looper while background loading
 * ends. A few tests build an element or a singleton directly, without a reader. The physics tests
 * clear LEPhysicsLightController's static state when they finish.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.VideoView;

import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.dp.reader.layoutelements.actionconcentrator.LEActionConcentrator;
import com.ralvavan.dp.reader.layoutelements.animatedimage.LEAnimatedImage;
import com.ralvavan.dp.reader.layoutelements.cameracapture.CameraCaptureActivity;
import com.ralvavan.dp.reader.layoutelements.draw.LEDraw;
import com.ralvavan.dp.reader.layoutelements.hideandseek.LEHideAndSeek;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.image.LEImageFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.imagecomparator.LEImageComparator;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.karaoke.LEHighlight;
import com.ralvavan.dp.reader.layoutelements.karaoke.LEKaraoke;
import com.ralvavan.dp.reader.layoutelements.slice.LESlice;
import com.ralvavan.dp.reader.layoutelements.slice.PartialImageView;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.layoutelements.motioncomposer.LEMotionComposer;
import com.ralvavan.dp.reader.layoutelements.multipledragdrop.LEMultipleDragDrop;
import com.ralvavan.dp.reader.layoutelements.multitrigger.LEMultiTrigger;
import com.ralvavan.dp.reader.layoutelements.physicslight.LEPhysicsLight;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupActivity;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.spotdifferences.LESpotDifferences;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.text.LEText;
import com.ralvavan.dp.reader.layoutelements.video.LEVideo;
import com.ralvavan.dp.reader.layoutelements.translation.render.HtmlTranslationRenderImpl;
import com.ralvavan.dp.reader.layoutelements.translation.render.JsTranslationRenderInterface;
import com.ralvavan.dp.reader.layoutelements.translation.render.RenderListener;
import com.ralvavan.dp.reader.layoutelements.translation.AnnotationPin;
import com.ralvavan.dp.reader.layoutelements.translation.LEImageComics;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.actions.AveGenAction;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.layoutelements.frame.LEFrame;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.elementquiz.LECheckbox;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizSubmitResult;
import com.ralvavan.dp.reader.layoutelements.togglebutton.LEToggleButton;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.layoutelements.LEImageComicsDescription;
import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationCoordinate;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LETextDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.LECheckboxDescription;

import org.apache.commons.io.IOUtils;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.Fixture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The elements a page declares, on a small magazine issue opened as the app opens one: parsed into
 * the page, shown on it, and answering their part of the job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class LayoutElementsJobsTest {

    /**
     * A frame, a toggle button and a checkbox quiz that allows several answers. Box A scores 2 and
     * is an answer; box B scores -1 and is not. Each box is known by its objectReference id, imgA
     * or imgB.
     */
    private static final String PAGE = "<frame id=\"f1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/>"
            + "<toggleButton id=\"t1\" x=\"100\" y=\"0\" width=\"100\" height=\"100\"/>"
            + "<elementQuizz id=\"q1\" x=\"0\" y=\"200\" width=\"300\" height=\"100\" backgroundColor=\"#FFFFFFFF\">"
            + "<elementType typeId=\"checkboxes\" oneAnswerOnly=\"0\"/><question>Which are red?</question>"
            + "<checkbox value=\"A\" score=\"2\" isAnswer=\"true\"><objectReference id=\"imgA\"/></checkbox>"
            + "<checkbox value=\"B\" score=\"-1\" isAnswer=\"false\"><objectReference id=\"imgB\"/></checkbox>"
            + "</elementQuizz>";

    /**
     * Hides frame f1 when the page appears.
     */
    private static final String PAGE_WITH_ACTIONS = "<frame id=\"f1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/>"
            + "<pageActions id=\"pa\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"><pageDidAppears>"
            + "<action name=\"hideElement\" contentId=\"f1\" hidden=\"1\"/></pageDidAppears></pageActions>";

    /**
     * Each test writes its package into its own new folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pageParsesAndShowsTheElementsItDeclares() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), PAGE));

        List<Class<?>> declared = new ArrayList<Class<?>>();
        // getPage(reader, 0, 0) returns the parsed descriptions of the first page. The description
        // classes show which parser took each tag.
        for (LayoutElementDescription description : reader.getAveDocument().getPage(reader, 0, 0).getLayoutElements()) {
            declared.add(description.getClass());
        }
        assertTrue(declared.contains(LEFrameDescription.class));
        assertTrue(declared.contains(LEToggleButtonDescription.class));
        assertTrue(declared.contains(LEElementQuizzDescription.class));

        // The same elements as views, collected from the whole view tree under the reader view.
        List<LayoutElement<?>> shown = elements(reader.getReaderView());
        assertNotNull(find(shown, LEFrame.class));
        assertNotNull(find(shown, LEToggleButton.class));
        LEElementQuizz quiz = find(shown, LEElementQuizz.class);
        assertNotNull(quiz);
        // The typeId checkboxes picks the checkbox description for the quiz's inner element.
        assertTrue(quiz.getLayoutElementDescription().getLEElementQuiz() instanceof LECheckboxDescription);
    }

    @Test
    public void elementsAfterOneThatNoParserReadsStayOnTheirPage() throws Exception {
        // caption is a tag no parser reads, both at top level and inside the sub-layout. The
        // elements after it must still reach their page.
        ReaderActivity reader = open(issue(folder.newFolder(), "<caption id=\"c1\"/>"
                + "<subLayout id=\"sub\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"><page id=\"sp\" width=\"100\" height=\"100\">"
                + "<caption id=\"c2\"/><frame id=\"f1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/></page></subLayout>"));

        List<LayoutElementDescription> declared = reader.getAveDocument().getPage(reader, 0, 0).getLayoutElements();
        // Only the subLayout remains at top level; the caption is dropped rather than stopping the
        // page.
        assertEquals(1, declared.size());
        List<LayoutElementDescription> inSubLayout = ((LESubLayoutDescription) declared.get(0)).getPages().get(0).getLayoutElements();
        // Inside the sub-layout only the frame remains.
        assertEquals(1, inSubLayout.size());
        assertTrue(inSubLayout.get(0) instanceof LEFrameDescription);
    }

    @Test
    public void textShowsAngleBracketsAndAmpersandsAsWritten() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), "<text id=\"tx\" x=\"0\" y=\"0\" width=\"100\" height=\"100\">"
                + "<richText><span>a &lt;b&gt; &amp; c</span></richText></text>"));

        LETextDescription text = (LETextDescription) reader.getAveDocument().getPage(reader, 0, 0).getLayoutElements().get(0);
        // The content text keeps the entities escaped. Html.fromHtml then gives back a <b> & c,
        // rather than reading <b> as a bold tag and dropping it.
        assertEquals("a <b> & c", android.text.Html.fromHtml(text.getContentText()).toString().trim());
    }

    @Test
    public void videoWithAnAlternateImageKeepsItsFile() throws Exception {
        // The alternate image has its own fileSource, a.png, ahead of the video's own.
        ReaderActivity reader = open(issue(folder.newFolder(), "<video id=\"v\" x=\"0\" y=\"0\" width=\"100\" height=\"100\">"
                + "<alternateImage><image id=\"vi\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"><fileSource path=\"a.png\"/></image></alternateImage>"
                + "<fileSource path=\"v.mp4\"/></video>"));

        LEVideoDescription video = (LEVideoDescription) reader.getAveDocument().getPage(reader, 0, 0).getLayoutElements().get(0);
        assertNotNull(video.getFileSource());
        // The video keeps v.mp4 and does not take the alternate image's file.
        assertEquals("v.mp4", video.getFileSource().getRelativePath());
    }

    @Test
    public void checkboxQuizScoresTheCheckedBoxes() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), PAGE));
        LEElementQuizz quiz = find(elements(reader.getReaderView()), LEElementQuizz.class);
        LECheckbox checkbox = (LECheckbox) quiz.getLEElementQuiz();
        final List<QuizSubmitResult> submitted = new ArrayList<QuizSubmitResult>();
        // Records each score instead of submitting it, so the scores can be checked in order.
        LEQuizz quizz = new LEQuizz(reader) {
            @Override
            public void addScoreToSubmit(QuizSubmitResult score) {
                submitted.add(score);
            }
        };

        // Worked through: A alone gives 2 and is correct. Adding B gives 2 + (-1) = 1 and is no
        // longer correct. Unchecking B leaves A alone again, which is correct.
        checkbox.updateCheck("imgA", true);
        checkbox.sendScoreToSubmit(quizz);
        checkbox.updateCheck("imgB", true);
        checkbox.sendScoreToSubmit(quizz);
        checkbox.updateCheck("imgB", false);
        checkbox.sendScoreToSubmit(quizz);

        assertTrue(submitted.get(0).isCorrect());
        assertEquals(2.0, submitted.get(0).getScore(), 0.0);
        assertFalse(submitted.get(1).isCorrect());
        assertEquals(1.0, submitted.get(1).getScore(), 0.0);
        assertTrue(submitted.get(2).isCorrect());
        // imgA, still checked, may be unchecked.
        assertTrue(checkbox.canBeUncheck("imgA"));
    }

    @Test
    public void checkboxQuizReportsTheScoreRangeOfItsBoxes() throws Exception {
        // Adds a second quiz, q2, that allows one answer only, with the same two scores.
        ReaderActivity reader = open(issue(folder.newFolder(), PAGE
                + "<elementQuizz id=\"q2\" x=\"0\" y=\"400\" width=\"300\" height=\"100\" backgroundColor=\"#FFFFFFFF\">"
                + "<elementType typeId=\"checkboxes\" oneAnswerOnly=\"1\"/><question>Which is red?</question>"
                + "<checkbox value=\"C\" score=\"2\" isAnswer=\"true\"><objectReference id=\"imgC\"/></checkbox>"
                + "<checkbox value=\"D\" score=\"-1\" isAnswer=\"false\"><objectReference id=\"imgD\"/></checkbox>"
                + "</elementQuizz>"));
        final List<QuizSubmitResult> submitted = new ArrayList<QuizSubmitResult>();
        LEQuizz quizz = new LEQuizz(reader) {
            @Override
            public void addScoreToSubmit(QuizSubmitResult score) {
                submitted.add(score);
            }
        };
        // Both quizzes send a score with nothing checked, and the range is still reported.
        List<LayoutElement<?>> shown = elements(reader.getReaderView());
        ((LEElementQuizz) byId(shown, "q1")).getLEElementQuiz().sendScoreToSubmit(quizz);
        ((LEElementQuizz) byId(shown, "q2")).getLEElementQuiz().sendScoreToSubmit(quizz);

        // One positive box of 2 and one negative box of -1 give a maximum of 2 and a minimum of
        // -1, both when several answers are allowed and when only one is.
        assertEquals(2.0, submitted.get(0).getMaxScore(), 0.0);
        assertEquals(-1.0, submitted.get(0).getMinScore(), 0.0);
        assertEquals(2.0, submitted.get(1).getMaxScore(), 0.0);
        assertEquals(-1.0, submitted.get(1).getMinScore(), 0.0);
    }

    @Test
    public void pageActionsRunWhenTheirPageAppears() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), PAGE_WITH_ACTIONS));
        // Advancing the main looper clock by two seconds runs the delayed work that the
        // page-appear actions post.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        LEFrame frame = find(elements(reader.getReaderView()), LEFrame.class);
        // hidden=1 leaves the frame INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, frame.getVisibility());
    }

    @Test
    public void everyActionOfAPageActionsBlockRuns() throws Exception {
        // Two actions in one pageDidAppears block; both frames must end hidden, not only the
        // first.
        ReaderActivity reader = open(issue(folder.newFolder(), "<frame id=\"f1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/>"
                + "<frame id=\"f2\" x=\"100\" y=\"0\" width=\"100\" height=\"100\" color=\"#FF00FF00\"/>"
                + "<pageActions id=\"pa\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"><pageDidAppears>"
                + "<action name=\"hideElement\" contentId=\"f1\" hidden=\"1\"/><action name=\"hideElement\" contentId=\"f2\" hidden=\"1\"/>"
                + "</pageDidAppears></pageActions>"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        List<LayoutElement<?>> shown = elements(reader.getReaderView());
        assertEquals(View.INVISIBLE, byId(shown, "f1").getVisibility());
        assertEquals(View.INVISIBLE, byId(shown, "f2").getVisibility());
    }

    @Test
    public void mediaElementsShowSlideAndPlayAndPause() throws Exception {
        File dir = folder.newFolder();
        // No image, video or audio files are written. The media calls below rely on media info
        // given to the shadows instead.
        ReaderActivity reader = open(issue(dir, "<image id=\"img\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"><fileSource path=\"a.png\"/></image>"
                + "<imageCollection id=\"ic\" x=\"0\" y=\"100\" width=\"100\" height=\"100\"><slideshow effect=\"swipe\" imageDuration=\"2\" transitionDuration=\"0\"/><image><fileSource path=\"a.png\"/></image><image><fileSource path=\"b.png\"/></image></imageCollection>"
                + "<animatedImage id=\"ai\" x=\"0\" y=\"200\" width=\"100\" height=\"100\"><fileSources><fileSource path=\"a.png\"/><fileSource path=\"b.png\"/></fileSources></animatedImage>"
                + "<video id=\"v\" x=\"0\" y=\"300\" width=\"100\" height=\"100\"><fileSource path=\"v.mp4\"/></video>"
                + "<audio id=\"s\" x=\"0\" y=\"400\" width=\"100\" height=\"100\"><fileSource path=\"s.mp3\"/></audio>"));
        assertNotNull(await(reader, LEImage.class));
        assertNotNull(await(reader, LEAnimatedImage.class));
        assertNotNull(await(reader, LEVideo.class));
        LEImagesCollection collection = await(reader, LEImagesCollection.class);
        // nextContentIndex moves to slide 1. With an imageDuration of 2 seconds and two slides,
        // 2.1 seconds of looper time wraps it back to 0.
        collection.nextContentIndex();
        settle();
        assertEquals(1, collection.getContentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        assertEquals(0, collection.getContentIndex());

        LESound sound = await(reader, LESound.class);
        String path = new File(dir, "s.mp3").getPath();
        // ShadowMediaPlayer needs media info for a data source before it can prepare it: here 1000
        // ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        sound.startMedia();
        // The player's posted callbacks run before playback is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sound.isMediaPlaying());
        sound.pauseMedia();
        assertFalse(sound.isMediaPlaying());

        LEVideo video = find(elements(reader.getReaderView()), LEVideo.class);
        video.startMedia();
        settle();
        VideoView videoView = find(video, VideoView.class);
        String videoPath = new File(dir, "v.mp4").getPath();
        // The VideoView gets the absolute path of the video in the issue folder.
        assertEquals(videoPath, shadowOf(videoView).getVideoURIString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The shadow VideoView never prepares anything itself. A prepared player is therefore
        // handed to the element's listener, and starting it is the listener's job.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(videoPath);
        player.prepare();
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        video.pauseMedia();
        // pauseMedia reaches the VideoView, whose shadow records PAUSE.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
    }

    @Test
    public void loopingAnimatedImageTappedForOnePassLoopsAgainWhenStarted() throws Exception {
        File dir = folder.newFolder();
        // Real 4 by 4 PNGs are written here, unlike in the media test, so the frames can be
        // decoded.
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
        }
        ReaderActivity reader = open(issue(dir, "<animatedImage id=\"ai\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" loop=\"1\"><fileSources>"
                + "<fileSource path=\"a.png\"/><fileSource path=\"b.png\"/><fileSource path=\"c.png\"/></fileSources></animatedImage>"));
        LEAnimatedImage image = await(reader, LEAnimatedImage.class);
        settle();

        // A confirmed single tap at the centre runs one pass. After a second, startMedia must
        // bring looping back.
        image.getEventWellListener().beginGesture(ITouchEventWell.GestureType.SingleTapUpConfirmed, null, image.getRectInScreenPhone().getCenter());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        image.startMedia();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // Ten samples 20 ms apart. More than one distinct progress value means the animation is
        // moving again rather than resting after its single pass.
        java.util.Set<Float> shown = new java.util.HashSet<Float>();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            shown.add(image.getProgress());
        }
        assertTrue(shown.size() > 1);
    }

    @Test
    public void motionComposerGetsItsScriptAndRunsItsActionsWhenReady() throws Exception {
        File dir = folder.newFolder();
        // The composer's fileSource names the folder mc. mzDoc.js is written into it so the
        // request below can be served from disk.
        new File(dir, "mc").mkdir();
        write(new File(dir, "mc/mzDoc.js"), "var doc = 1;");
        ReaderActivity reader = open(issue(dir, "<frame id=\"f1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/>"
                + "<webView id=\"w\" x=\"100\" y=\"0\" width=\"100\" height=\"100\"><fileSource path=\"page.html\"/></webView>"
                + "<motionComposer id=\"mc\" x=\"100\" y=\"100\" width=\"100\" height=\"100\"><fileSource path=\"mc\"/>"
                + "<willAppearActions><actionList id=\"l\"><action name=\"hideElement\" contentId=\"f1\" hidden=\"1\"/></actionList></willAppearActions></motionComposer>"));
        LEWebView page = await(reader, LEWebView.class);
        settle();
        // The page web view loads its HTML by a file URL built from the issue folder; the URL is
        // recorded even though page.html is never written.
        assertEquals("file://" + new File(dir, "page.html").getPath(), shadowOf(find(page, WebView.class)).getLastLoadedUrl());
        LEMotionComposer composer = await(reader, LEMotionComposer.class);
        WebView webView = find(composer, WebView.class);
        // The composer's WebViewClient serves mzDoc.js itself. The response starts with the file's
        // text and adds script after it that calls WebViewJsInterface.JsActionToAndroid.
        WebResourceResponse script = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "file://" + new File(dir, "mc/mzDoc.js").getPath());
        String text = IOUtils.toString(script.getData(), "UTF-8");
        assertTrue(text.startsWith("var doc = 1;"));
        assertTrue(text.contains("WebViewJsInterface.JsActionToAndroid"));

        // readyToDisplay on self, sent as if from the page, runs the composer's willAppearActions,
        // which hide f1.
        composer.executeAveActionFromJavascript("<action contentId=\"self\" name=\"readyToDisplay\"/>");
        settle();
        assertEquals(View.INVISIBLE, find(elements(reader.getReaderView()), LEFrame.class).getVisibility());
    }

    @Test
    public void mapShowsAndFullScreenImagePopupAndCameraCaptureOpenTheirActivities() throws Exception {
        // The image is marked fullScreen. The page-appear action opens a popup whose content is a
        // frame defined inline.
        ReaderActivity reader = open(issue(folder.newFolder(), "<image id=\"img\" fullScreen=\"1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"><fileSource path=\"a.png\"/></image><map id=\"m\" x=\"100\" y=\"0\" width=\"100\" height=\"100\"/>"
                + "<pageActions id=\"pa\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"><pageDidAppears><action name=\"showPopup\" popupType=\"1\">"
                + "<parameter name=\"content\"><frame id=\"pf\" x=\"0\" y=\"0\" width=\"50\" height=\"50\" color=\"#FF00FF00\"/></parameter></action></pageDidAppears></pageActions>"));
        LEImage image = await(reader, LEImage.class);
        assertNotNull(await(reader, LEMap.class));
        settle();
        // The popup opens as LEPopupActivity. Building it from the recorded intent shows the
        // inline frame in its window.
        Intent popupIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(LEPopupActivity.class.getName(), popupIntent.getComponent().getClassName());
        LEPopupActivity popup = Robolectric.buildActivity(LEPopupActivity.class, popupIntent).setup().get();
        settle();
        assertNotNull(find(popup.getWindow().getDecorView(), LEFrame.class));

        // runFullscreenMode starts LEImageFullScreenActivity, which must still be open after
        // setup.
        image.runFullscreenMode();
        Intent fullScreen = shadowOf(reader).getNextStartedActivity();
        assertEquals(LEImageFullScreenActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(LEImageFullScreenActivity.class, fullScreen).setup().get().isFinishing());

        // A photo capture aimed at img is sent straight to the action controller instead of coming
        // from markup.
        AveActionPhotoCapture capture = new AveActionPhotoCapture();
        capture.setContentId("img");
        reader.getReaderView().getAveActionController().onAveActionHappened(null, capture);
        Intent camera = shadowOf(reader).getNextStartedActivity();
        assertEquals(CameraCaptureActivity.class.getName(), camera.getComponent().getClassName());
    }

    @Test
    public void gamesShowAndMarkerTriggerAndConcentratorRunTheirActions() throws Exception {
        // Frames f1, f2 and f3 are each hidden by a different element: the multi trigger, the
        // action concentrator and the marker's activateActions.
        ReaderActivity reader = open(issue(folder.newFolder(), "<frame id=\"f1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/>"
                + "<frame id=\"f2\" x=\"0\" y=\"100\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/>"
                + "<hideAndSeek id=\"hs\" x=\"200\" y=\"0\" width=\"100\" height=\"100\"/>"
                + "<spotDifferences id=\"sd\" x=\"200\" y=\"100\" width=\"100\" height=\"100\"/>"
                + "<multipleDragDrop id=\"mdd\" x=\"200\" y=\"200\" width=\"100\" height=\"100\"/>"
                + "<imageComparator id=\"cmp\" x=\"200\" y=\"300\" width=\"100\" height=\"100\"/>"
                + "<frame id=\"f3\" x=\"0\" y=\"200\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/>"
                + "<marker id=\"mk\" channelId=\"c\" x=\"300\" y=\"100\" width=\"100\" height=\"100\"><activateActions>"
                + "<action name=\"hideElement\" contentId=\"f3\" hidden=\"1\"/></activateActions></marker>"
                + "<multiTrigger id=\"mt\" x=\"300\" y=\"200\" width=\"1\" height=\"1\"><trigger name=\"a\" defaultValue=\"0\"/>"
                + "<triggeredAction><action name=\"hideElement\" contentId=\"f1\" hidden=\"1\"/></triggeredAction></multiTrigger>"
                + "<actionConcentrator id=\"ac\" x=\"300\" y=\"300\" width=\"1\" height=\"1\"><actionLists><actionList id=\"hide\">"
                + "<action name=\"hideElement\" contentId=\"f2\" hidden=\"1\"/></actionList></actionLists></actionConcentrator>"));
        assertNotNull(await(reader, LEHideAndSeek.class));
        assertNotNull(await(reader, LESpotDifferences.class));
        assertNotNull(await(reader, LEMultipleDragDrop.class));
        assertNotNull(await(reader, LEImageComparator.class));
        assertNotNull(await(reader, LEMarker.class));
        assertNotNull(await(reader, LEMultiTrigger.class));
        assertNotNull(await(reader, LEActionConcentrator.class));

        // Changing mt's trigger value must fire its triggeredAction, which hides f1.
        AveGenAction trigger = new AveGenAction("changeTriggerValue");
        trigger.setContentId("mt");
        trigger.setActionXml("<action name=\"changeTriggerValue\"><actionData typeId=\"local.identifyTriggerAll\" value=\"1\"/></action>");
        reader.getReaderView().getAveActionController().onAveActionHappened(null, trigger);
        AveGenAction concentrate = new AveGenAction("run");
        concentrate.setContentId("ac");
        // run with actionId hide runs the concentrator's action list of that id, which hides f2.
        concentrate.setActionXml("<action name=\"run\"><actionData actionId=\"hide\"/></action>");
        reader.getReaderView().getAveActionController().onAveActionHappened(null, concentrate);
        settle();

        int hidden = 0;
        for (LayoutElement<?> element : elements(reader.getReaderView())) {
            if (element instanceof LEFrame && element.getVisibility() == View.INVISIBLE) {
                hidden++;
            }
        }
        // Three frames are hidden. f1 and f2 come from the two actions above. f3 comes from the
        // marker's activateActions, since no action for it is sent here.
        assertEquals(3, hidden);
    }

    @Test
    public void drawTakesAStrokeAndSubLayoutWithItsTextShows() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), "<draw id=\"d\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"><brush brushSize=\"10\"/>"
                + "<overlay id=\"o\"/></draw>"
                + "<subLayout id=\"sub\" x=\"0\" y=\"100\" width=\"100\" height=\"100\"><page id=\"sp\" width=\"100\" height=\"100\">"
                + "<text id=\"tx\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"><richText><span>Hello</span></richText></text></page></subLayout>"));
        LEDraw draw = await(reader, LEDraw.class);
        assertNotNull(await(reader, LESubLayout.class));
        assertNotNull(await(reader, LEText.class));
        settle();
        // The private flag _modified is read by reflection; it stays false until something is
        // drawn.
        assertFalse((Boolean) field(draw, "_modified"));
        // A single tap counts as a stroke.
        tap(draw);
        assertTrue((Boolean) field(draw, "_modified"));
    }

    @Test
    public void galleryFullScreenClosedNoLongerListensToItsImage() throws Exception {
        File dir = folder.newFolder();
        // A gallery of one image, parsed directly from gallery.xml with no reader.
        write(new File(dir, "gallery.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?><gallery><layout folder=\"galleryDesc\">"
                + "<groups height=\"100\"><group image=\"group.png\" separator=\"separator.png\"/></groups><slider width=\"200\"/></layout>"
                + "<sort sort=\"author\" name=\"Author\"/><image x=\"0\" y=\"0\" width=\"60\" height=\"40\" _displayName=\"img1\" fileName=\"a.png\""
                + " galleryScale=\"1\"><data><author>Ann</author></data></image></gallery>");
        // release clears any controller left by an earlier test before getInstance builds one on
        // this gallery.
        com.ralvavan.dp.reader.gallery.GalleryControler.release();
        com.ralvavan.dp.reader.model.gallery.AVEGallery gallery = new com.ralvavan.dp.reader.parser.gallery.AVEGalleryParser(new com.ralvavan.dp.reader.model.AVEDocument(dir.getAbsolutePath()),
                dir.getAbsolutePath(), new File(dir, "gallery.xml").getAbsolutePath()).parseDocument();
        com.ralvavan.dp.reader.gallery.GalleryControler.getInstance(RuntimeEnvironment.getApplication(), gallery);
        // The full-screen activity is set up and destroyed at once.
        com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity screen = Robolectric.buildActivity(
                com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity.class).setup().destroy().get();
        com.ralvavan.dp.reader.gallery.GalleryControler.release();
        // Status keeps its listeners in a private PropertyChangeSupport, read here by reflection.
        // The destroyed activity must not be among the listeners of the first image's status.
        java.lang.reflect.Field support = com.ralvavan.dp.reader.model.Status.class.getDeclaredField("_changeSupport");
        support.setAccessible(true);
        for (java.beans.PropertyChangeListener listener : ((java.beans.PropertyChangeSupport) support.get(gallery.getImageCollection().get(0).getStatus())).getPropertyChangeListeners()) {
            assertFalse(listener == screen);
        }
    }

    @Test
    public void drawPausedWhileLoadingLoadsAgainWhenResumed() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), "<draw id=\"d\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"><brush brushSize=\"10\"/>"
                + "<overlay id=\"o\"/></draw>"));
        LEDraw draw = await(reader, LEDraw.class);
        settle();
        // Two pause and resume pairs in quick succession, while the element may still be loading.
        // After settling, its status must reach Loaded.
        draw.onActivityPause();
        draw.onActivityResume();
        draw.onActivityPause();
        draw.onActivityResume();
        settle();
        assertEquals(com.ralvavan.dp.reader.model.Status.LoadState.Loaded, draw.getLayoutElementDescription().getStatus().getState());
    }

    @Test
    public void karaokeHighlightsEachWordOnItsTimeAndSliceShowsItsImage() throws Exception {
        File dir = folder.newFolder();
        // The timing file gives two words, starting at 0 ms and 500 ms, each with a 100 ms sweep.
        write(new File(dir, "k.ktp"), "<ktp><Timecodes><Time>0</Time><SweepTime>100</SweepTime></Timecodes>"
                + "<Timecodes><Time>500</Time><SweepTime>100</SweepTime></Timecodes></ktp>");
        // A minimal one-page PDF, 300 by 200 points, for the karaoke's pdf element.
        write(new File(dir, "k.pdf"), "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF");
        String audio = new File(dir, "k.mp3").getPath();
        // Media info for k.mp3, 2000 ms long, is registered under its URI before the reader opens.
        // autoPlay=1 starts playback without a call from the test, so the info must already be
        // there.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(audio)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ReaderActivity reader = open(issue(dir, "<karaoke id=\"k\" version=\"2.0\" channel=\"3\" autoPlay=\"1\" x=\"0\" y=\"0\" width=\"300\" height=\"200\">"
                + "<pdf id=\"kp\" pageIndex=\"0\" x=\"0\" y=\"0\" width=\"300\" height=\"200\"><fileSource path=\"k.pdf\"/><content x=\"0\" y=\"0\" width=\"300\" height=\"200\"/></pdf>"
                + "<words id=\"kw\" x=\"0\" y=\"0\" width=\"300\" height=\"200\"><word><rect x=\"10\" y=\"10\" width=\"50\" height=\"20\"/></word>"
                + "<word><rect x=\"70\" y=\"10\" width=\"50\" height=\"20\"/></word></words>"
                + "<highlight><animation apparitionDuration=\"0\" fadeDuration=\"0\" margin=\"0\"/><solidColor color=\"#FFFF00FF\"/></highlight>"
                + "<audio><fileSource path=\"k.mp3\"/></audio><wordTiming><fileSource path=\"k.ktp\"/></wordTiming></karaoke>"
                + "<slice id=\"sl\" sliceOrientation=\"0\" x=\"0\" y=\"300\" width=\"300\" height=\"200\">"
                + "<imageArray><image><fileSource path=\"a.png\"/></image></imageArray><gameSettings defaultIndex=\"0\"><settings>"
                + "<settings id=\"easy\" maxGameIteration=\"3\" timeScale=\"1\" maxTimeScale=\"2\" sliceNumber=\"3\" maxSliceNumber=\"5\" sliceMode=\"1\""
                + " imageCount=\"1\" maxImageCount=\"2\" typeId=\"local.gameSettingsSimple\"/></settings></gameSettings>"
                + "<score><objectReference id=\"sc\"/></score></slice>"));
        // The slice shows its image through a PartialImageView.
        assertNotNull(find(await(reader, LESlice.class), PartialImageView.class));
        LEKaraoke karaoke = await(reader, LEKaraoke.class);
        LEHighlight words = await(reader, LEHighlight.class);
        settle();
        assertTrue(karaoke.isMediaPlaying());
        // At time 0 only the first word is highlighted. After 600 ms of looper time the second
        // word, timed at 500 ms, shows too.
        assertEquals(View.VISIBLE, words.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, words.getChildAt(1).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(View.VISIBLE, words.getChildAt(1).getVisibility());
    }

    @Test
    public void hideAndSeekCountsItsSpotsAndDragDropAnswersADrop() throws Exception {
        // Frames f1 and f2 report the two games: hide-and-seek's finishedActions hide f1, and the
        // drop zone's actions hide f2.
        ReaderActivity reader = open(issue(folder.newFolder(), "<frame id=\"f1\" x=\"500\" y=\"0\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/>"
                + "<frame id=\"f2\" x=\"500\" y=\"100\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/>"
                + "<hideAndSeek id=\"hs\" x=\"0\" y=\"0\" width=\"400\" height=\"200\">"
                + "<subLayout id=\"hsl\" x=\"0\" y=\"0\" width=\"400\" height=\"200\"><page id=\"hsp\" width=\"400\" height=\"200\">"
                + "<image id=\"s1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"><fileSource path=\"a.png\"/></image>"
                + "<image id=\"s2\" x=\"200\" y=\"0\" width=\"100\" height=\"100\"><fileSource path=\"a.png\"/></image></page></subLayout>"
                + "<items><item title=\"Ball\"><spots><spot><spot><objectReference id=\"s1\"/></spot></spot>"
                + "<spot><spot><objectReference id=\"s2\"/></spot></spot></spots></item></items>"
                + "<marker><fileSource path=\"m.png\"/></marker><finishedActions><action name=\"hideElement\" contentId=\"f1\" hidden=\"1\"/></finishedActions></hideAndSeek>"
                + "<image id=\"drag\" x=\"0\" y=\"400\" width=\"100\" height=\"100\"><fileSource path=\"a.png\"/></image>"
                + "<frame id=\"zone\" x=\"300\" y=\"400\" width=\"100\" height=\"100\" color=\"#FF00FF00\"/>"
                + "<multipleDragDrop id=\"mdd\" x=\"0\" y=\"400\" width=\"768\" height=\"200\"><dragItems><dragItem title=\"Ball\">"
                + "<cursor><objectReference id=\"drag\"/></cursor><actionZone title=\"Box\" score=\"1\" isCorrect=\"1\" mode=\"1\">"
                + "<objectReference id=\"zone\"/><actions><action name=\"hideElement\" contentId=\"f2\" hidden=\"1\"/></actions>"
                + "</actionZone></dragItem></dragItems></multipleDragDrop>"));
        await(reader, LEHideAndSeek.class);
        LEMultipleDragDrop dragDrop = await(reader, LEMultipleDragDrop.class);
        settle();
        List<LayoutElement<?>> shown = elements(reader.getReaderView());
        // The first of two spots leaves the game unfinished. The second finishes it and runs
        // finishedActions.
        tap(byId(shown, "s1"));
        settle();
        assertEquals(View.VISIBLE, byId(shown, "f1").getVisibility());
        tap(byId(shown, "s2"));
        settle();
        assertEquals(View.INVISIBLE, byId(shown, "f1").getVisibility());

        // The drag runs from the centre of the cursor image to the centre of the zone frame, both
        // in screen coordinates.
        Constants.Point from = byId(shown, "drag").getRectInScreenPhone().getCenter();
        Constants.Point to = byId(shown, "zone").getRectInScreenPhone().getCenter();
        LayoutElementEventWellListener<?> well = dragDrop.getEventWellListener();
        // The drag-drop element must claim the down over its cursor.
        assertTrue(well.beginGesture(ITouchEventWell.GestureType.OnDown, null, from));
        // A horizontal move to the zone's x that keeps the start y. Cursor and zone both sit at
        // y=400 with height 100, so their centres share the same y.
        well.scrollHorizontal(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, (float) to.x, (float) from.y, 0), 0);
        // Releasing over the zone, which is marked correct, runs its actions.
        well.beginGesture(ITouchEventWell.GestureType.TouchUp, null, to);
        settle();
        assertEquals(View.INVISIBLE, byId(shown, "f2").getVisibility());
    }

    @Test
    public void hideAndSeekCountShowsTheLastSpotFound() throws Exception {
        // The counter text cnt starts as -.
        ReaderActivity reader = open(issue(folder.newFolder(), "<text id=\"cnt\" x=\"500\" y=\"0\" width=\"100\" height=\"100\"><richText><span>-</span></richText></text>"
                + "<hideAndSeek id=\"hs\" x=\"0\" y=\"0\" width=\"400\" height=\"200\">"
                + "<subLayout id=\"hsl\" x=\"0\" y=\"0\" width=\"400\" height=\"200\"><page id=\"hsp\" width=\"400\" height=\"200\">"
                + "<image id=\"s1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"><fileSource path=\"a.png\"/></image>"
                + "<image id=\"s2\" x=\"200\" y=\"0\" width=\"100\" height=\"100\"><fileSource path=\"a.png\"/></image></page></subLayout>"
                + "<items><item title=\"Ball\"><spots><spot><spot><objectReference id=\"s1\"/></spot></spot>"
                + "<spot><spot><objectReference id=\"s2\"/></spot></spot></spots></item></items>"
                + "<spotCount><objectReference id=\"cnt\"/></spotCount><marker><fileSource path=\"m.png\"/></marker></hideAndSeek>"));
        await(reader, LEHideAndSeek.class);
        LEText count = await(reader, LEText.class);
        settle();
        List<LayoutElement<?>> shown = elements(reader.getReaderView());
        tap(byId(shown, "s1"));
        settle();
        // The count reads found / total: 1 / 2 after the first spot, then 2 / 2 after the second.
        assertEquals("1 / 2", field(count, "_currentBodyText"));
        tap(byId(shown, "s2"));
        settle();
        assertEquals("2 / 2", field(count, "_currentBodyText"));
    }

    @Test
    public void selectedToggleWithOverlayAndNoSelectedImageShowsItsDefaultImage() throws Exception {
        File dir = folder.newFolder();
        // Real 10 by 10 PNGs, so both the default image and the overlay decode.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(10, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(dir, "d.png"));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(10, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(dir, "o.png"));
        // The toggle is selected from the start, with a color overlay and no selected image, so it
        // must fall back to its default image.
        ReaderActivity reader = open(issue(dir, "<toggleButton id=\"t\" x=\"0\" y=\"0\" width=\"100\" height=\"100\">"
                + "<defaultImage><fileSource path=\"d.png\"/></defaultImage><selectedState selected=\"1\"/>"
                + "<colorOverlay blendMode=\"0\" color=\"#FF0000\" colorChannel=\"0\"><fileSource path=\"o.png\"/></colorOverlay></toggleButton>"));
        LEToggleButton toggle = await(reader, LEToggleButton.class);
        settle();
        assertNotNull(find(toggle, android.widget.ImageView.class).getDrawable());
    }

    @Test
    public void physicsKeepsAStaticBodyWhereItsElementStands() throws Exception {
        // f2 sits where f1 starts and is not in the physics world, so it marks f1's starting
        // place.
        ReaderActivity reader = open(issue(folder.newFolder(), "<frame id=\"f1\" x=\"100\" y=\"100\" width=\"50\" height=\"50\" color=\"#FF0000FF\"/>"
                + "<frame id=\"f2\" x=\"100\" y=\"100\" width=\"50\" height=\"50\" color=\"#FF0000FF\"/>"
                + "<physicsLight id=\"w\" gravity=\"10\" x=\"0\" y=\"0\" width=\"400\" height=\"400\">"
                + "<body name=\"b\" isStatic=\"1\"><objectReference id=\"f1\"/></body></physicsLight>"));
        assertNotNull(await(reader, LEFrame.class));
        settle();
        List<LayoutElement<?>> shown = elements(reader.getReaderView());
        // The static body keeps f1 within one unit of its start, despite gravity 10.
        assertEquals(byId(shown, "f2").getBounds().origin.x, byId(shown, "f1").getBounds().origin.x, 1);
        assertEquals(byId(shown, "f2").getBounds().origin.y, byId(shown, "f1").getBounds().origin.y, 1);
        com.ralvavan.dp.reader.layoutelements.physicslight.LEPhysicsLightController.clearStatics();
    }

    @Test
    public void draggedBodyGetsBackTheElasticityOfEachOfItsShapes() throws Exception {
        // Three shapes with elasticity 0.1, 0.2 and 0.3, in that order.
        String shapes = "";
        for (String elasticity : new String[] {"0.1", "0.2", "0.3"}) {
            shapes += "<shapeDef typeId=\"local.shapeSimpleDef\" typeShape=\"1\" density=\"1\" elasticity=\"" + elasticity + "\"/>";
        }
        ReaderActivity reader = open(issue(folder.newFolder(), "<frame id=\"f1\" x=\"100\" y=\"100\" width=\"50\" height=\"50\" color=\"#FF0000FF\"/>"
                + "<physicsLight id=\"w\" gravity=\"10\" x=\"0\" y=\"0\" width=\"400\" height=\"400\">"
                + "<body name=\"b\" isDragable=\"1\"><objectReference id=\"f1\"/>" + shapes + "</body></physicsLight>"));
        LEPhysicsLight physics = await(reader, LEPhysicsLight.class);
        settle();
        LayoutElement<?> frame = byId(elements(reader.getReaderView()), "f1");
        // The frame gets a down first, before the gesture begins on the physics element.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        LayoutElementEventWellListener<?> well = physics.getEventWellListener();
        // A horizontal scroll starting over the frame's centre must be claimed as a drag.
        assertTrue(well.beginGesture(ITouchEventWell.GestureType.ScrollHorizontal, null, frame.getRectInScreenPhone().getCenter()));
        Body body = physics.getLayoutElementDescription().getBodyList().get(0).getBody();
        // The drag is ended before the fixtures are read, so the restitution values read are those
        // the body has after the drag.
        well.endGesture(ITouchEventWell.GestureType.ScrollHorizontal, null);

        // The body's fixtures run from its last shape to its first.
        List<Float> restitutions = new ArrayList<Float>();
        for (Fixture fixture = body.getFixtureList(); fixture != null; fixture = fixture.getNext()) {
            restitutions.add(fixture.getRestitution());
        }
        assertEquals(java.util.Arrays.asList(0.3f, 0.2f, 0.1f), restitutions);
        // clearStatics resets the controller's static state before the next test.
        com.ralvavan.dp.reader.layoutelements.physicslight.LEPhysicsLightController.clearStatics();
    }

    @Test
    public void draggedBodyFollowsAFingerMovingDown() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), "<frame id=\"f1\" x=\"100\" y=\"100\" width=\"50\" height=\"50\" color=\"#FF0000FF\"/>"
                + "<physicsLight id=\"w\" gravity=\"10\" x=\"0\" y=\"0\" width=\"400\" height=\"400\"><body name=\"b\" isDragable=\"1\">"
                + "<objectReference id=\"f1\"/><shapeDef typeId=\"local.shapeSimpleDef\" typeShape=\"1\" density=\"1\"/></body></physicsLight>"));
        LEPhysicsLight physics = await(reader, LEPhysicsLight.class);
        settle();
        LayoutElement<?> frame = byId(elements(reader.getReaderView()), "f1");
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        LayoutElementEventWellListener<?> well = physics.getEventWellListener();
        assertTrue(well.beginGesture(ITouchEventWell.GestureType.ScrollVertical, null, frame.getRectInScreenPhone().getCenter()));
        int[] at = new int[2];
        frame.getLocationOnScreen(at);
        // The finger moves to 300 pixels below the frame's on-screen top-left corner; -300 is the
        // scroll distance passed with that move.
        well.scrollVertical(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + 300, 0), -300);

        // The world's y axis points up: the body is sent down toward the finger.
        assertTrue(physics.getLayoutElementDescription().getBodyList().get(0).getBody().getLinearVelocity().y < 0);
        com.ralvavan.dp.reader.layoutelements.physicslight.LEPhysicsLightController.clearStatics();
    }

    /**
     * A tap is sent straight to the element's event-well listener at its on-screen centre, not
     * through touch events.
     */
    private static void tap(LayoutElement<?> element) {
        element.getEventWellListener().beginGesture(ITouchEventWell.GestureType.SingleTapUp, null, element.getRectInScreenPhone().getCenter());
    }

    /**
     * A linear search by description id; returns null when no element has that id.
     */
    private static LayoutElement<?> byId(List<LayoutElement<?>> elements, String id) {
        for (LayoutElement<?> element : elements) {
            if (id.equals(element.getLayoutElementDescription().getID())) {
                return element;
            }
        }
        return null;
    }

    @Test
    public void comicsSpreadLoadedAgainShowsEachPinOnce() throws Exception {
        // One reading zone over the unit rect, with the single annotation n1 pinned at its centre,
        // forms the page's only reading motion.
        ReadingZone zone = new ReadingZone();
        zone.setZone(new Constants.Rect(0, 0, 1, 1));
        zone.setAnnotations(new ArrayList<String>(java.util.Arrays.asList("n1")));
        zone.setAnnotationCoordinates(java.util.Collections.singletonMap("n1", new AnnotationCoordinate("n1", new Constants.Point(0.5, 0.5))));
        ReadingMotion motion = new ReadingMotion();
        motion.setReadingZones(new ArrayList<ReadingZone>(java.util.Arrays.asList(zone)));
        final Page page = new Page();
        page.setReadingMotions(new ArrayList<ReadingMotion>(java.util.Arrays.asList(motion)));
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        LEImageComics comics = comics(activity, new File(folder.getRoot(), "p1.jpg"));
        // The container returns this page as its model, which is where the comics element finds
        // its annotations.
        comics.setLayoutContainerParent(new LayoutContainer(activity) {
            @Override
            public Page getPageModel() {
                return page;
            }
        });

        // Measured at 100 by 100 before bitmapLoaded, so the element has a size when the pins are
        // placed.
        comics.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // After bitmapLoaded, the children must hold exactly one AnnotationPin for the one
        // annotation, not one for each load.
        comics.bitmapLoaded();
        int pins = 0;
        for (int i = 0; i < comics.getChildCount(); i++) {
            pins += comics.getChildAt(i) instanceof AnnotationPin ? 1 : 0;
        }
        assertEquals(1, pins);
    }

    @Test
    public void comicsSpreadWithAMissingPageFileLoadsQuietly() throws Exception {
        // onPreload on a page file that does not exist must return without throwing.
        comics(Robolectric.setupActivity(android.app.Activity.class), new File(folder.getRoot(), "missing.jpg")).onPreload();
    }

    /**
     * A comics spread element of one page, as the comics reader makes one.
     */
    private static LEImageComics comics(android.app.Activity activity, File page) {
        // Fresco must be set up before an LEImageComics is built. The check lets later calls in
        // the same process skip it.
        if (!com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
            com.facebook.drawee.backends.pipeline.Fresco.initialize(RuntimeEnvironment.getApplication());
        }
        LEImageComicsDescription description = new LEImageComicsDescription();
        // A 200 by 100 spread with only its left page set. It gets settings with an empty
        // IssueData.
        description.setSize(new Constants.Size(200, 100));
        description.setLeftFileSource(new FileSource(Constants.FileSourceType.File, page.getName(), page.getPath()));
        ReaderSettings settings = new ReaderSettings();
        settings.setIssueData(new IssueData());
        description.setReaderSettings(settings);
        LEImageComics comics = new LEImageComics(activity);
        comics.setLayoutElementDescription(description);
        return comics;
    }

    @Test
    public void translationRenderLoadsItsPageAndAnswersItsNotifications() throws Exception {
        // A one-element array so the anonymous listener can set a value the test reads.
        final boolean[] ready = new boolean[1];
        HtmlTranslationRenderImpl render = HtmlTranslationRenderImpl.getInstance(RuntimeEnvironment.getApplication());
        // The looper is idled so anything getInstance posted has run before the render is set up.
        shadowOf(Looper.getMainLooper()).idle();
        render.initTranslationRender(new RenderListener() {
            @Override
            public void onRender(android.graphics.Bitmap bmp) {
            }

            @Override
            public void isReady() {
                ready[0] = true;
            }
        }, "/doc/paneling.json", "/doc/translation.json", null, 1.0f);
        shadowOf(Looper.getMainLooper()).idle();

        // The web view and the JavaScript interface are private fields, read by reflection.
        WebView webView = (WebView) field(render, "_webView");
        assertEquals("file:///android_asset/translationrender/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(RuntimeEnvironment.getApplication().getAssets().open("translationrender/index.html"));
        JsTranslationRenderInterface page = (JsTranslationRenderInterface) field(render, "_jsInterface");
        // The test plays the page's part. onload makes the render call AF.init with the two JSON
        // paths, the asset fonts folder and scale 1.0, with every / escaped as \/.
        page.handleNotification("[\"onload\"]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AF.init('\\/doc\\/paneling.json','\\/doc\\/translation.json','file:\\/\\/\\/android_asset\\/fonts',1.0)", shadowOf(webView).getLastEvaluatedJavascript());
        // ready reaches the listener's isReady at once, without idling the looper.
        page.handleNotification("[\"ready\"]");
        assertTrue(ready[0]);
    }

    /**
     * Looks only at fields declared in the owner's own class, so a field from a superclass is not
     * found.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Writes a Mag issue of one article: a 768 by 1024 portrait layout with two pages. The given
     * markup becomes the first page, and the second page stays empty. The navigation has no
     * entries.
     */
    private static File issue(File dir, String firstPage) throws Exception {
        write(new File(dir, "documentInfo.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<documentInfo><readers><reader id=\"mag\" type=\"Mag\" fileName=\"magazine.xml\" startReader=\"true\""
                + " navigationDocument=\"links.json\"/></readers></documentInfo>");
        write(new File(dir, "links.json"), "{\"navigations\":{\"mag\":{\"content\":[]}}}");
        write(new File(dir, "magazine.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<magazine><infos><layouts><layout id=\"portrait\" width=\"768\" height=\"1024\" orientation=\"1\"/></layouts></infos>"
                + "<articles><article id=\"a1\" title=\"Article 1\"><layouts><layout id=\"portrait\">"
                + "<page id=\"p1\" index=\"0\" width=\"768\" height=\"1024\">" + firstPage + "</page>"
                + "<page id=\"p2\" index=\"1\" width=\"768\" height=\"1024\"/>"
                + "</layout></layouts></article></articles></magazine>");
        return dir;
    }

    /**
     * Writes UTF-8 bytes, replacing any file of that name.
     */
    private static void write(File file, String content) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Resolves the document through ReaderFactory, as the app does, and starts the reader on it.
     */
    private static ReaderActivity open(File dir) throws Exception {
        // ReaderFactory answers through a listener. The array and the latch carry its intent back
        // to this thread.
        final Intent[] resolved = new Intent[1];
        final CountDownLatch done = new CountDownLatch(1);
        new ReaderFactory(RuntimeEnvironment.getApplication(), dir.getPath()).start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent intent) {
                resolved[0] = intent;
                done.countDown();
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                // The latch is released on failure too, so a reported failure does not wait out
                // the full ten seconds.
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        // The extra holds the hash CatalogueServer.androidHash gives for this folder.
        resolved[0].putExtra("ExtraAndroidHash", CatalogueServer.androidHash(null, dir));
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, resolved[0]).setup().get();
        // Up to 200 rounds of 25 ms, about five seconds, until the reader view shows at least one
        // element or the activity finishes. The looper is idled each round so posted work runs.
        for (int i = 0; i < 200 && (reader.getReaderView() == null || elements(reader.getReaderView()).isEmpty()) && !reader.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reader;
    }

    /**
     * Depth first, with the parent before its children. Collects every LayoutElement at any depth,
     * including elements nested inside other elements.
     */
    private static List<LayoutElement<?>> elements(View view) {
        List<LayoutElement<?>> found = new ArrayList<LayoutElement<?>>();
        if (view instanceof LayoutElement) {
            found.add((LayoutElement<?>) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(elements(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Returns the first element of the type in list order, or null.
     */
    private static <E> E find(List<LayoutElement<?>> elements, Class<E> type) {
        for (LayoutElement<?> element : elements) {
            if (type.isInstance(element)) {
                return type.cast(element);
            }
        }
        return null;
    }

    /**
     * Waits for the reader to show an element of the type on its page.
     */
    private static <E> E await(ReaderActivity reader, Class<E> type) throws Exception {
        // The same budget as open: 200 rounds of 25 ms. Returns null if nothing of the type
        // appears in time, which the callers' assertNotNull then reports.
        for (int i = 0; i < 200; i++) {
            E found = find(elements(reader.getReaderView()), type);
            if (found != null) {
                return found;
            }
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /**
     * A depth-first search of any view, returning the view itself when it already matches.
     */
    private static <E> E find(View view, Class<E> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                E found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Lets the reader's background tasks and the main looper run their posted work.
     */
    private static void settle() throws Exception {
        // Forty rounds of 25 ms, about one second of real time. This lets background threads
        // finish and lets their posts to the main looper run.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pageWebViewScriptReadsNoOtherFilesOrOrigins() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), "<webView id=\"w\" x=\"0\" y=\"0\" width=\"100\" height=\"100\"><fileSource path=\"page.html\"/></webView>"));
        LEWebView page = await(reader, LEWebView.class);
        settle();
        // Both file-URL access settings must be off on the page's web view.
        android.webkit.WebSettings settings = find(page, WebView.class).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void quizWithAllItsConnectionDataShowsNoMissingInfoAlert() throws Exception {
        // Every connection field is filled in.
        com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData data = new com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData();
        data.setEndPoint("http://127.0.0.1:8000/xapi/");
        data.setUserName("reader");
        data.setPassword("secret");
        data.setActorName("Ann");
        data.setActorMail("ann@example.org");
        // The singleton is released before and after, so this test gets its own instance bound to
        // a fresh activity and leaves none behind.
        com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizUtils.releaseInstance();
        com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizUtils.getInstance(Robolectric.buildActivity(android.app.Activity.class).setup().get()).showPopupMissingLRSInfo(data);
        com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizUtils.releaseInstance();
        // With no data missing, no dialog is shown.
        org.junit.Assert.assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void sliceRemovedWhileSavingItsScoreStaysQuiet() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), "<slice id=\"sl\" sliceOrientation=\"0\" x=\"0\" y=\"0\" width=\"300\" height=\"200\">"
                + "<imageArray><image><fileSource path=\"a.png\"/></image></imageArray><gameSettings defaultIndex=\"0\"><settings>"
                + "<settings id=\"easy\" maxGameIteration=\"3\" timeScale=\"1\" maxTimeScale=\"2\" sliceNumber=\"3\" maxSliceNumber=\"5\" sliceMode=\"1\""
                + " imageCount=\"1\" maxImageCount=\"2\" typeId=\"local.gameSettingsSimple\"/></settings></gameSettings></slice>"));
        LESlice slice = await(reader, LESlice.class);
        settle();
        // start, notifyEndOfLoop and saveScore are sent in a row, leading up to saving the score.
        slice.executeGenericParserResult(new AveGenAction("start"), null);
        slice.executeGenericParserResult(new AveGenAction("notifyEndOfLoop"), null);
        slice.executeGenericParserResult(new AveGenAction("saveScore"), null);
        ((ViewGroup) slice.getParent()).removeView(slice);
        slice.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }
}
