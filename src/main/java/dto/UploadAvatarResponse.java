/*
 * Avatar upload answer, carrying no more than BaseResponse does.
 */
package dto;

public class UploadAvatarResponse extends BaseResponse {
}
