package com.ralvavan.utils.zave;

import java.util.Date;

/**
 * A zave (downloaded issue folder) on the device. Zaves sort by download date, oldest first.
 */
public interface ZaveFileDescriptionInterface extends Comparable<ZaveFileDescriptionInterface> {

    long getFileSize();

    Date getDownloadedDate();

    /**
     * Turns the description of a zave into the caller's own type.
     */
    interface ZaveDescTransformerInterface<T> {
        T transformZaveDataDescription(ZaveMemoryService.ZaveFileDescription zaveFileDescription);
    }
}
