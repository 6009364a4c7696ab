/*
 * Renders JPEG previews of the PDF background elements of a document's pages, one at a time, and
 * records each result on its LEBackgroundPDFDescription. render() sets the output folder and the
 * preview width, then addPage() queues each preview that is not yet on disk in _renderPDFList, and
 * renderFirst() starts the chain. Each TaskRendering asks PdfRendererClient for one file on the
 * single-thread executor. Its callback posts to SafeHandler, marks the preview loaded if the file
 * exists, and starts the next task, taking pages after the current page first as set by
 * changeCurrentPage().
 */
package com.ralvavan.dp.reader.services.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.RemoteException;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.TreeSet;

public class RenderPreviewsEngine
{
    /**
     * Search key built by changeCurrentPage(). It marks where _currentSet begins.
     */
    private RenderedPage _playbackHead;
    /**
     * Pages still waiting to be rendered, ordered by article index, index in article, then
     * sub-page index.
     */
    private TreeSet<RenderedPage> _renderPDFList;
    /**
     * Tail view of _renderPDFList starting at the current page. It is null when no such pages
     * remain.
     */
    private TreeSet<RenderedPage> _currentSet;
    private TaskRendering _taskRendering;
    private SingleThreadExecutor _singleThreadExecutor = new SingleThreadExecutor();
    private String _outputDirectoryPath;
    private int _displayWidth;
    /**
     * True while no task chain is running. A page whose resources arrive later uses this flag to
     * restart rendering.
     */
    private boolean _allRendered = true;
    private Context _context;
    
    /**
     * Set under the instance lock by releaseInstance(). Once it is set, a task that starts does
     * nothing.
     */
    private boolean _stopped = false;

    private static RenderPreviewsEngine _instance;

    public static RenderPreviewsEngine getInstance()
    {
        if (_instance == null)
            _instance = new RenderPreviewsEngine();
        return _instance;
    }

    public static void releaseInstance()
    {
        if (_instance != null)
        {
            // Taking this lock waits for any doInBackground() that is still inside its
            // synchronized block to finish before the renderer client is released.
            synchronized (_instance)
            {
                _instance._stopped = true;
                _instance.stopRendering();
                PdfRendererClient.releaseInstance();
                _instance = null;
            }
        }
    }

    public RenderPreviewsEngine()
    {
        _renderPDFList = new TreeSet<RenderedPage>();
    }

    /**
     * Cancels whatever task is running and starts a new chain with the lowest queued page. If the
     * queue is empty, it only marks everything as rendered.
     */
    private void renderFirst()
    {
        _allRendered = !(_renderPDFList.size() > 0);
        if (!_allRendered)
        {
            if (_taskRendering != null)
            {
                _taskRendering.cancelAll();
            }
            RenderedPage renderedPage = _renderPDFList.first();
            _renderPDFList.remove(renderedPage);

            _taskRendering = new TaskRendering(renderedPage);
            _taskRendering.executeOnExecutor(_singleThreadExecutor);
        }
    }

    public void addPage(final Page page)
    {
        // Pages whose resources are not ready yet are deferred to the listener below. Pages that
        // are not a Spread queue nothing.
        if (page.getStatus().isResourcesAvailable())
        {
            if (page instanceof Spread)
            {
                Spread s = (Spread)page;

                Constants.Size svgDocumentSize = s.getSize();

                int numPage = s.getPages().size();
                // A spread with no page list is handled as one page sized like the spread, so its
                // preview is one display width wide.
                if (numPage == 0) numPage = 1;

                int previewSpreadWidth = _displayWidth * numPage;
                int nbPage = 0;
                for (LayoutElementDescription desc : page.getBackgroundElements())
                {

                    Constants.Size pageSize;
                    if (s.getPages().size() > 0)
                    {
                        pageSize = s.getPages().get(nbPage).getSize();
                    }
                    else
                    {
                        pageSize = s.getSize();
                    }

                    // Each page gets its share of a width of _displayWidth per page. Example: a
                    // display width of 1080 and 2 pages give 2160. A 1024-wide page in a 2048-wide
                    // spread gets 1080, and a height of 1366 then gives 1440.
                    int previewWidth = (int)(pageSize.width * previewSpreadWidth / svgDocumentSize.width);
                    int previewHeight = (int)(previewWidth * pageSize.height / pageSize.width);

                    if (desc instanceof LEBackgroundPDFDescription)
                    {

                        // The name holds the size and the page position, for example
                        // 1080x1440_3-2-1.jpg. A preview already rendered at the same size is
                        // reused, and a change of display size leads to a new file.
                        String outputPath = _outputDirectoryPath +
                                File.separator + previewWidth + "x" + previewHeight + "_" + page.getArticleIndex() + "-" +
                                page.getIndexInArticle() + "-" + nbPage + ".jpg";
                        File f = new File(outputPath);


                        LEBackgroundPDFDescription lePdfDescrption = (LEBackgroundPDFDescription)desc;
                        lePdfDescrption.setPreviewWidth(previewWidth);
                        lePdfDescrption.setPreviewHeight(previewHeight);

                        // Only missing files are queued. A file that already exists is attached at
                        // once and marked loaded.
                        if (!f.exists())
                        {
                            _renderPDFList.add(new RenderedPage(outputPath, page, lePdfDescrption, nbPage, previewWidth, previewHeight));
                        }
                        else
                        {
                            lePdfDescrption.setPDFPreviewPath(outputPath);
                            ((LEBackgroundPDFStatus)desc.getStatus()).setPreviewState(Status.LoadState.Loaded);
                        }
                    }
                    // Counts every background element, including ones that are not PDF, so the
                    // count stays aligned with the spread's page list.
                    nbPage++;
                }
            }

        }
        else
        {
            page.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // The listener removes itself first, so the page is added only once even if
                    // the property fires again.
                    page.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), this);
                    addPage(page);
                    // If the previous chain has already drained the queue, nothing would pick up
                    // the new entries, so a new chain is started.
                    if (_allRendered)
                    {
                        renderFirst();
                    }
                }
            });
        }
    }

    public void changeCurrentPage(Page page)
    {
        if (page.getBackgroundElements().size() > 0)
        {
            // On ne prend que les pages background
            LayoutElementDescription desc = page.getBackgroundElements().get(0);
            if (desc instanceof LEBackgroundPDFDescription)
            {
                // Sub-page index 0 makes the key equal to the page's first entry, so the inclusive
                // tailSet starts at that page.
                _playbackHead = new RenderedPage(null, page, (LEBackgroundPDFDescription)desc, 0, 0, 0);
                // The view is backed by _renderPDFList, so taking entries from it also removes
                // them from the full queue.
                _currentSet = (TreeSet<RenderedPage>)_renderPDFList.tailSet(_playbackHead);
                // On verifie qu'il y a des elements dans le tre set
                if (_currentSet.size() == 0) _currentSet = null;
            }
        }
    }


    public void render(Context context, AVEDocument document)
    {
        File fileDoc = new File(document.getDocumentPath());
        _context = context;
        _outputDirectoryPath = document.getDocumentPath() +
                File.separator + ".previews";
        File folder = new File(_outputDirectoryPath);
        if (!folder.exists())
            folder.mkdirs();

        Point size = DeviceUtils.getDisplaySize(context);
        // The shorter screen side is used so previews are the same size in either orientation.
        _displayWidth = Math.min(size.x, size.y);

        for (Article a : document.getArticles())
        {
            for (Page p : a.getLayout(a.getBestLayout(context)).getPages())
            {
                addPage(p);
            }
        }
        renderFirst();
    }

    public void stopRendering()
    {
        // Cancelling stops the chain, because a cancelled task schedules no successor. Clearing
        // the list also empties the _currentSet view.
        if (_taskRendering != null) _taskRendering.cancelAll();
        if (_renderPDFList != null) _renderPDFList.clear();
    }

    class TaskRendering extends Task<RenderedPage, Object>
    {
        public TaskRendering(RenderedPage renderedPage)
        {
            super(renderedPage);
        }

        @Override
        public Object doInBackground()
        {
            // Holding the engine lock during the request lets releaseInstance() wait for it and
            // makes the _stopped check reliable.
            synchronized (RenderPreviewsEngine.this)
            {
                if(RenderPreviewsEngine.this._stopped)
                {
                    return null;
                }
                PdfRendererClient pdfRendererClient = PdfRendererClient.getInstance(_context);
                if (pdfRendererClient != null)
                {
                    String pdfPath = _data._pdfDescription.getFileSource().getAbsoluteFilePath();
                    String outputPath = _data._outputPath;
                    pdfRendererClient.getPageBitmap(pdfPath, outputPath, _data._pdfDescription.getPageIndex(), _data._width, _data._height, new RendererListener()
                    {
                        @Override
                        public void onException(Exception e)
                        {
                            if(e instanceof  RemoteException)
                            {
                                // A RemoteException retries the same page on a new task. Any other
                                // exception skips to the next page.
                                RenderPreviewsEngine.this.new TaskRendering(_data).executeOnExecutor(_singleThreadExecutor);
                            }
                            else
                            {
                                // Uses the planned output path, so the existence check below
                                // decides whether the preview is marked loaded, and the chain
                                // moves on.
                                onRendered(_data._outputPath);
                            }
                        }

                        @Override
                        public void onRendered(final String outputPath)
                        {
                            // A null path skips this page and continues with the next one.
                            if(outputPath == null)
                            {
                                Log.d("RenderPreviewsEngine", "Skipping preview rendering, as output path was null for "+_data._pdfDescription.getFileSource().getAbsoluteFilePath() + ", with page id "+  _data._pdfDescription.getPageIndex());
                                onRendered(_data._outputPath);
                                return;
                            }
                            // The file is checked here, before posting, so the posted code only
                            // applies the result.
                            final boolean hasBeenRendered = new File(outputPath).exists();
                            SafeHandler.getInstance().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (hasBeenRendered)
                                    {
                                        _data._pdfDescription.setPDFPreviewPath(outputPath);
                                        ((LEBackgroundPDFStatus)_data._pdfDescription.getStatus()).setPreviewState(Status.LoadState.Loaded);
                                    }

                                    // A cancelled task stops the chain here. The next page is
                                    // never scheduled, and renderFirst() or a later start takes
                                    // over.
                                    if (!isCancelled())
                                    {
                                        Task taskRendering = null;
                                        // Pages from the current page onward come first. When they
                                        // run out, rendering goes back to the start of the
                                        // remaining queue, and _currentSet is cleared so this
                                        // branch is used from then on.
                                        if (_currentSet == null || _currentSet.size() == 0)
                                        {
                                            if (_renderPDFList.size() > 0)
                                            {
                                                RenderedPage page = _renderPDFList.first();
                                                _renderPDFList.remove(page);
                                                taskRendering = new TaskRendering(page);
                                                _currentSet = null;
                                            }
                                            else
                                            {
                                                // The queue is empty, so a later addPage() listener
                                                // may start a new chain.
                                                _allRendered = true;
                                            }
                                        }
                                        else
                                        {
                                            RenderedPage page = _currentSet.first();
                                            // Removing through the view also takes the page out of
                                            // _renderPDFList, so it cannot be rendered twice.
                                            _currentSet.remove(page);
                                            taskRendering = new TaskRendering(page);
                                        }
                                        if (taskRendering != null)
                                            taskRendering.executeOnExecutor(_singleThreadExecutor);
                                   }
                                }
                            });


                        }

                        @Override
                        public void onRendered(Bitmap result)
                        {
                            ///Useless
                        }

                    });
                }
            }
            return null;
        }

        @Override
        public void postExecute(Object result)
        {
        }
    }

    /**
     * One preview job: where to write it, which description to update, and the pixel size to
     * request.
     */
    class RenderedPage implements Comparable<RenderedPage>
    {
        Page _page;
        LEBackgroundPDFDescription _pdfDescription;
        boolean _isRendered = false;
        String _outputPath;
        int _pageIndex;

        int _width, _height;

        public RenderedPage(String outputPath, Page page, LEBackgroundPDFDescription pdfDescription, int pageIndex,
                int width, int height)
        {
            this._outputPath = outputPath;
            this._page = page;
            this._pageIndex = pageIndex;
            this._pdfDescription = pdfDescription;
            this._width = width;
            this._height = height;
        }

        /**
         * Entries with the same article index, index in article and sub-page index compare equal,
         * so TreeSet.add ignores a second one for the same sub-page.
         */
        @Override
        public int compareTo(RenderedPage another)
        {
            int result = Integer.valueOf(_page.getArticleIndex()).compareTo(another._page.getArticleIndex());

            if (result == 0)
            {
                result = Integer.valueOf(_page.getIndexInArticle()).compareTo(another._page.getIndexInArticle());
                if (result == 0)
                {
                    result = Integer.valueOf(_pageIndex).compareTo(another._pageIndex);
                }
            }
            return result;
        }

    }
}
