package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Source;

/**
 * An update of a source row that carries no parts keeps the parts already stored for it.
 */
class KeepSourceOldValuesTrigger implements Trigger
{
    @Override
    public String getTriggerDrop()
    {
        return "DROP TRIGGER IF EXISTS KeepSourceOldValues";
    }

    @Override
    public String getTriggerCreate()
    {
        return "CREATE TRIGGER KeepSourceOldValues AFTER UPDATE ON `" + Source.DB_TABLE_NAME + "` FOR EACH ROW"
                + " WHEN NEW.`" + Source.ZAVE_PARTS_BYTE_ARRAY_FIELD_NAME + "` IS NULL BEGIN"
                + " UPDATE `" + Source.DB_TABLE_NAME + "` SET `" + Source.ZAVE_PARTS_BYTE_ARRAY_FIELD_NAME + "` = OLD.`" + Source.ZAVE_PARTS_BYTE_ARRAY_FIELD_NAME
                + "` WHERE `" + Source.INTERNAL_ID_FIELD_NAME + "` = OLD.`" + Source.INTERNAL_ID_FIELD_NAME + "`; END";
    }
}
