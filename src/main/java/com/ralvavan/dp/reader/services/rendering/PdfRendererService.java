package com.ralvavan.dp.reader.services.rendering;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.ZalteroUtils;
import com.ralvavan.utils.cache.ReusedBitmapCache;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.zaltero.gsdk.pdf.PDFPage;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * This Class is a remote service which render PDF pages
 * To use this service you can take a look into PdfRendererClient class or do :
 * ServiceConnexionObject c = new ServiceConnexionObject() {...}
 * Intent i = new Intent(context, PdfRendererService.class);
 * context.bindService(i, c, Context.BIND_AUTO_CREATE);
 *
 * Then once the service is connected, you will be able to use the binded AIDL's methods
 *
 * IMPORTANT : when using any of PdfRendererService functionalities, just to take care to bind and unbind the service
 * eg in every create: context.bindService(i, c, Context.BIND_AUTO_CREATE);
 * eg in every destroy: context.unbindService(c);
 */
public class PdfRendererService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same stub.
        return myRemoteServiceStub;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Releases the stream factory that initialize set up.
        super.onDestroy();
        // We should  release input stream here
        InputStreamFactory.release();
    }

    protected IPdfRenderer.Stub myRemoteServiceStub = new IPdfRenderer.Stub()
    {
        @Override
        public void getPageBitmap(String sourcePath, String outputPath, int pageIndex, int width, int height)
        {
            long start = 0;
            // Timing and the rendering log only run in debug mode.
            if (ReaderEngineConstants.DEBUG_MODE) {
                start = System.currentTimeMillis();
                Log.e("Debug", "Start rendering " + sourcePath + " page " + pageIndex);
            }

            ZalteroUtils.DocumentHolder document = null;
            PDFPage page = null;
            FileOutputStream fos = null;
            try
            {
                File pdfFile = new File(sourcePath);
                // Nothing is rendered when the PDF is not accessible anymore
                if(pdfFile.exists()) {
                    document = ZalteroUtils.createDocumentFromPath(sourcePath);
                    page = ZalteroUtils.getParsedPage(document, pageIndex, false);
                    // Reuses a cached bitmap of exactly this size. A reused one is erased to
                    // opaque white, and a new one is created blank.
                    Bitmap bmp = ReusedBitmapCache.getInstance().remove(width, height);
                    if (bmp == null) {
                        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    } else {
                        bmp.eraseColor(0xFFFFFFFF);
                    }

                    // The last argument is the opaque white background. renderPage may return
                    // null, in which case nothing is written.
                    bmp = ZalteroUtils.renderPage(bmp, page, 0, 0, width, height, 0xFFFFFFFF);

                    if(bmp != null) {
                        fos = new FileOutputStream(outputPath);

                        // JPEG at quality 95 drops the alpha channel. An existing file at
                        // outputPath is overwritten.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    }
                    // Returned to the cache for the next render of the same size.
                    ReusedBitmapCache.getInstance().add(bmp);
                }

            }
            catch(Exception e) {
                // Every failure is only logged, so the client's call always returns normally.
                e.printStackTrace();
            }
            finally {
                // The output stream is closed first, then the page, then the document.
                IOUtils.closeQuietly(fos);
                // Page and document are closed only when the native document handle exists.
                if(document != null && document._document != null) {
                    try {
                        if(page != null) {
                            document.closePage(page);
                        }
                        document.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (ReaderEngineConstants.DEBUG_MODE) {
                Log.e("Debug", "Rendered in: " + (System.currentTimeMillis() - start) + "ms");
            }
        }

        @Override
        public void initialize(String key, String documentPath) {
            // Sets up the factory with the document path and key. A later onDestroy releases it.
            InputStreamFactory.getInstance(documentPath, key);
        }
    };
}
