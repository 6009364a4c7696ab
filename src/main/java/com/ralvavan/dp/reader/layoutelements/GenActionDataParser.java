package com.ralvavan.dp.reader.layoutelements;

import android.util.Log;

import com.ralvavan.dp.reader.model.actions.AveGenAction;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the actionData elements of a generic action's XML: one map of attribute name to value per
 * actionData, in document order; none when the XML can't be read.
 */
public class GenActionDataParser extends GenActionParserTask<Map<String, String>> {

    private static final String LOG_TAG = "GenActionDataParser";

    public GenActionDataParser(AveGenAction data) {
        super(data);
    }

    @Override
    public List<Map<String, String>> doInBackground() {
        final List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        if (_data.getActionXml() == null) {
            return result;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader("<root>" + _data.getActionXml() + "</root>")), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    if (isData(localName != null && localName.length() > 0 ? localName : qName, attributes)) {
                        Map<String, String> data = new HashMap<String, String>();
                        for (int i = 0; i < attributes.getLength(); i++) {
                            data.put(attributes.getQName(i), attributes.getValue(i));
                        }
                        result.add(data);
                    }
                }
            });
        } catch (Exception e) {
            // A document that can't be read gives no data, not a part of it.
            Log.w(LOG_TAG, "Couldn't parse the data of " + _data + " : " + e);
            result.clear();
        }
        return result;
    }

    /**
     * @return whether the element is one whose attributes make a result
     */
    protected boolean isData(String elementName, Attributes attributes) {
        return "actionData".equals(elementName);
    }
}
