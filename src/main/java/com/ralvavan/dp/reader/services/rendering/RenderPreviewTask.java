/*
 * Renders one page of a PDF into a bitmap that fits inside a square of _page.getMaxPreviewSize()
 * pixels while keeping the page's aspect ratio. It returns null if opening, parsing or rendering
 * fails, and it always closes the page and document afterwards.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.ZalteroUtils;
import com.ralvavan.tasks.Task;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.utils.SizeF;

/**
 * Generate a screen size preview, according to ParcelablePage configuration.
 */
public class RenderPreviewTask extends Task<String, Object, Object>
{
    ParcelablePage _page;

    public RenderPreviewTask(ParcelablePage page)
    {
        _page = page;
    }

    @Override
    protected Object process(String path)
    {
        // Render the page to obtain a preview
        PDFPage pdfPage = null;
        Bitmap bmp = null;
        ZalteroUtils.DocumentHolder documentHolder = null;
        try
        {
            documentHolder = ZalteroUtils.createDocumentFromPath(_page.getPdfPath());
            pdfPage = ZalteroUtils.getParsedPage(documentHolder, _page.getPageIndexInPdf(),
                    false);
            SizeF size = pdfPage.getSize();
            int width = _page.getMaxPreviewSize();
            int height = width;
            // The longer side gets the full size. With a size of 400, a 600x800 page gives a ratio
            // of 0.75 and a 300x400 bitmap, and an 800x600 page gives a 400x300 bitmap.
            float ratio = size.getWidth() / size.getHeight();
            if (ratio > 1)
                height = (int) (height * 1 / ratio);
            else
                width = (int) (width * ratio);
            bmp = ZalteroUtils.renderPage(null, pdfPage, 0, 0, width, height, Color.WHITE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The page is closed before its document. Any error while closing is only logged, so a
            // bitmap that was already rendered is still returned.
            try
            {
                if (documentHolder != null)
                {
                    if (pdfPage != null)
                        documentHolder.closePage(pdfPage);
                    documentHolder.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return bmp;
    }
}
