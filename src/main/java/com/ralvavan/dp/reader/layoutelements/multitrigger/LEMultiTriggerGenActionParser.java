package com.ralvavan.dp.reader.layoutelements.multitrigger;

import com.ralvavan.dp.reader.layoutelements.GenActionDataParser;
import com.ralvavan.dp.reader.model.actions.AveGenAction;

import org.xml.sax.Attributes;

/**
 * Reads the trigger changes of a changeTriggerValue action: one map per element carrying a typeId
 * (with its value, index or name).
 */
public class LEMultiTriggerGenActionParser extends GenActionDataParser {

    public LEMultiTriggerGenActionParser(AveGenAction data) {
        super(data);
    }

    @Override
    protected boolean isData(String elementName, Attributes attributes) {
        return attributes.getValue("typeId") != null;
    }
}
