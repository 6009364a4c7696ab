/*
 * Maps each stats type number to the factory registered for it, and creates StatOperation
 * instances either from a live event with settings or from a map made by
 * StatOperation.restoredData. The registry is a single static SparseArray that checkFactories
 * creates lazily before each access. Until register has run for a type, create returns null for
 * that type.
 */
package com.ralvavan.dp.reader.model.stats;

import android.content.Context;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.HashMap;

public abstract class StatOperationFactory implements Serializable {

    protected static SparseArray<StatOperationFactory> _factories;

    static void checkFactories() {
        if (_factories == null) {
            _factories = new SparseArray<StatOperationFactory>();
        }
    }

    public static StatOperation create(Context context, int statsType, StatEvent event, StatSettings settings) {
        StatOperation result = null;

        StatOperationFactory.checkFactories();

        if (_factories.indexOfKey(statsType) >= 0) {
            StatOperationFactory factory = _factories.get(statsType);
            result = factory.createOperation(context, statsType, event, settings);
        }

        return result;
    }

    public static StatOperation create(Context context, HashMap<String, Object> restoredData) {
        StatOperation result = null;

        StatOperationFactory.checkFactories();

        // If the map has no "statsType" entry, unboxing the null here throws NullPointerException.
        int statsType = (Integer) restoredData.get("statsType");
        if (_factories.indexOfKey(statsType) >= 0) {
            StatOperationFactory factory = _factories.get(statsType);
            result = factory.createOperation(context, statsType, restoredData);
        }

        return result;
    }

    public static void register(int type, StatOperationFactory factory) {
        StatOperationFactory.checkFactories();
        // Registering the same type again replaces the earlier factory.
        _factories.put(type, factory);
    }

    /**
     * This is an instance method but reads only the static registry; it returns null for an
     * unknown type.
     */
    public StatOperationFactory getFactory(int type) {
        StatOperationFactory result = null;

        StatOperationFactory.checkFactories();

        if (_factories.indexOfKey(type) >= 0) {
            result = _factories.get(type);
        }

        return result;
    }

    public abstract int getStatType();

    protected abstract StatOperation createOperation(Context context, int statsType, StatEvent event, StatSettings settings);

    protected abstract StatOperation createOperation(Context context, int statsType, HashMap<String,Object> restoredEvent);
}
