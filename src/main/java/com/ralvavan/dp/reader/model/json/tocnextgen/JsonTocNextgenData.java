package com.ralvavan.dp.reader.model.json.tocnextgen;

import java.util.List;

/**
 * The table of contents of one reader.
 */
public class JsonTocNextgenData {
    private List<JsonTocNextgenContent> content;

    public List<JsonTocNextgenContent> getContent() {
        return content;
    }
}
