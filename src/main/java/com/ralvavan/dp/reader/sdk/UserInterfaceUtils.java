/*
 * Converts user interface codes between the SDK's public numbering and the reader's internal
 * numbering, and turns SDK codes into readable labels. Feature codes and menu item codes each have
 * a pair of mapping methods, one for each direction. The label methods take SDK codes only. All
 * methods are static and keep no state. An unmapped feature code throws in debug mode and returns
 * a sentinel otherwise, while an unmapped menu code always returns -1.
 */
package com.ralvavan.dp.reader.sdk;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;

public class UserInterfaceUtils {

    /**
     * Example: SDK 3 (Help) becomes internal 100, and SDK 5 (TOC) becomes internal 3. SDK 0 (None)
     * becomes internal 0.
     */
    public static int mapFeatureCodeFromSDKToInternal(int sdkFeatureCode) {
        // -1 is the valid "All" code and is passed through unchanged, so the unmapped sentinel
        // here is -2, not -1.
        switch (sdkFeatureCode) {
            case 0: return 0; // None
            case -1: return -1; // All
            case 1: return 1; // Menu
            case 2: return 2; // Browse
            case 3: return 100; // Help
            case 4: return 101; // Settings
            case 5: return 3; // TOC
            case 6: return 4; // Search
            case 7: return 6; // Annots
            case 8: return 7; // Reflow
            case 12: return 12; // Comics Annotations
            case 20: return 20; // Side Toolbar
            default: {
                // Debug builds stop at once on an unmapped code. Release builds return -2, which
                // matches no case in the reverse method, so it fails again if it is mapped back.
                if (ReaderEngineConstants.DEBUG_MODE) {
                    throw new RuntimeException("Unknown feature code");
                } else {
                    return -2;
                }
            }
        }
    }
    
    /**
     * Exact inverse of the method above: for each of its twelve codes the round trip returns the
     * start value, e.g. internal 100 gives SDK 3, which gives internal 100.
     */
    public static int mapFeatureCodeFromInternalToSDK(int featureCode) {
        switch (featureCode) {
            case 0: return 0; // None
            case -1: return -1; // All
            case 1: return 1; // Menu
            case 2: return 2; // Browse
            case 100: return 3; // Help
            case 101: return 4; // Settings
            case 3: return 5; // TOC
            case 4: return 6; // Search
            case 6: return 7; // Annots
            case 7: return 8; // Reflow
            case 12: return 12; // Comics Annotations
            case 20: return 20; // Side Toolbar
            default: {
                if (ReaderEngineConstants.DEBUG_MODE) {
                    throw new RuntimeException("Unknown feature code");
                } else {
                    return -2;
                }
            }
        }
    }

    public static int mapMenuItemCodeFromSDKToInternal(int sdkMenuCode) {
        // Unlike the feature maps, an unknown code returns -1 and never throws, even in debug
        // mode. Codes 1000 to 1003 exist only on the SDK side.
        switch (sdkMenuCode) {
            case 1000: return 1; // Close
            case 2: return 4; // Browser
            case 3: return 3; // Help
            case 4: return 2; // Settings
            case 5: return 20; // TOC
            case 1001: return 7; // Summary
            case 7: return 13; // Annots
            case 6: return 16; // Search
            case 8: return 30; // Reflow
            case 1002: return 11; // Bookmark
            case 1003: return 24; // Screenshot
            default: return -1;
        }
    }

    public static int mapMenuItemCodeFromInternalToSDK(int internalMenuCode) {
        switch (internalMenuCode) {
            case 1: return 1000; // Close
            case 4: return 2; // Browser
            case 3: return 3; // Help
            case 2: return 4; // Settings
            case 20: return 5; // TOC
            case 11: return 1002; // Bookmark
            // Internal 12 and 13 both give SDK 7, but SDK 7 maps back only to 13, so internal 12
            // does not survive a round trip: 12 gives 7, which gives 13.
            case 12:
            case 13: return 7; // Annots
            case 7: return 1001; // Summary
            case 16: return 6; // Search
            case 30: return 8; // Reflow
            case 24: return 1003; // Screenshot
            default: return -1;
        }
    }

    /**
     * Expects an SDK code, not an internal one: SDK 5 gives "TOC", but passing internal 20 (TOC)
     * gives "Unknown".
     */
    public static String getStringFromSDKMenuItemCode(int sdkMenuItemCode) {
        switch (sdkMenuItemCode) {
            case 3: return "Help";
            case 4: return "Settings";
            case 5: return "TOC";
            case 6: return "Search";
            case 7: return "Annots";
            case 8: return "Reflow";
            case 2: return "Browser";
            case 1000: return "Close";
            case 1001: return "Summary";
            case 1002: return "Bookmark";
            case 1003: return "Screenshot";
            default: return "Unknown";
        }
    }

    /**
     * Keeps the same debug and release split as the feature maps, but in release it returns a text
     * label instead of a numeric sentinel.
     */
    public static String getStringFromSDKFeatureCode(int sdkFeatureCode) {
        switch (sdkFeatureCode) {
            case 0: return "None";
            case -1: return "All";
            case 1: return "Menu";
            case 2: return "Browse";
            case 3: return "Help";
            case 4: return "Settings";
            case 5: return "TOC";
            case 6: return "Search";
            case 7: return "Annots";
            case 8: return "Reflow";
            case 12: return "Comics Annotations";
            case 20: return "Side Toolbar";
            default: {
                if (ReaderEngineConstants.DEBUG_MODE) {
                    throw new RuntimeException("Unknown feature code");
                } else {
                    return "Unknown feature code";
                }
            }
        }
    }
}
