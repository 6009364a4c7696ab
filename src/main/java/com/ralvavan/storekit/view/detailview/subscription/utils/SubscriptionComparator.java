/*
 * Sorts subscription products by billing interval, shortest first: 7 days, 1 month, 2 months, 3
 * months, 6 months, 1 year, then 1 season. Each comparison reads the interval labels from the app
 * resources. It also checks the fixed English labels, so a product matching either form gets a
 * rank. Comparator types other than INTERVAL treat every pair as equal.
 */
package com.ralvavan.storekit.view.detailview.subscription.utils;

import android.content.Context;

import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.kiosk.R;

import java.util.Comparator;

public class SubscriptionComparator implements Comparator<Product> {

    /**
     * Picks the ordering rule that compare applies. Only INTERVAL has an ordering; every other
     * value falls to the default branch.
     */
    private SubscriptionComparatorType _comparatorType;
    /**
     * Used only to read the localized interval labels, which happens again on every call to
     * intervalComparator.
     */
    private Context _context;

    public SubscriptionComparator(Context context, SubscriptionComparatorType comparatorType){
        _context = context;
        _comparatorType = comparatorType;
    }

    @Override
    public int compare(Product product1, Product product2) {
        int returnValue = 0;

        switch (_comparatorType) {
            case INTERVAL:
                returnValue = intervalComparator(product1, product2);
                // intervalComparator can only return -1 or 0. When it returns 0, the pair is
                // checked in reverse and the result negated to get 1. Example: "1 year" against "7
                // days" gives 0 forward, then -1 for ("7 days", "1 year"), negated to 1, so the
                // yearly product sorts after the weekly one. Equal or unknown intervals stay 0 in
                // both directions.
                if (returnValue == 0) {
                    returnValue = -intervalComparator(product2, product1);
                }
                break;

            // Any other comparator type reports every pair as equal, so the products keep their
            // current order.
            default:
                break;
        }

        return returnValue;
    }


    /**
     * Compare 2 products Interval
     */
    private int intervalComparator(Product product1, Product product2){
        // The labels are fetched on every call, so they follow the resources in effect at the
        // moment of comparison.
        String weekSubscription = _context.getResources().getString(R.string.popup_subscription_7_days_text);
        String monthSubscription = _context.getResources().getString(R.string.popup_subscription_1_month_text);
        String twoMonthsSubscription = _context.getResources().getString(R.string.popup_subscription_2_month_text);
        String threeMonthsSubscription = _context.getResources().getString(R.string.popup_subscription_3_month_text);
        String sixMonthsSubscription = _context.getResources().getString(R.string.popup_subscription_6_month_text);
        String yearSubscription = _context.getResources().getString(R.string.popup_subscription_1_year_text);
        String seasonSubscription = _context.getResources().getString(R.string.popup_subscription_1_season_text);

        // Both intervals must be non-null, because equals is called on them.
        String subscriptionInterval1 = product1.getSubscriptionInterval();
        String subscriptionInterval2 = product2.getSubscriptionInterval();

        int comparedValue = 0;

        // True only when the first interval ranks strictly before the second. The first group of
        // clauses checks the localized labels and the second group checks the fixed English
        // strings. An interval outside these seven never matches. A localized label paired with an
        // English one also never matches, so such a pair compares as equal.
        if ((subscriptionInterval1.equals(weekSubscription) && (subscriptionInterval2.equals(monthSubscription) || subscriptionInterval2.equals(twoMonthsSubscription)
                || subscriptionInterval2.equals(threeMonthsSubscription) || subscriptionInterval2.equals(sixMonthsSubscription)
                || subscriptionInterval2.equals(yearSubscription) || subscriptionInterval2.equals(seasonSubscription)))
                || (subscriptionInterval1.equals(monthSubscription) && (subscriptionInterval2.equals(twoMonthsSubscription) || subscriptionInterval2.equals(threeMonthsSubscription)
                || subscriptionInterval2.equals(sixMonthsSubscription) || subscriptionInterval2.equals(yearSubscription) || subscriptionInterval2.equals(seasonSubscription)))
                || (subscriptionInterval1.equals(twoMonthsSubscription) && (subscriptionInterval2.equals(threeMonthsSubscription)
                || subscriptionInterval2.equals(sixMonthsSubscription) || subscriptionInterval2.equals(yearSubscription) || subscriptionInterval2.equals(seasonSubscription)))
                || (subscriptionInterval1.equals(threeMonthsSubscription) && (subscriptionInterval2.equals(sixMonthsSubscription) || subscriptionInterval2.equals(yearSubscription) || subscriptionInterval2.equals(seasonSubscription)))
                || (subscriptionInterval1.equals(sixMonthsSubscription) && (subscriptionInterval2.equals(yearSubscription) || subscriptionInterval2.equals(seasonSubscription)))
                || (subscriptionInterval1.equals(yearSubscription) && subscriptionInterval2.equals(seasonSubscription))

                || (subscriptionInterval1.equals("7 days") && (subscriptionInterval2.equals("1 month") || subscriptionInterval2.equals("2 months")
                || subscriptionInterval2.equals("3 months") || subscriptionInterval2.equals("6 months")
                || subscriptionInterval2.equals("1 year") || subscriptionInterval2.equals("1 season")))
                || (subscriptionInterval1.equals("1 month") && (subscriptionInterval2.equals("2 months") || subscriptionInterval2.equals("3 months")
                || subscriptionInterval2.equals("6 months") || subscriptionInterval2.equals("1 year") || subscriptionInterval2.equals("1 season")))
                || (subscriptionInterval1.equals("2 months") && (subscriptionInterval2.equals("3 months")
                || subscriptionInterval2.equals("6 months") || subscriptionInterval2.equals("1 year") || subscriptionInterval2.equals("1 season")))
                || (subscriptionInterval1.equals("3 months") && (subscriptionInterval2.equals("6 months") || subscriptionInterval2.equals("1 year") || subscriptionInterval2.equals("1 season")))
                || (subscriptionInterval1.equals("6 months") && (subscriptionInterval2.equals("1 year") || subscriptionInterval2.equals("1 season")))
                || (subscriptionInterval1.equals("1 year") && subscriptionInterval2.equals("1 season"))) {

            // A negative value means product1 sorts first. This method never returns a positive
            // value; compare derives one by swapping the arguments.
            comparedValue = -1;
        }

        return comparedValue;
    }

}
