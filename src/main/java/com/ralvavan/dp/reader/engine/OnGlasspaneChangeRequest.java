package com.ralvavan.dp.reader.engine;

/**
 * Asks the glasspane (or the legacy bar manager) to show, hide or toggle one of its features.
 */
public interface OnGlasspaneChangeRequest {
    void requestDesiredGroup(int groupID);

    void requestFeatureVisibility(int featureID, boolean visible, boolean animate, Object extraParams);

    void requestToggleFeatureWithAnimation(int featureID, Object extraParams);
}
