/*
 * Builds a complete HTML page that wraps a text fragment in nested divs styled from a TextStyle,
 * for loading into a WebView. generateHtml puts the head parts from getMeta, getScript and getCSS
 * first, then the body, which gets inline CSS only for the style values that are set. The CSS and
 * the script work as a pair: the CSS gives #box a 0.01s animation, and once the page loads the
 * script waits for that animation to end and then calls window.JsInterface.onMutation. That call
 * tells the Java side the content is laid out and can be drawn.
 */
package com.ralvavan.dp.reader.layoutelements.translation.oldrenderonewebviewpertranslation;

import com.ralvavan.dp.reader.model.TextStyle;

import org.apache.commons.lang.StringUtils;

public class HtmlHelper {

    public static String generateHtml(String html, int containerWidth, int containerHeight, TextStyle textStyle) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<html><head>");
        stringBuilder.append(getMeta(containerWidth));
        stringBuilder.append(getScript());
        stringBuilder.append(getCSS(textStyle));
        stringBuilder.append("</head>");

        stringBuilder.append("<body>");
        // The id "box" is the element that both the head script and the #box animation rule
        // target, so renaming it here stops the completion callback from firing.
        stringBuilder.append("<div  id=\"box\" class=\"text-div\" style=\"width: 100%; height: 100%; transform: translateZ(0px);/* display: none; */\">");

        // The outer table and inner table-cell let vertical-align place the fragment within the
        // full height of the box, because vertical-align acts on table cells.
        stringBuilder.append("<div style=\"position: initial;display:table;width:100%;height:100%;\">");
        stringBuilder.append("<div style=\"position: initial;display:table-cell;");
        if (StringUtils.isNotEmpty(textStyle.getTextFont())) {
            stringBuilder.append("font-family:" + textStyle.getTextFont() +";");
        }

        if (textStyle.getTextSize() > 0) {
            // The size is truncated to whole pixels, so 14.7 becomes "font-size:14px;". A size of
            // zero or less adds no rule.
            stringBuilder.append("font-size:" + ((int)textStyle.getTextSize()) + "px;");
        }

        if (StringUtils.isNotEmpty(textStyle.getHorizontalTextAlignment())) {
            stringBuilder.append("text-align:" + textStyle.getHorizontalTextAlignment() + ";");
        }

        if (StringUtils.isNotEmpty(textStyle.getVerticalTextAlignment())) {
            stringBuilder.append("vertical-align:" + textStyle.getVerticalTextAlignment() + ";");
        }

        if (StringUtils.isNotEmpty(textStyle.getTextColor())) {
            stringBuilder.append("color:" + textStyle.getTextColor() + ";");
        }

        stringBuilder.append("\">");
        // The fragment is inserted as-is and unescaped, so it is parsed as markup.
        stringBuilder.append(html);
        stringBuilder.append("</div></div>");

        stringBuilder.append("</div></body></html>");

        return stringBuilder.toString();
    }

    private static String getCSS(TextStyle textStyle) {
        StringBuilder stringBuilder = new StringBuilder();
        // Both values must be non-empty, but only the name goes into the rule: a name of X loads
        // fonts/X.ttf from the app assets and registers it as family X.
        if (StringUtils.isNotEmpty(textStyle.getName()) && StringUtils.isNotEmpty(textStyle.getFontFaceCSSDeclaration())) {
            stringBuilder.append("<style>@font-face {font-family:" + textStyle.getName() +";src: url(\"file:///android_asset/fonts/" + textStyle.getName() + ".ttf\")}");
        }
        else {
            stringBuilder.append("<style>");
        }

        stringBuilder.append("p, html, body{margin: 0;padding: 0;}");

        // The keyframes are empty and run for 0.01s only so that animationend fires after load.
        // fill-mode forwards keeps the end state.
        stringBuilder.append("#box{-webkit-animation: myfirst 0.01s;-webkit-animation-fill-mode:forwards;animation: myfirst 0.01s;animation-fill-mode:forwards;}@-webkit-keyframes myfirst {0%   {}100% {}}@keyframes myfirst {0%   {}100% {}}");


        stringBuilder.append("</style>");

        return stringBuilder.toString();
    }

    private static String getMeta(int containerWidth) {
        // Sets the viewport width to the container width and turns off zooming.
        return "<meta charset=\"UTF-8\"/><meta name=\"viewport\" content=\"width=" + containerWidth + ", user-scalable=no\">";
    }

    private static String getScript() {

        return "<script type=\"text/javascript\">" +
                "function AnimationListener(){setTimeout(function(){window.JsInterface.onMutation()}, 0);}" +
                "window.onload = function(){var target = document.querySelector('body');var anim = document.getElementById(\"box\");anim.addEventListener(\"animationend\", AnimationListener, false);anim.addEventListener(\"webkitAnimationEnd\", AnimationListener, false);}" +
                "</script>";
    }

}
