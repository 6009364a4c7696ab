package com.ralvavan.utils.zave;

import com.ralvavan.utils.CollectionsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One downloadable part of a zave (an issue package): its id (the file name in the .zavePart
 * folder), url and size, and the size of the whole zave.
 */
public class ZavePart implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _id;
    private String _url;
    private long _zavePartSize;
    private long _zaveSize;

    public ZavePart() {
    }

    public ZavePart(String id, String url, long zavePartSize) {
        _id = id;
        _url = url;
        _zavePartSize = zavePartSize;
    }

    /**
     * @return the parts described by the "resources" maps (keys id, url, size), or null when
     * resources is null
     */
    public static List<ZavePart> createZaveParts(List<HashMap<String, Object>> resources) {
        if (resources == null) {
            return null;
        }
        List<ZavePart> parts = new ArrayList<ZavePart>();
        for (HashMap<String, Object> resource : resources) {
            parts.add(createFirstZavePart(resource));
        }
        return parts;
    }

    /**
     * @return the part described by the map itself (keys id, url, size)
     */
    public static ZavePart createFirstZavePart(Map<String, Object> source) {
        return new ZavePart(CollectionsUtils.optStringFromMap(source, "id", null),
                CollectionsUtils.optStringFromMap(source, "url", null),
                CollectionsUtils.optLongFromMap(source, "size", 0));
    }

    public String getId() {
        return _id;
    }

    public String getUrl() {
        return _url;
    }

    public long getZavePartSize() {
        return _zavePartSize;
    }

    public long getZaveSize() {
        return _zaveSize;
    }

    public void setZaveSize(long zaveSize) {
        _zaveSize = zaveSize;
    }
}
