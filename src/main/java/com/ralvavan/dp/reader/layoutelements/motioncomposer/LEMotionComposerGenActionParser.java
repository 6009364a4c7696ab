/*
 * Parses the XML carried by a generic action into a list of motion-composer actions.
 * doInBackground wraps the action XML in a root element and parses it with a DOM parser that
 * disallows DOCTYPE declarations where the parser supports that. It creates one action per action
 * element through MotionComposerActionFactory, chosen by the element's name attribute. callAction
 * entries get the id of the list to run, and goTo entries are filled from their actionData
 * children. Parsing failures are logged and yield an empty list.
 */
package com.ralvavan.dp.reader.layoutelements.motioncomposer;

import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.GenActionParserTask;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MCActionCall;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MCActionGoTo;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MotionComposerAction;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MotionComposerActionFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LEMotionComposerGenActionParser extends GenActionParserTask<MotionComposerAction> {

    private static final String LOG_TAG = "LEMotionComposerGenActionParser";

    public LEMotionComposerGenActionParser(AveGenAction data) {
        super(data);
    }

    @Override
    public List<MotionComposerAction> doInBackground() {
        List<MotionComposerAction> result = new ArrayList<MotionComposerAction>();

        Element dom = null;
        StringBuilder builder = new StringBuilder();

        //add a root node to the xml
        String xml = "<root> ".concat(_data.getActionXml()).concat(" </root>");//root tag required for DOM parser

        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        try {
            // Rejecting DOCTYPE declarations keeps the parser from processing DTDs and external
            // entities; when the implementation does not know the feature, parsing continues
            // without it.
            domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser implementation
        }

        try {
            DocumentBuilder builder2 = domFactory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            dom = builder2.parse(is).getDocumentElement();
        } catch (ParserConfigurationException e) {
            Log.w(LOG_TAG, "ParserConfigurationException DOM : " + e);
        } catch (SAXException e) {
            Log.w(LOG_TAG, "SAXException DOM : " + e);
        } catch (IOException e) {
            Log.w(LOG_TAG, "IOException DOM : " + e);
        }

        // Any parse or configuration error leaves dom null, so the caller receives an empty list
        // rather than an exception.
        if (dom == null) {
            return result;
        }

        // getElementsByTagName matches action elements at any depth, in document order, not only
        // direct children of the root.
        NodeList listData = dom.getElementsByTagName("action");
        Node chI;

        MotionComposerAction action = null;

        for (int i = 0; i < listData.getLength(); i++) {
            chI = listData.item(i);

            if (chI.getNodeName().equalsIgnoreCase("action")) {
                Element actionElement = (Element) chI;

                // The builder is reused for each element and holds the name attribute, which both
                // picks the factory product and selects the extra parsing below.
                builder.setLength(0);
                builder.append(actionElement.getAttribute("name"));
                action = MotionComposerActionFactory.CreateAction(builder.toString());

                // Example: name callAction with id intro yields an MCActionCall whose list id is
                // intro, which LEMotionComposer later looks up as a composition list.
                if (builder.toString().equals("callAction")) {
                    ((MCActionCall) action).setListIdToExecute(actionElement.getAttribute("id"));

                } else if (builder.toString().equals("goTo")) {
                    //goTo carries its parameters in child actionData elements
                    NodeList listData2 = actionElement.getElementsByTagName("actionData");
                    Node chJ;

                    // Each actionData child sets all the goTo fields, so with several children the
                    // last one's values win.
                    for (int j = 0; j < listData2.getLength(); j++) {
                        chJ = listData2.item(j);

                        if (chJ.getNodeName().equalsIgnoreCase("actionData")) {
                            Element actionData = (Element) chJ;

                            ((MCActionGoTo) action).setAndPause(Constants.parseBoolean(actionData.getAttribute("andPause")));

                            if (actionData.getAttribute("sceneIndex") != null) {
                                ((MCActionGoTo) action).setSceneIndex(Constants.parseInt(actionData.getAttribute("sceneIndex")));
                            }

                            ((MCActionGoTo) action).setSlideIndex(Constants.parseInt(actionData.getAttribute("slideIndex")));
                            ((MCActionGoTo) action).setStateIndex(Constants.parseInt(actionData.getAttribute("stateIndex")));
                        }
                    }
                }
                // Actions with any other name are added as the factory created them, with no
                // further attributes read.
                result.add(action);
            }
        }

        return result;
    }
}
