/*
 * Mutable holder for two values of independent types; the setters change the instance in place, so
 * every holder of the reference sees the update.
 */
package com.ralvavan.events;

public class EventArgs2<V1, V2> {

    private V1 _v1;
    private V2 _v2;

    public EventArgs2(V1 v1, V2 v2) {
        _v1 = v1;
        _v2 = v2;
    }

    public V1 getValue1() {
        return _v1;
    }

    public V2 getValue2() {
        return this._v2;
    }

    public void setValue1(V1 v1) {
        this._v1 = v1;
    }

    public void setValue2(V2 v2) {
        this._v2 = v2;
    }
}
