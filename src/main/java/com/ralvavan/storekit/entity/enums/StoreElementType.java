package com.ralvavan.storekit.entity.enums;

/**
 * Store Element Type
 */
public enum StoreElementType
{
    /**
     * Values
     */
    UNKNOWN(0),
    STORE_MODEL(1),
    CATEGORY(2),
    FEATURED_ITEM(3),
    VIEW(4),
    VIDEO(5),
    HTML_WEB(6),
    TITLE(7),
    ISSUE(8),
    SUBSCRIPTION(9);

    /**
     * Type of store element
     */
    private final int _type;

    /**
     * Constructor
     *
     * @param type
     *            type of store element
     */
    private StoreElementType(int type)
    {
        _type = type;
    }

    /*
     * 
     * Static methods
     */

    /**
     * Returns the matching store element type from a type code.
     *
     * @param type
     *            type code of the wanted store element type
     *
     * @return the matching store element type
     */
    public static StoreElementType valueOf(int type)
    {
        // Codes must stay unique, because the scan returns the first constant whose code matches.
        for (StoreElementType elementType : StoreElementType.values())
        {
            if (elementType._type == type)
            {
                return elementType;
            }
        }
        // An unknown code maps to UNKNOWN rather than null. For example, valueOf(42) returns
        // UNKNOWN.
        return StoreElementType.UNKNOWN;
    }

    /**
     * Returns the type code of a store element type
     *
     * @return the type of a store element type
     */
    public int getTypeCode()
    {
        return _type;
    }
}
