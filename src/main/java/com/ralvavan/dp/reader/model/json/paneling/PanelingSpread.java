package com.ralvavan.dp.reader.model.json.paneling;

import java.util.List;

/**
 * The panels of one spread of the paneling file.
 */
public class PanelingSpread {
    private List<PanelingPanel> panels;

    public List<PanelingPanel> getPanels() {
        return panels;
    }
}
