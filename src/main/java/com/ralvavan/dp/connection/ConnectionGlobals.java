/*
 * Holds process-wide connection settings as mutable public statics, together with the enums used
 * to encode product kinds, issue availability and category item filters. ProductKind and
 * IssueAvailability each convert between their constants and the int or string form, and unknown
 * input falls back to a default constant. IssueAvailability values are bit flags, and
 * getFilterCode turns them into a four-character filter string. getMarketID maps a market name to
 * one of the two market type ids.
 */
package com.ralvavan.dp.connection;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ConnectionGlobals {
    /**
     * Public, static and non-final, so any code can replace or modify this list, and every reader
     * sees the change.
     */
    public static List<String> APPLICATION_LICENCE_TYPE = new ArrayList<>();
    public static boolean MARKET_INN_APP_SANDBOX_MODE;
    /**
     * Starts as the Google Play id "2". Because the field is not final, it can be reassigned, for
     * example with the result of getMarketID.
     */
    public static String MARKET_TYPE_ID = ConnectionGlobals.MARKET_TYPE_GOOGLE_PLAY;


    public enum CategoryItemsType {
        ISSUE,
        TITLE,
        SUBCATEGORY,
        ALL
    }

    public enum ProductKind {
        Issue(0),
        Subscription(1),
        // We have to set "Unknown" to an int that is not declared above to avoid confusion
        // If Subscription(1) and Unknown(1) is defined then return getProductKind(1) can return Subscription and Unknown
        // which is ambiguous
        Unknown(1000);

        private int _productKind;

        ProductKind(int productKind) {
            this._productKind = productKind;
        }

        public int getProductKind() {
            return _productKind;
        }

        /**
         * Recognises only 0 and 1; every other value, including Unknown's own 1000, falls through
         * to the default and returns Unknown.
         */
        public static ProductKind getProductKind(int productKindInInt) {
            ProductKind productKind = Unknown;

            switch (productKindInInt) {
                case 0:
                    productKind = Issue;
                    break;
                case 1:
                    productKind = Subscription;
                    break;
                default:
                    break;
            }

            return productKind;
        }

        /**
         * Only the exact, case-sensitive string "ISSUE_PRODUCT" gives Issue; every other string
         * gives Subscription, never Unknown. A null argument throws a NullPointerException.
         */
        public static ProductKind getProductKind(String productKindInString) {
            if (productKindInString.contentEquals("ISSUE_PRODUCT")) {
                return Issue;
            }
            return Subscription;
        }
    }

    /**
     * The values are bit flags: RemoveFromSale 1, ComingSoon 2, SoldOut 4 and ReadyForSale 8. All
     * is 16|4|1 = 21, so it does not include the ComingSoon or ReadyForSale bits.
     */
    public enum IssueAvailability {
        Unknown(0), RemoveFromSale(1), ComingSoon(1 << 1), SoldOut(1 << 2), ReadyForSale(1 << 3), All(1 << 4 | 1 << 2 | 1);

        private int _issueAvailability;

        IssueAvailability(int issueAvailability) {
            this._issueAvailability = issueAvailability;
        }

        /**
         * Builds the digits in the order ReadyForSale, SoldOut, ComingSoon, RemoveFromSale, one
         * digit per flag bit. For example, SoldOut (4) gives "0100" and Unknown (0) gives "0000".
         * All is special-cased to "1111", because its bits (21) would otherwise yield "0101".
         */
        public String getFilterCode() {
            int filterCode = this._issueAvailability;

            if (filterCode == All.getIssueAvailability()) {
                return "1111";
            } else {
                return "" + ((filterCode & IssueAvailability.ReadyForSale.getIssueAvailability()) != 0 ? "1" : "0") +
                        ((filterCode & IssueAvailability.SoldOut.getIssueAvailability()) != 0 ? "1" : "0") +
                        ((filterCode & IssueAvailability.ComingSoon.getIssueAvailability()) != 0 ? "1" : "0") +
                        ((filterCode & IssueAvailability.RemoveFromSale.getIssueAvailability()) != 0 ? "1" : "0");
            }
        }

        /**
         * @return the issueAvailability
         */
        public int getIssueAvailability() {
            return _issueAvailability;
        }

        /**
         * Matches exact single values only. A combined value such as 12 (SoldOut|ReadyForSale) is
         * not a case and returns Unknown, while 21 returns All.
         */
        public static IssueAvailability getIssueAvailability(int issueAvailabilityInInt) {
            IssueAvailability issueAvailability = Unknown;

            switch (issueAvailabilityInInt) {
                case 1:
                    issueAvailability = RemoveFromSale;
                    break;
                case 2:
                    issueAvailability = ComingSoon;
                    break;
                case 4:
                    issueAvailability = SoldOut;
                    break;
                case 8:
                    issueAvailability = ReadyForSale;
                    break;
                case 21:
                    issueAvailability = All;
                    break;
                default:
                    break;
            }

            return issueAvailability;
        }

        /**
         * The comparison ignores case, so "soldout" gives SoldOut. Unmatched text gives Unknown,
         * and a null argument throws a NullPointerException.
         */
        public static IssueAvailability getIssueAvailability(String issueAvailabilityInString) {
            IssueAvailability issueAvailability = Unknown;

            if (issueAvailabilityInString.equalsIgnoreCase("SoldOut")) {
                issueAvailability = SoldOut;

            }

            else if (issueAvailabilityInString.equalsIgnoreCase("RemoveFromSale")) {
                issueAvailability = RemoveFromSale;

            }

            else if (issueAvailabilityInString.equalsIgnoreCase("ComingSoon")) {
                issueAvailability = ComingSoon;

            }

            else if (issueAvailabilityInString.equalsIgnoreCase("ReadyForSale")) {
                issueAvailability = ReadyForSale;

            }

            else if (issueAvailabilityInString.equalsIgnoreCase("All")) {
                issueAvailability = All;

            }

            return issueAvailability;
        }

    }


    /**
     * Prevents instantiation; all members are used statically.
     */
    private ConnectionGlobals() {}

    public static final String DPCONNECTION_VERSION = "10";

    public static final String APP_FACTORY_MARKET_GOOGLE = "google";
    public static final String APP_FACTORY_MARKET_AMAZON = "amazon";

    public static final String MARKET_TYPE_GOOGLE_PLAY = "2";
    public static final String MARKET_TYPE_AMAZON_APPSTORE = "4";

    /**
     * Null, empty or "google" all give MARKET_TYPE_GOOGLE_PLAY ("2"), and "amazon" gives "4". The
     * comparison is case-sensitive, so "Google" or any other value returns null, and callers must
     * handle that.
     */
    @Nullable
    public static String getMarketID(@Nullable String appFactoryMarketType) {
        if (TextUtils.isEmpty(appFactoryMarketType) || APP_FACTORY_MARKET_GOOGLE.equals(appFactoryMarketType)) {
            return MARKET_TYPE_GOOGLE_PLAY;
        } else if (APP_FACTORY_MARKET_AMAZON.equals(appFactoryMarketType)) {
            return MARKET_TYPE_AMAZON_APPSTORE;
        }

        return null;
    }
}
