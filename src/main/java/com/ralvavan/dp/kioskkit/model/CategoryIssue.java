/*
 * ORMLite entity that links a category to an issue with an ordering position; the id joins both
 * ids, so each category and issue pair maps to a single row.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link between a category and one of its issues, with the issue's position in the category.
 */
@DatabaseTable(tableName = "CategoryIssue")
public class CategoryIssue
{
    @DatabaseField(columnName = "id", id = true)
    private String id;

    /**
     * Without foreignAutoRefresh, ORMLite fills in only the id of the category it reads back, so
     * getCategory may return an object holding just its id.
     */
    @DatabaseField(columnName = "categoryId", foreign = true)
    private Category category;

    @DatabaseField(columnName = "issueId", foreign = true)
    private Issue issue;

    @DatabaseField(columnName = "issueOrder")
    private int issueOrder;

    CategoryIssue()
    {
        // For ORMLite.
    }

    public CategoryIssue(Issue issue, Category category, int issueOrder)
    {
        // The key is categoryId/issueId, e.g. category "c1" and issue "i9" give "c1/i9"; saving
        // the same pair again hits the same primary key.
        this.id = category.getId() + "/" + issue.getId();
        this.category = category;
        this.issue = issue;
        this.issueOrder = issueOrder;
    }

    public Category getCategory()
    {
        return category;
    }
}
