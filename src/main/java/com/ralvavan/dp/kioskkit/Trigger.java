package com.ralvavan.dp.kioskkit;

/**
 * SQLite trigger that a DAO installs (create) and removes (drop) around its writes.
 */
interface Trigger
{
    String getTriggerDrop();

    String getTriggerCreate();
}
