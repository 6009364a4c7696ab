/*
 * Wraps one keyword string, the element of the hot keywords list.
 */
package dto;

public class HotKeyword {
    public String keyword;
}
