package com.ralvavan.utils.observer;

/**
 * Model that tells its {@link AFIObserver}s when it changes.
 */
public interface AFIObservable {

    void addObserver(AFIObserver observer);

    void removeObserver(AFIObserver observer);

    void notifyObservers();
}
