/*
 * Parses an XML string of reader actions with SAX on a background task, then hands each parsed
 * action to a web-view element. The instance acts as the root of its own parser chain, with no
 * parent, and the actions handler collects the results. setWebViewExecutor must be called before
 * postExecute runs, and the reference is dropped once the actions are dispatched.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.parser.AVEActionsParser;
import com.ralvavan.dp.reader.parser.ParserChainElement;
import com.ralvavan.utils.os.Task;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class WebViewActionParser extends Task<String, List<AveActionDescription>> implements ParserChainElement {
    
    private LEWebView _executor;
    
    public WebViewActionParser(String data) {
        super(data);
    }
    
    @Override
    public List<AveActionDescription> doInBackground() {
        // This task is passed as the handler's chain element, so getRootParser and getParentParser
        // below define its position in the chain.
        AVEActionsParser parser = new AVEActionsParser<>(null, this);
        
        try {
            // The string is turned into bytes with the platform's default charset.
            InputStream stream = new ByteArrayInputStream(_data.getBytes());
            // SAX parsing...
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // Do not resolve external entities; ignore parsers that do not support these features
            try {
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            SAXParser saxParser = parserFactory.newSAXParser();
            
            saxParser.parse(stream, parser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return parser.getAveActions();
    }
    
    @Override
    public ParserChainElement getParentParser() {
        return null;
    }
    
    @Override
    public ParserChainElement getRootParser() {
        return this;
    }
    
    @Override
    public void postExecute(List<AveActionDescription> postExecuteParsingValue) {
        // A null or empty list dispatches nothing, and null entries inside a list are skipped.
        if (postExecuteParsingValue != null && postExecuteParsingValue.size() > 0) {
            for (AveActionDescription action : postExecuteParsingValue) {
                if (action != null) {
                    _executor.performOnAveAction(action);
                }
            }
        }
        // Cleared so the task no longer holds the view once the actions are dispatched.
        _executor = null;
    }
    
    public void setWebViewExecutor(LEWebView executor) {
        _executor = executor;
    }
}
