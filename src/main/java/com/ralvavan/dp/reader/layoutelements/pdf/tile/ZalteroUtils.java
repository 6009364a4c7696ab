/*
 * Wraps the PDF SDK to open documents, parse pages, render page regions into bitmaps and find the
 * rectangles of a search string. The static initializer loads the native libraries, then
 * initializes and unlocks the library once, before any method here runs. A document is opened from
 * a path in one of two ways: through a plain file handler, or through the native openCrypted when
 * the stream factory reports encrypted files. Either way it comes back in a DocumentHolder that
 * must be closed. Parsing and rendering both drive an SDK progress object until it stops reporting
 * 1.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.PDFLibrary;
import com.zaltero.gsdk.pdf.PDFDocument;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.PDFTextPage;
import com.zaltero.gsdk.pdf.PDFTextSearch;
import com.zaltero.gsdk.pdf.PDFTextSelection;
import com.zaltero.gsdk.pdf.Progress;
import com.zaltero.gsdk.pdf.RenderContext;
import com.zaltero.gsdk.pdf.Renderer;
import com.zaltero.gsdk.utils.FileHandler;
import com.zaltero.gsdk.utils.SizeF;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers around the Zaltero PDF SDK. The static block runs once, on first use of the class,
 * and sets up the native libraries and the SDK before any method can run.
 */
public class ZalteroUtils {

    public static final int DEFAULT_WORK_TIME = 10;

    private static final String LICENSE_ID = "YOUR_ZALTERO_LICENSE_ID";
    private static final String UNLOCK_CODE = "YOUR_ZALTERO_UNLOCK_CODE";

    /**
     * Passed to setHalftoneLimit on every render context that renderPage creates.
     */
    public static final int DEFAULT_HALFTONE_THRESHOLD = Integer.MAX_VALUE;
    /**
     * 1024 * 1024 * 32 is 33,554,432 bytes (32 MiB), passed to initialize in the static block.
     */
    public static final int INITIAL_MEMORY = 1024 * 1024 * 32;

    static {
        // Both native libraries are loaded before PDFLibrary is touched and before the native
        // openCrypted can be called. Where the SDK is served without them (the Java stand-in),
        // only openCrypted is unavailable.
        try {
            System.loadLibrary("fsdk_android");
            System.loadLibrary("nfoxit");
        } catch (UnsatisfiedLinkError e) {
            // A failed load is only printed, and class loading goes on to the SDK setup. If the
            // first library fails to load, the second is not attempted.
            e.printStackTrace();
        }
        PDFLibrary lib = PDFLibrary.getInstance();
        try {
            lib.initialize(INITIAL_MEMORY, true);
            lib.unlock(LICENSE_ID, UNLOCK_CODE);
        } catch (PDFException e) {
            // Failures in initialize or unlock are likewise only printed, so the class still
            // finishes loading when the SDK setup fails.
            e.printStackTrace();
        }
    }

    /**
     * Called only from createDocumentFromPath, where a return of 0 counts as success and the two
     * Long arguments are then wrapped as the document and file handler handles.
     */
    private static native int openCrypted(String physicalPath, byte[] key, int len,
                                          int nTimeout, Long handler, Long fileHandlerHandler);

    /**
     * Pairs an open document with the file handler it was opened on, so both are released through
     * one close call.
     */
    public static class DocumentHolder {

        public PDFDocument _document;

        public FileHandler _handler;

        DocumentHolder(PDFDocument document, FileHandler handler) {
            _document = document;
            _handler = handler;
        }

        /**
         * Closes the document before releasing its handler. getPageSize and getSearchRects close
         * their page with closePage before calling this.
         */
        public void close() throws PDFException {
            _document.close();
            _handler.release();
        }

        public void closePage(PDFPage pdfPage) throws PDFException {
            _document.closePage(pdfPage);
        }
    }

    /**
     * Builds a PDFDocument around a native handle through the class's long constructor.
     * setAccessible lets the call succeed even when that constructor is not public, and any
     * reflection failure propagates to the caller.
     */
    private static PDFDocument createDocumentFromHandle(long documentHandle) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<PDFDocument> c = PDFDocument.class;
        Constructor<PDFDocument> constructor = c.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        PDFDocument document = constructor.newInstance(documentHandle);
        return document;
    }

    /**
     * The stream factory's isZaveCrypted picks the opening path. In both cases the caller receives
     * a holder it owns and must close.
     */
    public static DocumentHolder createDocumentFromPath(@NonNull final String path) throws PDFException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        PDFDocument document;
        FileHandler handler;
        // An empty path or a missing file is rejected with IllegalArgumentException only in debug
        // mode; otherwise the path goes straight to the SDK.
        if (ReaderEngineConstants.DEBUG_MODE) {
            if (TextUtils.isEmpty(path)) throw new IllegalArgumentException();
            final File f = new File(path);
            if (!f.exists()) throw new IllegalArgumentException();
        }

        if (!InputStreamFactory.getInstance().isZaveCrypted()) {
            handler = FileHandler.create(path, 1);
            try {
                // The document is opened with a null password.
                document = PDFDocument.open(handler, null);
            } catch (PDFException e) {
                // No holder exists yet to release the handler, so it is released here before the
                // exception is rethrown.
                handler.release();
                throw e;
            }
        } else {
            //Encrypted pdf
            int headerOffset = InputStreamFactory.getInstance().getPdfOffsetCrypted(path);
            // The offset and the key both come from the stream factory for this path. A null key
            // stops opening before openCrypted is ever called.
            byte[] keyByte = InputStreamFactory.getInstance().getPdfDecryptedData(path);
            if (keyByte == null) {//Head not readable
                throw new RuntimeException("openCrypted failed");
            }

            Long documentHandle = new Long(0);
            Long fileHandlerHandle = new Long(0);
            int hr = openCrypted(path, keyByte, headerOffset, 528, documentHandle, fileHandlerHandle);

            // Any nonzero result becomes a RuntimeException. On 0, both handles are wrapped in SDK
            // objects by reflection.
            if (hr != 0) {//Error
                throw new RuntimeException("openCrypted failed");
            } else {
                document = createDocumentFromHandle(documentHandle);
                handler = createFileHandlerFromHandle(fileHandlerHandle);
            }
        }

        return new DocumentHolder(document, handler);
    }

    private static FileHandler createFileHandlerFromHandle(long fileHandlerHandle) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<FileHandler> c = FileHandler.class;
        Constructor<FileHandler> constructor = c.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        FileHandler fileHandler = constructor.newInstance(fileHandlerHandle);
        return fileHandler;
    }

    /**
     * Opens the file, reads one page's size and closes everything again, so each call pays for a
     * full open. A failure in getPage or getSize still runs the finally block.
     */
    public static Constants.Size getPageSize(final String path, final int pageNumber) throws PDFException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        DocumentHolder document = null;
        PDFPage page = null;

        try {
            document = createDocumentFromPath(path);
            page = document._document.getPage(pageNumber);
            SizeF s = page.getSize();
            return new Constants.Size(s.getWidth(), s.getHeight());
        } finally {
            // If createDocumentFromPath threw, document is still null and there is nothing to
            // close. Otherwise the page is closed before the document.
            if (document != null && document._document != null) {
                if (page != null) {
                    document.closePage(page);
                }
                document.close();
            }
        }
    }

    public static PDFPage getParsedPage(@NonNull final DocumentHolder document, final int pageNumber, final boolean isSearching) throws PDFException {
        return getParsedPage(document._document, pageNumber, isSearching);
    }

    /**
     * The returned page stays open and parsed, and the caller closes it through the document's
     * closePage.
     */
    public static PDFPage getParsedPage(@NonNull final PDFDocument document, final int pageNumber, final boolean isSearching) throws PDFException {
        PDFPage page = document.getPage(pageNumber);
        parsePage(page, isSearching);
        return page;
    }

    /**
     * Follows the same open, use and close pattern as getPageSize. The page is parsed in search
     * mode before searchAll reads its text, and the result holds searchAll's flipped rectangles.
     */
    public static List<RectF> getSearchRects(@NonNull final String path, final int pageNumber, @NonNull final String toSearch) throws PDFException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        DocumentHolder document = null;
        PDFPage page = null;

        try {
            document = createDocumentFromPath(path);
            page = ZalteroUtils.getParsedPage(document, pageNumber, true);

            return ZalteroUtils.searchAll(page, toSearch);
        } finally {
            if (document != null && document._document != null) {
                if (page != null) {
                    document.closePage(page);
                }
                document.close();
            }
        }
    }

    /**
     * A page that is already parsed is returned unchanged, and isSearching picks the flag passed
     * to startParse. The progress object is released in the finally block even when parsing
     * throws.
     */
    public static PDFPage parsePage(@NonNull PDFPage page, final boolean isSearching) throws PDFException {
        if (!page.isParsed()) {
            Progress parse = null;
            try {
                parse = page.startParse(isSearching ? 1 : 0);
                // keep going while the parser reports it is to be continued (1)
                int ret = 1;
                while (ret == 1) {
                    ret = parse.continueProgress(0);
                }
            } finally {
                if (parse != null) {
                    parse.release();
                }
            }
        }

        return page;
    }

    public static Bitmap renderPage(@Nullable Bitmap bitmap, @NonNull PDFPage page, int x, int y, int width, int height, @ColorInt int color) throws PDFException {
        // Renders with both scale factors at 1, so the page fills exactly width by height pixels.
        return renderPage(bitmap, page, x, y, width, height, 1, 1, color);
    }

    public static Bitmap renderPage(@Nullable Bitmap bitmap, @NonNull PDFPage page, int x, int y, int width, int height, float xFactor, float yFactor, @ColorInt int color) throws PDFException {
        // The matrix lays the page out at x, y in a box of width * xFactor by height * yFactor,
        // truncated to int, while a new bitmap is only width by height. With width 256 and xFactor
        // 1.5, the page spans 384 pixels across a 256-pixel bitmap, so only part of it fits.
        Matrix matrix = page.getDisplayMatrix(x, y, (int) (width * xFactor), (int) (height * yFactor), 0);
        // A caller-supplied bitmap is drawn into at whatever size it already has. Only a null
        // bitmap leads to a new ARGB_8888 allocation.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Filling with color first leaves that color wherever the page draws nothing, and it wipes
        // earlier content from a reused bitmap.
        bitmap.eraseColor(color);

        Renderer renderer = null;
        RenderContext context = null;
        Progress render = null;
        try {
            renderer = Renderer.create(bitmap);
            context = RenderContext.create();
            context.setMatrix(matrix);
            context.setHalftoneLimit(DEFAULT_HALFTONE_THRESHOLD);
            render = page.startRender(context, renderer, 0);
            // If startRender returns null, the loop is skipped and the filled bitmap is returned
            // as it is.
            if (null != render) {
                // keep going while the renderer reports it is to be continued (1)
                int ret = 1;
                while (ret == 1) {
                    ret = render.continueProgress(0);
                }
            }
            return bitmap;
        } finally {
            // Objects are released in the reverse order of creation, and each null check covers a
            // failure partway through setup.
            if (render != null) {
                render.release();
            }
            if (context != null) {
                context.release();
            }
            if (renderer != null) {
                renderer.release();
            }
        }
    }

    /**
     * Collects every piece rectangle of every match, in the order the search finds them.
     */
    public static List<RectF> searchAll(@NonNull PDFPage page, @NonNull String toSearch) throws PDFException {
        List<RectF> result = new ArrayList<>();

        PDFTextSelection textSelection = null;
        PDFTextSearch search = null;
        PDFTextPage text = null;
        // The page height is read once and used to flip every rectangle.
        SizeF size = page.getSize();
        try {
            text = PDFTextPage.create(page);
            search = text.startSearch(toSearch, 0, 0);

            while (search.findNext()) {
                textSelection = search.getSelection();
                // A null selection ends the search early and keeps the rectangles found so far.
                if (textSelection == null) {
                    break;
                }
                int count = textSelection.countPieces();
                for (int i = 0; i < count; ++i) {
                    RectF next = textSelection.getPieceRect(i);
                    // Each rectangle is mirrored against the page height, which moves the origin
                    // to the top edge. On a page 792 high, a piece with top 700 and bottom 680
                    // becomes top 92 and bottom 112.
                    next = new RectF(next.left, size.getHeight() - next.top, next.right, size.getHeight() - next.bottom);
                    result.add(next);
                }
                // Each selection is released as soon as its pieces are copied, then set to null so
                // the finally block does not release it twice. The finally block only catches a
                // selection left over by an exception.
                textSelection.release();
                textSelection = null;
            }
            return result;
        } finally {
            if (textSelection != null) {
                textSelection.release();
            }
            if (search != null) {
                search.release();
            }
            if (text != null) {
                text.release();
            }
        }
    }
}
