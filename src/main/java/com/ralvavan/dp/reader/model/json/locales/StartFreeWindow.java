/*
 * Stores four timestamps, t0 to t3, as strings and also exposes each one as an int through one
 * shared parser. The string getters return the raw value unchanged. The Integer getters never
 * throw; they turn any bad or absent value into 0.
 */
package com.ralvavan.dp.reader.model.json.locales;

import java.io.Serializable;

public class StartFreeWindow implements Serializable {

    private String t0_timestamp;

    private String t1_timestamp;

    private String t2_timestamp;

    private String t3_timestamp;

    /**
     * Any failure gives 0, for example null, empty text, a decimal such as '12.5', or a value
     * beyond Integer.MAX_VALUE such as '3000000000'. Callers therefore cannot tell a real 0 from
     * an unparsable value.
     */
    private int parseTimestamp(String timestamp) {
        try {
            return Integer.parseInt(timestamp);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getT0Integer() {
        return parseTimestamp(getT0_timestamp());
    }

    public String getT0_timestamp() {
        return this.t0_timestamp;
    }

    public int getT1Integer() {
        return parseTimestamp(getT1_timestamp());
    }

    public String getT1_timestamp() {
        return this.t1_timestamp;
    }

    public int getT2Integer() {
        return parseTimestamp(getT2_timestamp());
    }

    public String getT2_timestamp() {
        return this.t2_timestamp;
    }

    public int getT3Integer() {
        return parseTimestamp(getT3_timestamp());
    }

    public String getT3_timestamp() {
        return this.t3_timestamp;
    }

    public void setT0_timestamp(String t0_timestamp) {
        this.t0_timestamp = t0_timestamp;
    }

    public void setT1_timestamp(String t1_timestamp) {
        this.t1_timestamp = t1_timestamp;
    }

    public void setT2_timestamp(String t2_timestamp) {
        this.t2_timestamp = t2_timestamp;
    }

    public void setT3_timestamp(String t3_timestamp) {
        this.t3_timestamp = t3_timestamp;
    }
}
