package com.ralvavan.tasks;

/**
 * Switch for the tasks' debug logs.
 */
public class Debug {

    public static final boolean LOGENABLED = false;
}
