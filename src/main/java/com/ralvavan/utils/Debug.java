package com.ralvavan.utils;

/**
 * Switch for the framework's debug logs.
 */
public class Debug {

    public static final boolean LOGENABLED = false;
}
