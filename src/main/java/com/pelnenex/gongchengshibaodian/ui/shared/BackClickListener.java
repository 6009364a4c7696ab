/*
 * Single-method callback for a back click, returning a boolean.
 */
package com.pelnenex.gongchengshibaodian.ui.shared;

public interface BackClickListener {
	boolean onBackClick();
}
