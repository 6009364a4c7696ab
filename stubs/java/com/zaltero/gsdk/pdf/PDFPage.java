// Stand-in for the Zaltero PDF SDK (com.zaltero.gsdk.pdf): one page of a PDFDocument. Parsing collects
// the page's characters and their boxes (PDFBox text stripper); rendering draws the page with PDFBox
// into a java.awt image and copies the pixels into the target android Bitmap.
package com.zaltero.gsdk.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.utils.SizeF;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class PDFPage {

    PDFDocument mDocument;
    final int mIndex;
    /** Characters of the page, with their boxes in PDF space (y up; top > bottom). */
    List<String> mChars;
    List<RectF> mBoxes;

    PDFPage(PDFDocument document, int index) {
        mDocument = document;
        mIndex = index;
    }

    private PDFDocument document() throws PDFException {
        if (mDocument == null || mDocument.mDocument == null) throw new PDFException(-1);
        return mDocument;
    }

    public int getIndex() {
        return mIndex;
    }

    public SizeF getSize() throws PDFException {
        PDRectangle box = document().mDocument.getPage(mIndex).getCropBox();
        int rotation = document().mDocument.getPage(mIndex).getRotation();
        if (rotation % 180 != 0) return new SizeF(box.getHeight(), box.getWidth());
        return new SizeF(box.getWidth(), box.getHeight());
    }

    public boolean isParsed() {
        return mChars != null;
    }

    public Progress startParse(int flags) throws PDFException {
        document();
        return new Progress(new Progress.Job() {
            @Override
            public void run() throws PDFException {
                parse();
            }
        });
    }

    void parse() throws PDFException {
        if (mChars != null) return;
        final float height = getSize().getHeight();
        final List<String> chars = new ArrayList<>();
        final List<RectF> boxes = new ArrayList<>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) throws IOException {
                    for (TextPosition p : positions) {
                        float top = p.getYDirAdj() - p.getHeightDir();
                        chars.add(p.getUnicode());
                        boxes.add(new RectF(p.getXDirAdj(), height - top, p.getXDirAdj() + p.getWidthDirAdj(), height - p.getYDirAdj()));
                    }
                }

                @Override
                protected void writeWordSeparator() throws IOException {
                    chars.add(" ");
                    boxes.add(null);
                }

                @Override
                protected void writeLineSeparator() throws IOException {
                    chars.add("\n");
                    boxes.add(null);
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(mIndex + 1);
            stripper.setEndPage(mIndex + 1);
            stripper.writeText(document().mDocument, new StringWriter());
        } catch (IOException e) {
            throw new PDFException(6, e);
        }
        mChars = chars;
        mBoxes = boxes;
    }

    /** The matrix that maps PDF page space (y up) onto the device rectangle (x, y, width, height). */
    public Matrix getDisplayMatrix(int x, int y, int width, int height, int rotate) throws PDFException {
        SizeF size = getSize();
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{width / size.getWidth(), 0, x, 0, -height / size.getHeight(), y + height, 0, 0, 1});
        return matrix;
    }

    public Progress startRender(final RenderContext context, final Renderer renderer, int flags) throws PDFException {
        document();
        if (context == null || renderer == null || context.mMatrix == null) throw new PDFException(-9);
        return new Progress(new Progress.Job() {
            @Override
            public void run() throws PDFException {
                render(context.mMatrix, renderer.mBitmap);
            }
        });
    }

    private void render(Matrix matrix, Bitmap bitmap) throws PDFException {
        float[] v = new float[9];
        matrix.getValues(v);
        float pageHeight = getSize().getHeight();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        // PDFBox clears the page area with the background colour first: draw the page on a
        // transparent layer, then over the bitmap's own contents.
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = layer.createGraphics();
        try {
            g.setBackground(new java.awt.Color(0, 0, 0, 0));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // device = (px * sx + tx, py * sy + ty) with py pointing up; PDFBox draws with y down
            g.translate(v[Matrix.MTRANS_X], pageHeight * v[Matrix.MSCALE_Y] + v[Matrix.MTRANS_Y]);
            g.scale(v[Matrix.MSCALE_X], -v[Matrix.MSCALE_Y]);
            document().mRenderer.renderPageToGraphics(mIndex, g);
        } catch (IOException e) {
            throw new PDFException(7, e);
        } finally {
            g.dispose();
        }
        Graphics2D target = image.createGraphics();
        target.drawImage(layer, 0, 0, null);
        target.dispose();
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
