/*
 * Checks the two AVE comic readers against the player test comics and against small inline
 * documents. The screen reader, AveXMLReader, yields one AveComic of pages, scenes and shots for
 * each device. The animated reader, AFAveXMLReader, yields a list of AFAveComic whose cinematics
 * carry shot timings, scene transitions and articles. Each test builds a reader, feeds it a byte
 * array, checks the boolean result and then walks the returned model. resource supplies the bytes
 * of a classpath file, and readAnime wraps the animated read of an inline string.
 */
package com.ralvavan.xml;

import com.ralvavan.xml.screen.AveCinematic;
import com.ralvavan.xml.screen.AveComic;
import com.ralvavan.xml.screen.AvePage;
import com.ralvavan.xml.screen.AveXMLReader;
import com.ralvavan.xml.zave.AFAveArticle;
import com.ralvavan.xml.zave.AFAveCinematic;
import com.ralvavan.xml.zave.AFAveComic;
import com.ralvavan.xml.zave.AFAveScene;
import com.ralvavan.xml.zave.AFAveSceneShot;
import com.ralvavan.xml.zave.AFAveSceneTransition;
import com.ralvavan.xml.zave.AFAveXMLReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The AVE comic documents of the test comics (src/test/resources/com/ralvavan/player*), read
 * as the players read them, then the parser's rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ComicDocumentsTest {

    /**
     * Copies a classpath resource into a byte array through a 4 KB buffer, stopping once read no
     * longer returns a positive count. The path is resolved from the class loader's root, so it
     * names the package folders and has no leading slash.
     */
    public static byte[] resource(String path) throws Exception {
        InputStream in = ComicDocumentsTest.class.getClassLoader().getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * Fails the test unless the read returns true, then returns only the first comic of the
     * reader's list. The inline documents here are all ASCII, so getBytes gives the same bytes
     * under any platform charset.
     */
    private static AFAveComic readAnime(String xml) {
        AFAveXMLReader reader = new AFAveXMLReader();
        assertTrue(reader.readXMLByteArray(xml.getBytes()));
        return reader.getComic().get(0);
    }

    @Test
    public void screenDocumentGivesPagesScenesAndShots() throws Exception {
        AveXMLReader reader = new AveXMLReader();
        // The read must return true before getComic is used; the title and the p2 page reference
        // come from the screen player's test comic.
        assertTrue(reader.readXMLByteArray(resource("com/ralvavan/playerscreen/comic/comicInfo.proj")));
        AveComic comic = reader.getComic();
        assertEquals("Two Pages", comic.getComicTitle());
        assertEquals("p2.png", comic.getPageReference("p2").getFileName());

        // Cinematics are looked up by their device type string; the first page of the Screen
        // cinematic is expected to be 600 wide and to hold two scenes.
        AveCinematic screen = comic.getCinematicByDevice("Screen");
        AvePage first = screen.getFirstPage();
        assertEquals(600f, first.getWidth(), 0f);
        assertEquals(2, first.getScenes().size());
        assertEquals(0.5f, first.getScene("s2").getSceneBounds().top, 0f);
        // getNextShot takes the id of the current shot and returns the shot after it in the same
        // scene, so s2a leads to s2b.
        assertEquals("s2b", first.getScene("s2").getNextShot("s2a").getShotID());
        // getNextPage also takes a page id rather than a page; the page after p1 reports position
        // 2.
        assertEquals(2, screen.getNextPage("p1").getPosition());
    }

    @Test
    public void animatedDocumentGivesCinematicShotsAndTransitions() throws Exception {
        AFAveXMLReader reader = new AFAveXMLReader();
        assertTrue(reader.readXMLByteArray(resource("com/ralvavan/playeranime/comic/comicInfo.proj")));
        AFAveComic comic = reader.getComic().get(0);
        assertEquals("test-anime", comic.getComicId());
        assertEquals(2, comic.pageCount());

        // Android-H is read as the landscape device.
        AFAveCinematic cinematic = comic.cinematicForDevice("iPhone-H");
        // Two pages and four scenes are expected for this cinematic, and scenes are looked up by
        // id on the cinematic itself.
        assertEquals(2, cinematic.pageCount());
        assertEquals(4, cinematic.getSceneCount());
        AFAveScene s1 = cinematic.getSceneForID("s1");
        assertEquals(150f, s1.getAbsoluteHeight(), 0f);
        AFAveSceneShot shot = s1.firstShot();
        // The shot's wait and move times come back as floats, 800 and 300, and its easing as the
        // integer 4; the alignment is compared with the AFAveSceneShot top constant.
        assertEquals(800f, shot.waitTime, 0f);
        assertEquals(300f, shot.moveTime, 0f);
        assertEquals(4, shot.moveEasing);
        assertEquals(AFAveSceneShot.AFAveSceneShotAlignmentTop, shot.getAlignment());

        // Transitions are looked up by target scene id, with one lookup for appearing and one for
        // disappearing. s2 appears with a fade_in of 400 and easing 2, and s1's disappear
        // transition reports the disappear direction.
        AFAveSceneTransition appear = cinematic.appearTransitionForTarget("s2");
        assertEquals("fade_in", appear.getType());
        assertEquals(400f, appear.getTime(), 0f);
        assertEquals(2, appear.getEasing());
        assertEquals(AFAveSceneTransition.AFAveSceneTransitionDisappear, cinematic.disappearTransitionForTarget("s1").getDirection());

        // The text scene becomes an article: its text shot for the text mode, its other shot an
        // image of the scene's file for the image viewer.
        AFAveArticle article = cinematic.getArticleForSceneId("t1");
        // The text keeps its markup as a plain string, and the first image is the scene file
        // s3.png; scene s3, which has no text, yields no article.
        assertEquals("<p>The end, told in text.</p>", article.getTextContent().get(0).getText());
        assertEquals("s3.png", article.getImages().get(0).getImagePath());
        assertNull(cinematic.getArticleForSceneId("s3"));
    }

    @Test
    public void parallelThenZoomMakesZoomAndMove() {
        // The document declares iPad-V, yet the test asks for iPhone-V and expects this cinematic,
        // so a portrait device type answers that lookup. Its one scene has two shots: the first
        // pairs parallel with zoom, the second pairs parallel with move and sets align 0.
        String xml = "<aveComicsXML><comic id='c'/><pages><page pageId='p' width='100' height='100'/></pages>"
                + "<cinematics><devices><device type='iPad-V'><pages><page pageId='p'><scenes>"
                + "<scene id='a' x='0' y='0' width='1' height='1'><shots>"
                + "<shot x='0' y='0' width='1' height='1'><parallel/><zoom time='250' easing='2'/></shot>"
                + "<shot x='0' y='0' width='1' height='1' align='0'><parallel/><move/></shot>"
                + "</shots></scene></scenes></page></pages></device></devices></cinematics></aveComicsXML>";
        AFAveScene scene = readAnime(xml).cinematicForDevice("iPhone-V").getSceneForID("a");
        AFAveSceneShot zoomed = scene.shots.get(0);
        // Parallel followed by zoom gives the zoom-and-move type and takes the zoom element's
        // time, 250; parallel followed by move gives move-and-zoom.
        assertEquals(AFAveSceneShot.AFAveSceneShotZoomAndMove, zoomed.transitionType);
        assertEquals(250f, zoomed.zoomTime, 0f);
        AFAveSceneShot moved = scene.shots.get(1);
        assertEquals(AFAveSceneShot.AFAveSceneShotMoveAndZoom, moved.transitionType);
        // A zero align falls back to the middle; missing times keep their defaults.
        assertEquals(AFAveSceneShot.AFAveSceneShotAlignmentMiddle, moved.getAlignment());
        // Neither shot sets a wait time, so both must carry the same default.
        assertEquals(zoomed.waitTime, moved.waitTime, 0f);
    }

    @Test
    public void dissolveSplitsItsTargetsIntoFadeOutAndFadeIn() {
        // Two scenes sit on a device typed 'Other', with one scene transition over the targets a;b
        // that holds a dissolve of time 600 and easing 3.
        String xml = "<aveComicsXML><comic id='c'/><pages><page pageId='p' width='100' height='100'/></pages>"
                + "<cinematics><devices><device type='Other'><pages><page pageId='p'><scenes>"
                + "<scene id='a' x='0' y='0' width='1' height='1'/><scene id='b' x='0' y='0' width='1' height='1'/>"
                + "</scenes></page></pages><sceneTransitions><sceneTransition targets='a;b' order='-1'>"
                + "<dissolve time='600' easing='3'/></sceneTransition></sceneTransitions>"
                + "</device></devices></cinematics></aveComicsXML>";
        // An unknown device type is taken as landscape.
        AFAveCinematic cinematic = readAnime(xml).cinematicForDevice("iPhone-H");
        // The dissolve is split by target order: a, the first target, gets a fade_out and b, the
        // second, gets a fade_in. The time is checked on the fade_in and the easing on the
        // fade_out.
        AFAveSceneTransition out = cinematic.disappearTransitionForTarget("a");
        AFAveSceneTransition in = cinematic.appearTransitionForTarget("b");
        assertEquals("fade_out", out.getType());
        assertEquals("fade_in", in.getType());
        assertEquals(600f, in.getTime(), 0f);
        assertEquals(3, out.getEasing());
    }

    @Test
    public void disappearTransitionTakesItsMoveTimeAndEasing() {
        // The transition element names its kind and its target, and its only child, move_to_left,
        // carries the time 700 and easing 3.
        String xml = "<aveComicsXML><comic id='c'/><pages><page pageId='p' width='100' height='100'/></pages>"
                + "<cinematics><devices><device type='iPhone-H'><pages><page pageId='p'><scenes>"
                + "<scene id='a' x='0' y='0' width='1' height='1'/><scene id='b' x='0' y='0' width='1' height='1'/>"
                + "</scenes></page></pages><sceneTransitions><sceneTransition targets='a;b'>"
                + "<transition type='disappear' target='a'><move_to_left time='700' easing='3'/></transition>"
                + "</sceneTransition></sceneTransitions></device></devices></cinematics></aveComicsXML>";
        // The type comes from the child element's name, and the time and easing from that child's
        // attributes.
        AFAveSceneTransition out = readAnime(xml).cinematicForDevice("iPhone-H").disappearTransitionForTarget("a");
        assertEquals("move_to_left", out.getType());
        assertEquals(700f, out.getTime(), 0f);
        assertEquals(3, out.getEasing());
    }

    @Test
    public void missingAttributesAndBadXmlAreRefused() {
        // The old format falls back to a width of 480 for a page without one ...
        AFAveComic comic = readAnime("<aveComicsXML><comic id='c'/><pages><page pageId='p' height='10'/></pages></aveComicsXML>");
        assertEquals(480f, comic.pageWithId("p").getPageSize().getWidth(), 0f);
        // ... but a missing height, or a short-format page without a width, fails the read.
        assertFalse(new AFAveXMLReader().readXMLByteArray("<aveComicsXML><c id='c'/><ps><p id='p' h='10'/></ps></aveComicsXML>".getBytes()));
        assertFalse(new AFAveXMLReader().readXMLByteArray("<aveComicsXML><comic id='c'/><pages><page pageId='p' width='10'/></pages></aveComicsXML>".getBytes()));
        // An unclosed document and a null array both make the read return false instead of
        // throwing.
        assertFalse(new AFAveXMLReader().readXMLByteArray("<aveComicsXML><comic id='c'>".getBytes()));
        assertFalse(new AFAveXMLReader().readXMLByteArray(null));

        AveXMLReader screen = new AveXMLReader();
        // A failed screen read leaves getComic null, so callers check the boolean before touching
        // the model.
        assertFalse(screen.readXMLByteArray("<aveComicsXML><comic title='t'/></pages>".getBytes()));
        assertNull(screen.getComic());
        // A scene without its bounds cannot be placed.
        assertFalse(screen.readXMLByteArray(("<aveComicsXML><pages><page pageId='p' width='1' height='1'/></pages>"
                + "<devices><device type='Screen' width='1' height='1' scaleText='1'><pages><page pageId='p'>"
                + "<scenes><scene id='s' x='0' y='0'/></scenes></page></pages></device></devices></aveComicsXML>").getBytes()));
    }

    @Test
    public void aShotTypedByNameIsReadWithItsAlignment() {
        AveXMLReader screen = new AveXMLReader();
        // A shot typed by name, type='zoom', is accepted, and its align attribute comes back
        // unchanged as 101.
        assertTrue(screen.readXMLByteArray(("<aveComicsXML><pages><page pageId='p' width='1' height='1'/></pages>"
                + "<devices><device type='Screen' width='1' height='1' scaleText='1'><pages><page pageId='p'><scenes>"
                + "<scene id='s' x='0' y='0' width='1' height='1'><shots><shot id='a' type='zoom' align='101' x='0' y='0' width='1' height='1'/>"
                + "</shots></scene></scenes></page></pages></device></devices></aveComicsXML>").getBytes()));
        assertEquals(101, screen.getComic().getCinematicByDevice("Screen").getFirstPage().getScene("s").getFirstShot().getAlign());
    }
}
