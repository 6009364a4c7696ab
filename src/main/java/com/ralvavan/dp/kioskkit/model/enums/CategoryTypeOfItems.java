package com.ralvavan.dp.kioskkit.model.enums;

/**
 * What a category holds: subcategories, issues or titles. The code is the value stored in the
 * database.
 */
public enum CategoryTypeOfItems
{
    CATEGORY(1),
    ISSUE(2),
    TITLE(3);

    private final int _code;

    CategoryTypeOfItems(int code)
    {
        _code = code;
    }

    public int getCode()
    {
        return _code;
    }

    /**
     * @return the type stored under the code, or null for an unknown code.
     */
    public static CategoryTypeOfItems valueOf(int code)
    {
        for (CategoryTypeOfItems type : values())
        {
            if (type._code == code)
            {
                return type;
            }
        }
        return null;
    }
}
