/*
 * Shows which table-of-contents items of a second "target" reader match the locations being
 * displayed, and jumps to one when it is picked. onCreateView must run first: it fetches the
 * services, registers this object for navigation events, picks one source reader (type 0) and one
 * target reader (type 2), and inflates the overlay view. Each onNewLocations turns the matching
 * target items into article DTOs that carry the current theme and this object as listener. The
 * view lists them, and a click comes back through onArticleClicked. onReaderFinish unregisters the
 * navigation listener.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.overlay.OverlayView;
import com.ralvavan.dp.reader.reflownextgen.dto.ReflowArticleDTO;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.ReaderManagerService;
import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReflowNextgenOverlayController implements OverlayView.OverlayController, NavigatorService.NavigationListener, ReflowArticleDTO.ReflowArticleListener
{

    private ReflowNextgenOverlayView _view = null;
    private NavigatorService _navigatorService;
    private TableOfContentsService _tableOfContentsService;
    private ReaderManagerService _readerManagerService;
    private ReaderManagerService.Reader _sourceReader;
    private ReaderManagerService.Reader _targetReader;
    private UserInterfaceService _uiService;

    @Override
    public void onApplyReaderInsets(Rect rect)
    {
        ((ReflowNextgenOverlayView) _view).applyReaderInsets(rect);
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme)
    {
        // Needs _view, so it only works after onCreateView has inflated it.
        theme.apply(_view);
    }

    @Override
    public void onArticleClicked(ReflowArticleDTO reflowArticle, Point targetReaderNewLocation)
    {
        // Only the first location returned for the target reader is used; with none (no link to
        // the target reader) the reader stays where it is.
        List<Location> targetLocations = _readerManagerService.adaptLocationForReader(_targetReader.getID(), reflowArticle.getTableOfContentItem().getDefaultLocation());
        if (!targetLocations.isEmpty())
            _navigatorService.goTo(targetLocations.get(0), true, targetReaderNewLocation);
        // Runs whether or not a target location was found, so the article sheet always closes on a
        // click.
        _view.resetView();
    }

    @NonNull
    @Override
    public View onCreateView(AVEReaderContext AVEReaderContext, ViewGroup parent)
    {
        // Service ids: 0 navigator, 3 table of contents, 1 reader manager, 9 user interface
        _navigatorService = (NavigatorService) AVEReaderContext.getReaderService(0);
        // Registered before the readers are resolved, so an early onNewLocations can arrive while
        // a reader field is still null; the null check there covers that.
        _navigatorService.addNavigationListener(this);
        _tableOfContentsService = (TableOfContentsService) AVEReaderContext.getReaderService(3);
        _readerManagerService = (ReaderManagerService) AVEReaderContext.getReaderService(1);
        _uiService = (UserInterfaceService) AVEReaderContext.getReaderService(9);

        // With several readers of a type, the one kept is whichever the map yields first, so the
        // choice follows the map's iteration order.
        Map<String, ReaderManagerService.Reader> readers = _readerManagerService.getReadersByTypes(new int[]{0});
        if (!readers.isEmpty())
        {
            _sourceReader = readers.values().iterator().next();
        }

        Map<String, ReaderManagerService.Reader> targetReaders = _readerManagerService.getReadersByTypes(new int[]{2});
        if (!targetReaders.isEmpty())
        {
            _targetReader = targetReaders.values().iterator().next();
        }

        // attachToRoot is false, so the caller adds the returned view to the parent itself.
        _view = (ReflowNextgenOverlayView) LayoutInflater.from(AVEReaderContext).inflate(R.layout.afdpreader_reflow_nextgen_overlay_layout, parent, false);

        return _view;
    }

    @Override
    public void onNewLocations(@NonNull List<Location> locations, boolean isPlayingDPSM)
    {
        // Without both a source and a target reader nothing is updated, and the view keeps what it
        // last showed.
        if (_sourceReader == null || _targetReader == null)
        {
            return;
        }

        // Only the map's values are used; which location produced which item is discarded.
        Map<Location, List<TableOfContentsService.TableOfContentItem>> targetTocItems = _tableOfContentsService.getTargetTocItems(locations,_targetReader.getID());

        // An empty or null result does not clear the view, so the previous articles stay listed.
        if (targetTocItems == null || targetTocItems.isEmpty())
        {
            return;
        }

        // A HashSet collapses DTOs equal under ReflowArticleDTO's equals, such as one item reached
        // from two locations, but the resulting list has no defined order.
        Set<ReflowArticleDTO> reflowArticleDTOSet = new HashSet<>();
        List<TableOfContentsService.TableOfContentItem> tocItems;
        for (Iterator<List<TableOfContentsService.TableOfContentItem>> iterator = targetTocItems.values().iterator(); iterator.hasNext(); )
        {
            tocItems = iterator.next();

            for (TableOfContentsService.TableOfContentItem tocItem : tocItems)
            {
                ReflowArticleDTO dto = new ReflowArticleDTO();
                dto.setTableOfContentItem(tocItem);
                // The theme is copied into each DTO when it is built, so a later theme change
                // reaches these DTOs only on the next location update.
                dto.setTheme(_uiService.getTheme());
                dto.setListener(this);
                reflowArticleDTOSet.add(dto);
            }
        }

        _view.setArticles(new ArrayList<>(reflowArticleDTOSet));
    }

    @Override
    public void onReaderFinish()
    {
        // Without this the navigator would keep calling a controller whose reader has finished.
        _navigatorService.removeNavigationListener(this);
    }
}
