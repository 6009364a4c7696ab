package com.ralvavan.utils.observer;

/**
 * Observer told when the model it watches changes, see {@link AFIObservable}.
 */
public interface AFIObserver<T> {

    void updateModel(T model);
}
