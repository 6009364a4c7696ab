/*
 * Holds a mutable x, y, z triple of floats for camera coordinates, each read and overwritten on
 * its own; toString prints all three, e.g. camCoord: {x;y;z} = { 1.0 ; 2.0 ; 0.5 }.
 */
package com.ralvavan.playeranime;

/**
 * This class describes camera coordinates.
 */
public class AFAveCamCoord {
    private float _x;
    private float _y;
    private float _z;

    public AFAveCamCoord(float x, float y, float z) {
        super();
        this._x = x;
        this._y = y;
        this._z = z;
    }

    public float getX() {
        return _x;
    }

    public float getY() {
        return _y;
    }

    public float getZ() {
        return _z;
    }

    public void setX(float value) {
        _x = value;
    }

    public void setY(float value) {
        _y = value;
    }

    public void setZ(float value) {
        _z = value;
    }

    @Override
    public String toString() {
        return "camCoord: {x;y;z} = { " + this._x + " ; " + this._y + " ; " + this._z + " }";
    }
}
