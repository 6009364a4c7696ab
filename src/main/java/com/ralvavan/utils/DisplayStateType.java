package com.ralvavan.utils;

/**
 * Display state of a bar that is added to and removed from its parent with an animation.
 */
public enum DisplayStateType {
    ADDED,
    ADDING,
    REMOVED,
    REMOVING
}
