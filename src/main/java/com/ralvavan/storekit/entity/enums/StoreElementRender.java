package com.ralvavan.storekit.entity.enums;

/**
 * StoreElementRender
 */
public enum StoreElementRender
{
    /**
     * Values
     */
    Card(0),
    Banner(1),
    List(2),
    Pager(3),
    Grid(4),
    Native(5),
    Container(6);

    /**
     * Type of StoreElementRender
     */
    private final int _type;

    /**
     * Constructor
     *
     * @param type
     *            type of StoreElementRender
     */
    private StoreElementRender(int type)
    {
        _type = type;
    }

    /*
     * 
     * Static methods
     */

    /**
     * Returns the matching StoreElementRender from a type code
     *
     * @param type
     *            type code of the wanted StoreElementRender
     *
     * @return the matching StoreElementRender
     */
    public static StoreElementRender valueOf(int type)
    {
        // Codes must stay unique, because the first enum constant with a matching code wins.
        for (StoreElementRender elementType : StoreElementRender.values())
        {
            if (elementType._type == type)
            {
                return elementType;
            }
        }
        // An unknown code never yields null; it falls back to Banner, so callers always get a
        // usable render.
        return StoreElementRender.Banner;
    }

    /**
     * Returns the type code of a StoreElementRender
     *
     * @return the type of a StoreElementRender
     */
    public int getTypeCode()
    {
        // This code is the viewType value that StoreKitStoreElementFactoryImpl compares against to
        // pick a view.
        return _type;
    }
}
