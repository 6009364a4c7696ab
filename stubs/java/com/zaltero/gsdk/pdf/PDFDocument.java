// Stand-in for the Zaltero PDF SDK (com.zaltero.gsdk.pdf): an open PDF document, backed by Apache
// PDFBox's PDDocument.
package com.zaltero.gsdk.pdf;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.utils.FileHandler;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

public class PDFDocument {

    PDDocument mDocument;
    PDFRenderer mRenderer;

    private PDFDocument(long handle) {
    }

    private PDFDocument(PDDocument document) {
        mDocument = document;
        mRenderer = new PDFRenderer(document);
    }

    public static PDFDocument open(FileHandler handler, byte[] password) throws PDFException {
        if (handler == null || handler.getPath() == null) throw new PDFException(-9);
        try {
            String pwd = password == null ? "" : new String(password, "UTF-8");
            return new PDFDocument(PDDocument.load(new File(handler.getPath()), pwd));
        } catch (IOException e) {
            throw new PDFException(3, e);
        }
    }

    public int countPages() throws PDFException {
        checkOpen();
        return mDocument.getNumberOfPages();
    }

    public PDFPage getPage(int index) throws PDFException {
        checkOpen();
        if (index < 0 || index >= mDocument.getNumberOfPages()) throw new PDFException(-9);
        return new PDFPage(this, index);
    }

    public void closePage(PDFPage page) throws PDFException {
        if (page != null) page.mDocument = null;
    }

    public void close() throws PDFException {
        if (mDocument == null) return;
        try {
            mDocument.close();
        } catch (IOException e) {
            throw new PDFException(4, e);
        } finally {
            mDocument = null;
            mRenderer = null;
        }
    }

    private void checkOpen() throws PDFException {
        if (mDocument == null) throw new PDFException(-1);
    }
}
