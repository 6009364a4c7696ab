package com.ralvavan.dp.kioskkit.model;

/**
 * One entry of the reading history, read from a stored {@link RemoteUserData} of type
 * READING_HISTORY.
 */
public class ReadingHistoryEntry
{
    private final RemoteUserData _userData;

    public ReadingHistoryEntry(RemoteUserData userData)
    {
        _userData = userData;
    }
}
