/*
 * Writes a two-page Letter-size PDF with PDFBox into a temporary folder, then drives ZalteroUtils
 * and the tile classes over it. Every page is drawn the same way: a black rectangle over the lower
 * half and two Helvetica lines, one with Bridge and one with bridge. The tests read a page size,
 * render a page to a small bitmap and probe pixels above and below the black area, search for
 * text, close a page's file under a tile before it renders, and open a file that carries only a
 * PDF header.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import com.ralvavan.dp.reader.model.Constants;
import com.zaltero.gsdk.PDFException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The PDF page jobs of the reader on a small two-page issue PDF made here: page size, rendering a
 * page into a bitmap, search hits (in page order, flipped to top-down) and a broken file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ZalteroUtilsTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so issuePdf can
     * create issue.pdf in every test without a name clash.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String issuePdf() throws Exception {
        File f = tmp.newFile("issue.pdf");
        PDDocument doc = new PDDocument();
        for (int p = 0; p < 2; p++) {
            // Letter is 612 by 792 points, the size the first test expects.
            PDPage page = new PDPage(PDRectangle.LETTER);
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.setNonStrokingColor(0f, 0f, 0f);
            // PDF y runs up from the bottom, so a rectangle from y 0 to 396 covers the lower half
            // of the 792-point page.
            cs.addRect(0, 0, 612, 396);
            cs.fill();
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA, 24);
            // Text starts 700 points up, near the top edge; the later offset of -100 puts the
            // second line at y 600.
            cs.newLineAtOffset(72, 700);
            cs.showText("Bridge design page " + (p + 1));
            cs.newLineAtOffset(0, -100);
            cs.showText("steel bridge");
            cs.endText();
            cs.close();
        }
        doc.save(f);
        doc.close();
        return f.getAbsolutePath();
    }

    @Test
    public void pageSizeAndRender() throws Exception {
        String path = issuePdf();
        // Index 1 asks for the second page; both pages share the Letter size, so 612 by 792 is
        // expected within half a point.
        Constants.Size size = ZalteroUtils.getPageSize(path, 1);
        assertEquals(612, size.width, 0.5);
        assertEquals(792, size.height, 0.5);

        ZalteroUtils.DocumentHolder holder = ZalteroUtils.createDocumentFromPath(path);
        try {
            // 61 and 79 are about a tenth of 612 and 792, so the probe rows 10 and 70 sit at
            // roughly 13 and 89 percent of the page height from the top.
            Bitmap bmp = ZalteroUtils.renderPage(null, ZalteroUtils.getParsedPage(holder, 0, false), 0, 0, 61, 79, Color.WHITE);
            // lower half of the page is filled black, the upper half stays the white background
            assertEquals(Color.WHITE, bmp.getPixel(30, 10));
            assertNotEquals(Color.WHITE, bmp.getPixel(30, 70));
        } finally {
            // The holder is closed in finally so the document is released even when an assert
            // fails.
            holder.close();
        }
    }

    @Test
    public void aTileThatFailsToRenderLetsItsPageClose() throws Exception {
        DocumentPage page = new DocumentPage(new View(RuntimeEnvironment.getApplication()), issuePdf(), 0,
                new Constants.Rect(0, 0, 612, 792), 256, null, new DocumentPage.OnInitializedListener() {
            public void onInitialized(DocumentPage initialized) {
            }
        });
        // The page initialises asynchronously; the listener does nothing and the test polls
        // isInitialized through host.Await instead.
        host.Await.await(page::isInitialized);
        // Takes the first tile of the page's grid at scale 1 and gives it a 256 by 256 ARGB bitmap
        // to draw into.
        Tile tile = page.getGrid(1f).iterator().next();
        tile._bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // the page's file is closed before the tile renders
        page._holder.close();

        // Rendering against a closed holder must fail quietly: doInBackground returns null instead
        // of throwing.
        assertNull(new TileRenderingTask(tile).doInBackground());
        // closing the page takes every permit back
        assertEquals(10, page._closeSemaphore.availablePermits());
    }

    @Test
    public void searchHitsInPageOrderTopDown() throws Exception {
        String path = issuePdf();
        // The search ignores case here: BRIDGE must match both Bridge and bridge on page 0, one
        // hit per line, in line order.
        List<RectF> hits = ZalteroUtils.getSearchRects(path, 0, "BRIDGE");
        assertEquals(2, hits.size());
        // flipped against the page height: the first line (y 700) is nearer the top than the second
        assertTrue(hits.get(0).top < hits.get(1).top);
        // The first line at y 700 lies about 792 - 700 = 92 points from the top once flipped,
        // hence a top under 100, and a bottom below the top shows a positive height after the
        // flip.
        assertTrue(hits.get(0).top < 100 && hits.get(0).bottom > hits.get(0).top);
        // A word absent from the page yields an empty list rather than null.
        assertEquals(0, ZalteroUtils.getSearchRects(path, 1, "tunnel").size());
    }

    @Test
    public void brokenPdfIsAPdfException() throws Exception {
        // The file has a PDF header and nothing after it, so getPageSize must throw PDFException;
        // fail() catches the case where it returns normally.
        File f = tmp.newFile("bad.pdf");
        FileOutputStream out = new FileOutputStream(f);
        out.write("%PDF-1.4 not really".getBytes("UTF-8"));
        out.close();
        try {
            ZalteroUtils.getPageSize(f.getAbsolutePath(), 0);
            fail();
        } catch (PDFException expected) {
        }
    }
}
