/*
 * Holds shared issue comparators as constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.ralvavan.dp.kioskkit.model.comparator;

import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.Comparator;

/**
 * Comparators of issues.
 */
public final class IssueComparator
{
    /**
     * Oldest publication date first; issues without a date come first.
     */
    public static final Comparator<Issue> PUBLICATION_DATE_SORT = new Comparator<Issue>()
    {
        @Override
        public int compare(Issue lhs, Issue rhs)
        {
            // The null check must come first, since calling compareTo on a missing date would
            // throw.
            if (lhs.getPublicationDate() == null || rhs.getPublicationDate() == null)
            {
                // If only lhs lacks a date, 0 - 1 = -1 and lhs sorts first; if only rhs lacks one,
                // 1 - 0 = 1; if both lack one, 0.
                return (lhs.getPublicationDate() == null ? 0 : 1) - (rhs.getPublicationDate() == null ? 0 : 1);
            }
            return lhs.getPublicationDate().compareTo(rhs.getPublicationDate());
        }
    };

    private IssueComparator()
    {
    }
}
