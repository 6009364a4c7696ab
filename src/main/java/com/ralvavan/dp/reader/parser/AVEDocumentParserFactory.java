package com.ralvavan.dp.reader.parser;

import android.content.Context;

import com.ralvavan.dp.reader.model.Constants;

/**
 * Gives the document parser for a document type: a PDF document gets the PDF parser, any other
 * type the magazine parser.
 */
public class AVEDocumentParserFactory {
    private static AVEDocumentParserFactory _factory;

    public static synchronized AVEDocumentParserFactory getFactory() {
        if (_factory == null) {
            _factory = new AVEDocumentParserFactory();
        }
        return _factory;
    }

    public AVEDocumentParser getDocumentParser(Context context, Constants.AVEDocumentType type, String documentXMLPath, AVEDocumentParser.Options options) {
        if (type == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            return new AVEPDFDocumentParser(context, documentXMLPath, options);
        }
        return new AVEMagDocumentParser(context, documentXMLPath, options);
    }
}
