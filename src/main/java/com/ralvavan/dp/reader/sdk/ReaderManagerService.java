/*
 * Declares the SDK service over the reader engines of a document. It covers the current reader,
 * readers by ID or type, nested readers, closing and quitting, reader switch listeners, and
 * location conversion between readers.
 */
package com.ralvavan.dp.reader.sdk;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ReaderManagerService extends Service {
    /**
     * Both location conversions return lists, so one location can yield several.
     */
    List<Location> adaptLocationForReader(String readerID, Location location);
    void addReaderSwitchListener(ReaderSwitchListener readerSwitchListener);
    void closeCurrentAVEReader();
    void closeNestedAVEReaders();
    void dispatchReaderSwitch(Location interactionLocation, Location projectedLocation);
    List<Location> generifyLocation(Location libSpecificLocation);
    Reader getCurrentReader();
    List<File> getNestedReadersStack();
    Map<String, Reader> getReaders();
    Map<String, Reader> getReadersByTypes(int[] readerType);
    void quitAVEReader();
    void removeReaderSwitchListener(ReaderSwitchListener readerSwitchListener);

    interface Reader {
        String getID();
        int getOrientation();
        int getType();
    }

    interface ReaderSwitchListener {
        void onReaderSwitch(Location oldLocation, Location newLocation);
    }
}
