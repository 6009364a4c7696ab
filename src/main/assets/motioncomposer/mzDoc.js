
/*
 * Appended by LEWebView to a motion composer document's own mzDoc.js. It hands the composition's
 * callbacks to the element that shows it, as generic actions aimed at that element ("self"):
 *  - readyToDisplay(): the composition is shown; the element runs its will-appear actions;
 *  - callAction(listId): the element runs its composition action list listId.
 * The element drives the composition back through the document's mc object:
 * mc.play(), mc.pause(), mc.playPause() and mc.goTo(...).
 */
(function () {
    function sendAction(attributes) {
        if (window.WebViewJsInterface) {
            WebViewJsInterface.JsActionToAndroid('<action contentId="self" ' + attributes + '/>');
        }
    }

    window.readyToDisplay = function () {
        sendAction('name="readyToDisplay"');
    };

    window.callAction = function (listId) {
        sendAction('name="callAction" id="' + listId + '"');
    };

    window.addEventListener('load', window.readyToDisplay);
})();
