/*
 * Converts a document table of contents into the SDK's table. fromToc copies the reader ID and
 * turns each child of the root TocContent into a top-level item. fromTocContent copies one entry's
 * fields and recurses into its children. Missing children or locations become empty lists, never
 * null.
 */
package com.ralvavan.dp.reader.sdk;

import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.TocInformation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the document's tables of contents into the SDK's.
 */
class TableOfContentUtils {

    static TableOfContentsServiceImpl.TableOfContentNextgen fromToc(TocInformation toc) {
        TableOfContentsServiceImpl.TableOfContentNextgen result = new TableOfContentsServiceImpl.TableOfContentNextgen();
        result.setReaderId(toc.getReaderId());
        List<TableOfContentsServiceImpl.TableOfContentNextgenItem> items = new ArrayList<>();
        // The root TocContent itself becomes no item; a null root or null children leaves an empty
        // item list.
        if (toc.getTocContent() != null && toc.getTocContent().getChildren() != null) {
            for (TocContent child : toc.getTocContent().getChildren()) {
                items.add(fromTocContent(child));
            }
        }
        result.setTableOfContentNextgenItems(items);
        return result;
    }

    /**
     * Recursion depth equals the tree depth, so the children must form a tree without cycles.
     */
    static TableOfContentsServiceImpl.TableOfContentNextgenItem fromTocContent(TocContent tocContent) {
        TableOfContentsServiceImpl.TableOfContentNextgenItem item = new TableOfContentsServiceImpl.TableOfContentNextgenItem();
        item.setId(tocContent.getTocId());
        item.setTitle(tocContent.getTitle());
        item.setSubTitle(tocContent.getSubTitle());
        item.setAuthor(tocContent.getAuthor());
        if (tocContent.getPreview() != null) {
            // The preview string is used as a file path; without one the preview stays unset.
            item.setPreview(new File(tocContent.getPreview()));
        }
        if (tocContent.getDefaultLocation() != null) {
            item.setDefaultLocation(LocationUtils.fromReaderLocation(tocContent.getDefaultLocation()));
        }
        List<Location> locations = new ArrayList<>();
        if (tocContent.getLocations() != null) {
            for (ReaderLocation location : tocContent.getLocations()) {
                locations.add(LocationUtils.fromReaderLocation(location));
            }
        }
        item.setLocations(locations);
        // For a leaf with null children this yields an empty list, so SDK callers can iterate
        // without null checks.
        List<TableOfContentsServiceImpl.TableOfContentNextgenItem> children = new ArrayList<>();
        if (tocContent.getChildren() != null) {
            for (TocContent child : tocContent.getChildren()) {
                children.add(fromTocContent(child));
            }
        }
        item.setChildrenItems(children);
        return item;
    }
}
