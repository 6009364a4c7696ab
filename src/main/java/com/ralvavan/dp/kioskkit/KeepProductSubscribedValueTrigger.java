/*
 * Supplies the SQL to drop and to create an update trigger on the product table that writes the
 * old subscribed flag back over the row after each update.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Product;

/**
 * While installed, an update of a product row keeps the row's stored subscribed flag.
 */
class KeepProductSubscribedValueTrigger implements Trigger
{
    @Override
    public String getTriggerDrop()
    {
        return "DROP TRIGGER IF EXISTS KeepProductSubscribedValue";
    }

    @Override
    public String getTriggerCreate()
    {
        // The inner update finds the updated row by its old id.
        return "CREATE TRIGGER KeepProductSubscribedValue AFTER UPDATE ON `" + Product.DB_TABLE_NAME + "` FOR EACH ROW BEGIN"
                + " UPDATE `" + Product.DB_TABLE_NAME + "` SET `" + Product.IS_SUBSCRIBED_FIELD_NAME + "` = OLD.`" + Product.IS_SUBSCRIBED_FIELD_NAME
                + "` WHERE `" + Product.ID_FIELD_NAME + "` = OLD.`" + Product.ID_FIELD_NAME + "`; END";
    }
}
