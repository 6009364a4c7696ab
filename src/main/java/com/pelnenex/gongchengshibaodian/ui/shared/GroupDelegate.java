/*
 * Operations for expanding, collapsing and opening categories of a CategoryData model, reported
 * through a GroupDelegateView.
 */
package com.pelnenex.gongchengshibaodian.ui.shared;

import com.pelnenex.gongchengshibaodian.ui.model.CategoryData;
import com.pelnenex.gongchengshibaodian.ui.model.EBCategory;

public interface GroupDelegate {
	void onSubClicked(CategoryData model, EBCategory part);
	void setUIDelegate(GroupDelegateView delegate);
	void tryExpand(CategoryData model, EBCategory part);
	void tryCollapse(CategoryData model, EBCategory root);
}
