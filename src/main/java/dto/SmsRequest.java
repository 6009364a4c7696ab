/*
 * SMS request; extra starts as an empty map, so it is never null.
 */
package dto;

import java.util.HashMap;
import java.util.Map;

public class SmsRequest {
    public String mobile;
    public String nationCode;
    public Map<String, String> extra = new HashMap<>();
}
