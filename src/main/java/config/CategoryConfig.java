package config;

import com.pelnenex.gongchengshibaodian.ui.model.EBCategory;

/**
 * What shows a category list: told when a category's expanded state changed, and asked whether
 * a category's expanded row is already shown.
 */
public interface CategoryConfig {
    void updateCategory(EBCategory category);

    boolean containsCategory(EBCategory category);
}
