/*
 * Declares the SDK table of contents service. It gives the tables per reader and their items as a
 * tree. It also offers lookups between locations and items, including the items of another reader
 * matched to given locations or source items.
 */
package com.ralvavan.dp.reader.sdk;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface TableOfContentsService extends Service {
    Map<String, TableOfContent> getAllToc();
    List<String> getItemsFromLocation(Location srcLoc);
    Map<Location, List<TableOfContentItem>> getSourceTocItems(List<Location> locations);
    Map<Location, List<TableOfContentItem>> getTargetTocItems(List<Location> locations, String targetReaderId);
    Map<TableOfContentItem, List<TableOfContentItem>> getTargetTocItemsFromSourceTocItems(List<TableOfContentItem> source, String targetReaderId);
    TableOfContent getToc(String readerId);
    List<TableOfContentItem> getTocItems();

    interface TableOfContent {
        String getReaderId();
        List<TableOfContentItem> getRootItems();
    }

    interface TableOfContentItem {
        String getAuthor();
        List<TableOfContentItem> getChildren();
        Location getDefaultLocation();
        String getId();
        List<Location> getLocations();
        /**
         * Beyond its own locations and default location, an item maps string keys to further
         * target locations.
         */
        Map<String, Location> getTargets();
        File getThumbnail();
        String getTitle();
    }
}
