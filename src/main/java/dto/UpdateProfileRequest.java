/*
 * Profile update request; fields maps profile names to values, replaceable through setFields.
 */
package dto;

import java.util.Map;

public class UpdateProfileRequest {
    public String userId;
    public Map<String, String> fields;

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }
}
