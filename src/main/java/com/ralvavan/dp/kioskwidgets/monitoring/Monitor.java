package com.ralvavan.dp.kioskwidgets.monitoring;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Turns data to watch into a {@link Monitored} object and gives back what it may show.
 *
 * @param <T> the type of {@link Monitored} described or monitored.
 */
public interface Monitor<T extends Monitored> {

    T monitor(Map<String, String> toBeMonitored);

    Map<String, String> getInfos(T monitored);

    void clear(T monitored);

    List<T> getMonitored();

    /**
     * @return a file describing every monitored object.
     */
    File getReport();

    String toHTML(T monitored);
}
