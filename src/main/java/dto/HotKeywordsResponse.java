/*
 * Lists hot keyword entries over the shared error code and message.
 */
package dto;

import java.util.List;

public class HotKeywordsResponse extends BaseResponse {
    public List<HotKeyword> keywords;
}
