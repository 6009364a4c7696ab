/*
 * Converts between the SDK Location classes and the reader model's ReaderLocation classes, for
 * single values, lists and type codes. toReaderLocation and fromReaderLocation switch on each
 * side's type code, cast to the matching subclass and copy the identifying value plus the reader
 * id, throwing RuntimeException for a code they do not handle. Other helpers build a page position
 * from a Page, resolve a page location to a Page, group locations by reader id and format a
 * location as a string id.
 */
package com.ralvavan.dp.reader.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.ArticleLocation;
import com.ralvavan.dp.reader.model.locations.ElementLocation;
import com.ralvavan.dp.reader.model.locations.InternalPagePositionLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocationAbstract;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.locations.SceneLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationUtils {
    /**
     * Converts in input order; an unsupported element throws and no partial list is returned.
     */
    public static List<Location> fromReaderLocations(List<ReaderLocation> locations) {
        List<Location> l = new ArrayList<>();
        for (ReaderLocation loc: locations) {
            l.add(fromReaderLocation(loc));
        }
        return l;
    }

    public static List<ReaderLocation> toReaderLocations(List<Location> locations) {
        List<ReaderLocation> l = new ArrayList<>();
        for (Location loc: locations) {
            l.add(toReaderLocation(loc));
        }
        return l;
    }

    /**
     * Classe les locations par readerId, en les cast en ReaderLocations dans la foulée et en utilisant le defaultReaderId si non spécifié par la location.
     *
     *
     * @param locations list
     * @param defaultReaderId value
     * @return a not null value
     */
    @NonNull
    public static Map<String, List<ReaderLocation>> mapLocationsByReaderId(@NonNull List<Location> locations, @NonNull String defaultReaderId) {
        // Example: [A on r1, B with a null id, C on r1] with default d gives {r1: [A, C], d: [B]};
        // order within each list follows the input.
        Map<String, List<ReaderLocation>> map = new HashMap<>();
        for (Location loc : locations) {
            ReaderLocation rLoc = toReaderLocation(loc);
            // The id is read back from the converted value, which toReaderLocation sets from the
            // SDK location's reader id.
            String id = rLoc.getReaderId();
            if (id == null) {
                id = defaultReaderId;
            }
            List<ReaderLocation> l = map.get(id);
            if (l == null) {
                l = new ArrayList<>();
                l.add(rLoc);
                map.put(id, l);
            } else {
                l.add(rLoc);
            }
        }
        return map;
    }


    public static Location cloneLocation(Location location) {
        // Keeps the same reader id; cloneForNewReaderID defines what is copied.
        return cloneLocation(location, location.getReaderID());
    }

    public static Location cloneLocation(Location location, String readerID) {
        return location.cloneForNewReaderID(readerID);
    }

    public static Location.PagePositionLocation fromPage(@NonNull String readerID, @NonNull Page page) {
        // Maps the page's article index to section, its index in the article to page and its index
        // in the spread to subpage.
        return new Location.PagePositionLocation(readerID, page.getArticleIndex(), page.getIndexInArticle(), page.getIndexInSpread());
    }

    /**
     * Retourne la page correspondant à une location
     *
     * @return null si l'argument n'est pas une location de page
     */
    @Nullable
    public static Page getPageFromLocation(@NonNull Location location, AVEDocument doc, Context ctx) {
        // Only page positions name a single page; anchor, scene, element and article locations
        // give null without touching the document.
        switch(location.getType()) {
            case Location.TYPE_PAGE_POSITION :
                return doc.getPageForLocation(ctx, LocationUtils.toReaderLocation((Location.PagePositionLocation) location));
            default :
                return null;
        }
    }

    public static ReaderLocation toReaderLocation(Location location) {
        ReaderLocation out;
        switch(location.getType()) {
            case Location.TYPE_PAGE_POSITION :
                Location.PagePositionLocation ppl = (Location.PagePositionLocation) location;
                // Page positions pass section, page and subpage in that order to the model
                // constructor.
                out = new PagePositionLocation(ppl.getSection(), ppl.getPage(), ppl.getSubPage());
            break;

            case Location.TYPE_ANCHOR :
                out = new AnchorLocation(((Location.AnchorLocation) location).getAnchor());
            break;

            case Location.TYPE_SCENE :
                out = new SceneLocation(((Location.SceneLocation) location).getScene());
            break;

            case Location.TYPE_ELEMENT :
                out = new ElementLocation(((Location.ElementLocation) location).getElement());
            break;

            case Location.TYPE_ARTICLE :
                out = new ArticleLocation(((Location.ArticleLocation) location).getArticle());
            break;

            default:
                throw new RuntimeException("Couldn't convert location: " + location.toString());
        }
        // The reader id is copied for every type, including a null one.
        out.setReaderId(location.getReaderID());
        return out;
    }

    public static Location fromReaderLocation(ReaderLocation location) {
        Location out;
        String readerID = location.getReaderId();
        // Model codes 0 to 4 match the Location.TYPE_ constants. Code -1, the internal page
        // position, also becomes an SDK PagePositionLocation, so converting it back through
        // toReaderLocation gives a plain model PagePositionLocation.
        switch(location.getLocationType()) {
            // article
            case 4 :
                ArticleLocation a = (ArticleLocation) location;
                out = new Location.ArticleLocation(readerID, a.getArticleNumber());
                break;

            // élément
            case 3 :
                ElementLocation e = (ElementLocation) location;
                out = new Location.ElementLocation(readerID, e.getElementID());
                break;

            // scène
            case 2 :
                SceneLocation s = (SceneLocation) location;
                out = new Location.SceneLocation(readerID, s.getSceneId());
                break;

            // ancre
            case 1 :
                AnchorLocation al = (AnchorLocation) location;
                out = new Location.AnchorLocation(readerID, al.getAnchorName());
                break;

            // position de page
            case 0 :
                PagePositionLocationAbstract p3 = (PagePositionLocation) location;
                // Section stays section, the spread number becomes page and the page number
                // becomes subpage.
                out = new Location.PagePositionLocation(readerID, p3.getNumSection(), p3.getNumSpread(), p3.getNumPage());
                break;

            // position de page interne
            case -1 :
                PagePositionLocationAbstract p2 = (InternalPagePositionLocation) location;
                out = new Location.PagePositionLocation(readerID, p2.getNumSection(), p2.getNumSpread(), p2.getNumPage());
                break;

            default :
                throw new RuntimeException("Couldn't convert reader location: " + location.toString());
        }
        return out;
    }

    public static String getReaderLocationID(Location loc) {
        switch(loc.getType()) {
            case Location.TYPE_ANCHOR:
                return ((Location.AnchorLocation) loc).getAnchor();
            case Location.TYPE_ARTICLE:
                return ((Location.ArticleLocation) loc).getArticle();
            case Location.TYPE_ELEMENT:
                return ((Location.ElementLocation) loc).getElement();
            case Location.TYPE_PAGE_POSITION:
                Location.PagePositionLocation v = (Location.PagePositionLocation) loc;
                // Locale.ROOT keeps the digits ASCII whatever the default locale; e.g. (1, 2, 0)
                // gives "1/2/0".
                return String.format(Locale.ROOT, "%d/%d/%d", v.getSection(), v.getPage(), v.getSubPage());
            case Location.TYPE_SCENE:
                return ((Location.SceneLocation) loc).getScene();

            default:
                throw new RuntimeException("Couldn't convert location: " + loc.toString());
        }
    }

    /**
     * Transforme le type Location en type ReaderLocation
     *
     * @param type must be one of Location.TYPE_{PAGE, ARTICLE, ...}
     *
     * @return the matching ReaderLocation type
     */
    public static int getReaderLocationType(int type) {
        // The mapping is the identity for the five defined constants; any other value throws.
        switch(type) {
            case Location.TYPE_PAGE_POSITION:
                return 0;
            case Location.TYPE_ANCHOR:
                return 1;
            case Location.TYPE_ELEMENT:
                return 3;
            case Location.TYPE_SCENE:
                return 2;
            case Location.TYPE_ARTICLE:
                return 4;
            default:
                throw new RuntimeException("Couldn't convert location type: " + type);
        }
    }
    
}
