/*
 * UI callbacks a GroupDelegate uses to toggle progress, show errors and open title or issue
 * fragments.
 */
package com.pelnenex.gongchengshibaodian.ui.shared;

import com.pelnenex.gongchengshibaodian.ui.model.CategoryData;
import com.pelnenex.gongchengshibaodian.ui.model.EBCategory;

public interface GroupDelegateView {
	void showProgress();
	void hideProgress();
	void showErrorMessage(String message);
	void showTitlesFragment(CategoryData model, EBCategory part);
	void showIssuesFragment(CategoryData model, EBCategory part);
}
