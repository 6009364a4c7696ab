/*
 * Lets back-click listeners be added and later removed.
 */
package com.pelnenex.gongchengshibaodian.ui.shared;

public interface BackClickRegistry {
	void addBackClickListener(BackClickListener listener);
	void removeBackClickListener(BackClickListener listener);
}
