/*
 * Supplies the SQL to drop and to create an update trigger on the issue table that writes the old
 * read flag and read date back over the row after each update.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * While installed, an update of an issue row keeps the row's stored read state.
 */
class KeepOldReadValuesTrigger implements Trigger
{
    @Override
    public String getTriggerDrop()
    {
        // IF EXISTS lets the drop run without error when the trigger is absent.
        return "DROP TRIGGER IF EXISTS KeepOldReadValues";
    }

    @Override
    public String getTriggerCreate()
    {
        return "CREATE TRIGGER KeepOldReadValues AFTER UPDATE ON `" + Issue.DB_TABLE_NAME + "` FOR EACH ROW BEGIN"
                + " UPDATE `" + Issue.DB_TABLE_NAME + "` SET `" + Issue.READ_FIELD_NAME + "` = OLD.`" + Issue.READ_FIELD_NAME
                + "`, `" + Issue.READDATE_FIELD_NAME + "` = OLD.`" + Issue.READDATE_FIELD_NAME
                + "` WHERE `" + Issue.ID_FIELD_NAME + "` = OLD.`" + Issue.ID_FIELD_NAME + "`; END";
    }
}
