package com.ralvavan.dp.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.dp.reader.engine.IReaderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * A small magazine issue package (one article, three pages, a table of contents naming page 2),
 * opened the way the app opens a downloaded issue: through ReaderFactory.
 */
class ReaderTestSupport {

    static File issuePackage(File dir) throws Exception {
        write(new File(dir, "documentInfo.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<documentInfo><readers><reader id=\"mag\" type=\"Mag\" fileName=\"magazine.xml\" startReader=\"true\""
                + " navigationDocument=\"links.json\"/></readers></documentInfo>");
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            pages.append("<page id=\"p").append(i + 1).append("\" index=\"").append(i).append("\" width=\"768\" height=\"1024\"/>");
        }
        write(new File(dir, "magazine.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<magazine><infos><layouts><layout id=\"portrait\" width=\"768\" height=\"1024\" orientation=\"1\"/></layouts></infos>"
                + "<articles><article id=\"a1\" title=\"Article 1\"><layouts><layout id=\"portrait\">" + pages
                + "</layout></layouts></article></articles></magazine>");
        write(new File(dir, "links.json"), "{\"navigations\":{\"mag\":{\"content\":[{\"tocId\":\"t2\",\"title\":\"Page two\","
                + "\"default_location\":{\"type\":\"position\",\"location\":\"0/1/0\"},"
                + "\"locations\":[{\"type\":\"position\",\"location\":\"0/1/0\"}]}]}}}");
        return dir;
    }

    /**
     * The kind of issue the app sells: a PDF reader over a three-page PDF (text "Bridge page N"
     * and a word of its own: anchor, girder, cable), with a table of contents naming the second page.
     */
    static File pdfIssuePackage(File dir) throws Exception {
        write(new File(dir, "documentInfo.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<documentInfo><readers><reader id=\"pdf\" type=\"PDF\" fileName=\"pdf.xml\" startReader=\"true\""
                + " navigationDocument=\"links.json\"/></readers></documentInfo>");
        org.apache.pdfbox.pdmodel.PDDocument pdf = new org.apache.pdfbox.pdmodel.PDDocument();
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle.LETTER);
            pdf.addPage(page);
            org.apache.pdfbox.pdmodel.PDPageContentStream text = new org.apache.pdfbox.pdmodel.PDPageContentStream(pdf, page);
            text.beginText();
            text.setFont(org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA, 24);
            text.newLineAtOffset(72, 700);
            text.showText("Bridge page " + (i + 1) + " " + new String[]{"anchor", "girder", "cable"}[i]);
            text.endText();
            text.close();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(6, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(dir, "thumb" + i + ".png"));
            pages.append("<page pageId=\"").append(i).append("\" fileName=\"issue.pdf\" indexInPdf=\"").append(i)
                    .append("\" thumbnail=\"thumb").append(i).append(".png\" width=\"612\" height=\"792\"/>");
        }
        pdf.save(new File(dir, "issue.pdf"));
        pdf.close();
        write(new File(dir, "pdf.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?><document><pages>" + pages + "</pages><structure_info/></document>");
        write(new File(dir, "links.json"), "{\"navigations\":{\"pdf\":{\"content\":[{\"tocId\":\"t2\",\"title\":\"Page two\","
                + "\"default_location\":{\"type\":\"position\",\"location\":\"1/0/0\"},"
                + "\"locations\":[{\"type\":\"position\",\"location\":\"1/0/0\"}]}]}}}");
        return dir;
    }

    /**
     * Adds a guided reading to a PDF issue: a reading motion of type 711 over two scenes of its
     * first page (in fractions of the page): a line at its top left (s1), then one at its bottom right (s2).
     */
    static File withReadingMotions(File dir) throws Exception {
        File xml = new File(dir, "pdf.xml");
        String scenes = "";
        for (int i = 1; i <= 2; i++) {
            String rect = "x=\"" + (i * 0.5 - 0.45) + "\" y=\"" + (i * 0.9 - 0.9) + "\" width=\"0.4\" height=\"0.1\"";
            scenes += "<scene id=\"s" + i + "\" " + rect + "><shot id=\"h" + i + "\" type=\"1\" " + rect + "/></scene>";
        }
        write(xml, new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8").replace("<structure_info/>",
                "<structure><page pageId=\"0\">" + scenes + "</page><reader type=\"711\" scene_list=\"s1,s2\"><smartReading/></reader>"
                        + "</structure><structure_info/>"));
        return dir;
    }

    /**
     * Adds a gallery to an issue: gallery.xml with its description folder, one sort and two images.
     */
    static File withGallery(File dir) throws Exception {
        new File(dir, "galleryDesc").mkdirs();
        StringBuilder images = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(dir, "img" + i + ".png"));
            images.append("<image x=\"0\" y=\"0\" width=\"60\" height=\"40\" _displayName=\"img").append(i).append("\" fileName=\"img")
                    .append(i).append(".png\" galleryScale=\"1\"><thumbSource path=\"img").append(i).append(".png\"/><data><author>Author ").append(i).append("</author></data></image>");
        }
        write(new File(dir, "gallery.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?><gallery><layout folder=\"galleryDesc\">"
                + "<groups height=\"100\"><group image=\"group.png\" separator=\"separator.png\"/></groups><slider width=\"200\"/></layout>"
                + "<sort sort=\"author\" name=\"Author\"/>" + images + "</gallery>");
        return dir;
    }

    static void write(File file, String content) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    /**
     * The intent ReaderFactory resolves for a document folder.
     */
    static Intent readerIntent(File dir) throws Exception {
        final Intent[] resolved = new Intent[1];
        final Exception[] failure = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        ReaderFactory factory = new ReaderFactory(RuntimeEnvironment.getApplication(), dir.getPath());
        factory.enableGlasspane();
        factory.start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent intent) {
                resolved[0] = intent;
                done.countDown();
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                failure[0] = e;
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        if (failure[0] != null) {
            throw failure[0];
        }
        return resolved[0];
    }

    /**
     * Starts the reader on the intent and waits until it has parsed its document (or given up).
     */
    static ActivityController<ReaderActivity> open(Intent intent) throws Exception {
        // The package hash that the catalogue gives for a downloaded issue, unless the test gives one.
        if (!intent.hasExtra("ExtraAndroidHash")) {
            intent.putExtra("ExtraAndroidHash", CatalogueServer.androidHash(intent.getStringExtra("ExtraIssueID"), new File(intent.getStringExtra("ExtraDocumentPath"))));
        }
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        ReaderActivity reader = controller.get();
        for (int i = 0; i < 200 && reader.getReaderView() == null && !reader.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
        return controller;
    }

    /**
     * The reader with the bars the app hands it (KioskUtils.startReader), over an app that has set
     * up its image pipeline (Fresco) as EBApp does.
     */
    static ReaderActivity openWithAppBars(File dir) throws Exception {
        initImagePipeline();
        Intent intent = readerIntent(dir);
        String glasspane = "com.pelnenex.gongchengshibaodian.reader.glasspane.";
        intent.putExtra("ExtraGlasspaneBars", new String[]{glasspane + "CustomToolbar", glasspane + "CustomBookmarksBar",
                glasspane + "CustomSearchBar", glasspane + "TableOfContentBar", glasspane + "CustomThumbnailsBrowseBar",
                glasspane + "reflow.ReflowBar", "com.ralvavan.dp.reader.glasspane.SettingsBar"});
        return open(intent).get();
    }

    /**
     * The image pipeline (Fresco) that EBApp sets up at the app's start.
     */
    static void initImagePipeline() {
        if (!com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
            com.facebook.drawee.backends.pipeline.Fresco.initialize(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * The views under root that are of the given type, or that show the given text, in tree order.
     */
    static <T extends View> java.util.List<T> find(View root, Class<T> type, String text) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        if (type.isInstance(root) && (text == null || root instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) root).getText()))) {
            found.add(type.cast(root));
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((android.view.ViewGroup) root).getChildAt(i), type, text));
            }
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Lets the reader's page animations run to their end: they advance when the views are drawn,
     * which a test does not do by itself.
     */
    static void settle(android.app.Activity reader) {
        View root = reader.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 120; i++) {
            idleFor(16);
            root.draw(new Canvas(bitmap));
        }
    }
}
