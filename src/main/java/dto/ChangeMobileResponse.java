/*
 * Adds no fields; only the shared error code and message are read.
 */
package dto;

public class ChangeMobileResponse extends BaseResponse {
}
