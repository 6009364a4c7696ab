package com.ralvavan.dp.reader.model.json.tocnextgen;

import java.util.Map;

/**
 * The tables of contents of the links file, keyed by reader id.
 */
public class JsonTocNextgenNavigation {
    private Map<String, JsonTocNextgenData> tocs;

    public Map<String, JsonTocNextgenData> getTocs() {
        return tocs;
    }

    public void setTocs(Map<String, JsonTocNextgenData> tocs) {
        this.tocs = tocs;
    }
}
