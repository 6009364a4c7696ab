/*
 * Holds one mutable, process-wide boolean switch that starts out true.
 */
package com.pelnenex.gongchengshibaodian;

public class AppFlags {
    public static boolean enabled = true;
}
