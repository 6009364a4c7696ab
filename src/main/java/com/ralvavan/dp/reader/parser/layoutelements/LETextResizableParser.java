/*
 * Reuses web view parsing under the textResizable tag name, producing an
 * LETextResizableDescription with a fresh unique ID.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LETextResizableDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;

public class LETextResizableParser extends LEWebViewParser {

    public LETextResizableParser(AVEDocument avedDocument) {
        super(avedDocument);
        _tagName = "textResizable";
    }

    @Override
    public LEWebViewDescription getLayoutElementDescription() {
        // Created once on first call; later calls return the same instance, typed as the web view
        // description.
        if (_layoutElementDescription == null) {
            _layoutElementDescription = new LETextResizableDescription();
            ((LETextResizableDescription) _layoutElementDescription).setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
}
    
}
