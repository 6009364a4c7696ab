/*
 * One no-argument callback, animationEnded, with the same signature EndOfReadingViewInterface
 * declares.
 */
package com.ralvavan.dp.reader.engine.navigation;

public interface GuidedReadingEndOfAnimationListener {
    void animationEnded();
}
