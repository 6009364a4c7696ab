package com.ralvavan.storekit.view.generic;

/**
 * A view that shows a model
 *
 * @param <Model> the model type
 */
public interface StoreKitGenericItemInterface<Model> {

    void updateModel(Model model);
}
