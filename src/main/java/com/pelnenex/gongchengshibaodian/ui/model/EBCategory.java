/*
 * Wraps a Category as an expandable-list group and tracks its parent, children, leaf and flat
 * flags, selection and attached view holder. Counts come from two sources: leaf categories use the
 * issues and children held in this object, while non-leaf ones read the CategoryInfo that
 * MemoryCache caches by category id. addSubCategory links child and parent in both directions.
 */
package com.pelnenex.gongchengshibaodian.ui.model;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.pelnenex.gongchengshibaodian.net.model.CategoryInfo;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import app.ui.holder.CategoryViewHolder;

import java.util.ArrayList;
import java.util.List;

public class EBCategory extends ExpandableGroup<CategoryInfo> {

    private Category               category;
    private boolean                leaf;
    private boolean                selected;         // 是否选中
    private boolean                flat;
    private CategoryViewHolder     loader;

    /**
     * Issues added here feed getIssueIds regardless of type, but they drive the counts only while
     * leaf is true.
     */
    private ArrayList<Issue>       issues     = new ArrayList<>();;
    private List<EBCategory>       subCategories = new ArrayList<>();
    private EBCategory             parent;

    public EBCategory(Category category) {
        // The group title and items passed here are placeholders; getName reads the wrapped
        // category instead.
        super("", null);
        this.category = category;
    }

    // items 为空，固定返回 1
    @Override
    public int getItemCount() {
        return 1;
    }

    public void addIssue(Issue issue) {
        issues.add(issue);
    }

    public void addIssues(List<Issue> issues) {
        this.issues.addAll(issues);
    }

    /**
     * Also sets the child's parent; a child added to two categories keeps only the last one as
     * parent.
     */
    public void addSubCategory(EBCategory ebCategory) {
        subCategories.add(ebCategory);
        ebCategory.setParent(this);
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Example: a non-leaf category whose cached info lists 3 direct issue ids returns 3 even if
     * issues is empty.
     */
    public int getDirectIssueCount() {
        if (leaf) {
            return issues.size();
        } else {
            CategoryInfo ci = MemoryCache.getCategoryInfo(getCategoryId());
            return (ci != null) ? ci.directIssueIds.size() : 0;
        }
    }

    public CategoryViewHolder getLoader() {
        return loader;
    }

    public String getCategoryId() {
        return category.getId();
    }

    /**
     * A leaf with recursive set adds each direct child's getDirectIssueCount to its own, one level
     * deep only; for example, 2 own issues plus children with 1 and 4 gives 7. A non-leaf returns
     * the cached issueCount when recursive, otherwise the size of the cached direct id list.
     */
    public int countIssues(boolean recursive) {
        if (leaf) {
            if (recursive) {
                int count = getDirectIssueCount();
                if (recursive) {
                    for (EBCategory ec : subCategories) {
                        count += ec.getDirectIssueCount();
                    }
                }
                return count;
            } else {
                return getDirectIssueCount();
            }
        } else {        // 非叶子目录从缓存的分类信息取数量
            CategoryInfo ci = MemoryCache.getCategoryInfo(getCategoryId());
            if (recursive) {
                return (ci != null) ? ci.issueCount : 0;
            } else {
                return (ci != null) ? ci.directIssueIds.size() : 0;
            }
        }
    }

    /**
     * Ids are returned in the order the issues were added, and duplicates are kept.
     */
    public ArrayList<String> getIssueIds() {
        ArrayList<String> issueIds = new ArrayList<>();
        for (Issue i : issues) {
            issueIds.add(i.getId());
        }
        return issueIds;
    }

    public CategoryTypeOfItems getItemsType() {
        return category.getTypeOfItems();
    }

    public String getName() {
        return category.getName();
    }

    /**
     * Returns the live list, so a caller's changes alter this category.
     */
    public List<EBCategory> getSubCategories() {
        return subCategories;
    }

    /**
     * Leaf or flat categories count the children actually added; others use the cached
     * subCategoryCount, which can differ from getSubCategories().size().
     */
    public int getSubCategoryCount() {
        if (leaf || flat) {
            return subCategories.size();
        } else {
            CategoryInfo ci = MemoryCache.getCategoryInfo(getCategoryId());
            return (ci != null) ? ci.subCategoryCount : 0;
        }
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLoader(CategoryViewHolder loader) {
        this.loader = loader;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setParent(EBCategory parent) {
        this.parent = parent;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}
