/*
 * Parses one draw action from an action's XML in the background and returns it as a list of at
 * most one DrawAction. doInBackground runs a namespace-aware SAX parse with DrawActionsHandler,
 * which fills a single DrawAction. The action element's name sets its type, and a later actionData
 * element fills fields chosen by that type. A brush element hands every nested element to an
 * LEDrawParser.BrushParser until the brush closes. Any exception is printed and yields an empty
 * list.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.graphics.Color;

import com.ralvavan.dp.reader.layoutelements.GenActionParserTask;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.draw.DrawAction;
import com.ralvavan.dp.reader.parser.layoutelements.LEDrawParser;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LEDrawGenActionParser extends GenActionParserTask<DrawAction> {

    /**
     * Used only to give each BrushParser this element's layout description.
     */
    private LEDraw _layoutElement;

    public LEDrawGenActionParser(LEDraw pLayoutElement, AveGenAction pAveGenAction) {
        super(pAveGenAction);
        _layoutElement = pLayoutElement;
    }

    @Override
    public List<DrawAction> doInBackground() {
        List<DrawAction> result = new ArrayList<DrawAction>();
        try {
            // SET UP THE PARSER
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which every element check in
            // the handler compares against.
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();

            DrawActionsHandler handler = new DrawActionsHandler();

            // PROCEED & SAVE THE RESULT
            InputStream stream = IOUtils.toInputStream(_data.getActionXml());
            parser.parse(stream, handler);

            DrawAction drawAction = handler.getResult();

            // An action whose name matched none of the known values keeps a null type and is
            // dropped, so the list comes back empty.
            if (drawAction != null && drawAction.getType() != null) {
                result.add(drawAction);
            }
        } catch (Exception e) {
            // Failures land here before anything is added, so the caller gets an empty list;
            // examples are an action element without a name attribute or a non-numeric index.
            e.printStackTrace();
        }
        return result;
    }

    class DrawActionsHandler extends DefaultHandler {

        /**
         * Result.
         * <em>Can only represent one action.</em>
         */
        private DrawAction _result;

        /**
         * Brush parser.
         */
        private LEDrawParser.BrushParser _brushParser;

        public DrawActionsHandler() {
            // Init Result
            _result = new DrawAction();
            // A null brush parser means the handler is not inside a brush element.
            _brushParser = null;
        }

        /**
         * Never resolve external entities.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities resolve to empty text, so a DOCTYPE reference cannot make the
            // parse read anything outside the action XML.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            // Brush parser
            if (localName.equals("brush")) {
                // The closing brush tag is handled here and never forwarded, and the brush
                // parser's result becomes the action's brush.
                _result.setBrush(_brushParser.getResult());
                _brushParser = null;
            } else if (_brushParser != null) {
                // Closing tags inside a brush go to the brush parser; any other closing tag
                // outside a brush is ignored.
                _brushParser.endElement(uri, localName, qName);
            }
        }

        public DrawAction getResult() {
            return _result;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            // Brush parser
            if (_brushParser != null) {
                // While a brush is open, every start tag goes to the brush parser first, so action
                // or actionData elements nested in a brush are not read as such.
                _brushParser.startElement(uri, localName, qName, attributes);
            } else if (localName.equals("action")) {

                // A later action element overwrites the type, while a name that matches nothing
                // leaves the earlier type in place.
                if (attributes.getValue("name").equals("changeBrushAction")) {
                    _result.setType(DrawAction.Type.CHANGE_BRUSH);
                } else if (attributes.getValue("name").equals("changeColor") || attributes.getValue("name").equals("changeColorAction")) {
                    _result.setType(DrawAction.Type.CHANGE_COLOR);
                } else if (attributes.getValue("name").equals("eraserAction")) {
                    _result.setType(DrawAction.Type.ERASER);
                } else if (attributes.getValue("name").equals("fillAction")) {
                    _result.setType(DrawAction.Type.FILL);
                } else if (attributes.getValue("name").equals("nextModelAction")) {
                    _result.setType(DrawAction.Type.NEXT);
                } else if (attributes.getValue("name").equals("previousModelAction")) {
                    _result.setType(DrawAction.Type.PREVIOUS);
                } else if (attributes.getValue("name").equals("snapshot")) {
                    _result.setType(DrawAction.Type.SNAPSHOT);
                } else if (attributes.getValue("name").equals("resetCurrentDraw")) {
                    _result.setType(DrawAction.Type.RESET);
                } else if (attributes.getValue("name").equals("resetAll")) {
                    _result.setType(DrawAction.Type.RESET_ALL);
                } else if (attributes.getValue("name").equals("modelAtIndexAction")) {
                    _result.setType(DrawAction.Type.CHOOSE_OVERLAY);
                }
            } else if (localName.equals("actionData")) {
                // actionData is read against the type already set, so it only has an effect after
                // the action element; for any other type its attributes are ignored.
                if (_result.getType() == DrawAction.Type.SNAPSHOT) {
                    _result.setTitle(attributes.getValue("alertTitle"));
                    _result.setMessage(attributes.getValue("alertMessage"));
                } else if (_result.getType() == DrawAction.Type.CHOOSE_OVERLAY) {
                    _result.setOverlayIndex(Integer.parseInt(attributes.getValue("index")));
                } else if (_result.getType() == DrawAction.Type.CHANGE_COLOR) {
                    _result.setColor(Constants.parseColor(attributes.getValue("color"), Color.BLACK));
                }
            } else if (localName.equals("brush")) {
                // New parser
                _brushParser = new LEDrawParser.BrushParser(_layoutElement.getLayoutElementDescription(), attributes);
            }
        }
    }
}
