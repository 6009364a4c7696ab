/*
 * Avatar upload request holding a user id and the avatar as a string.
 */
package dto;

public class UploadAvatarRequest {
    public String userId;
    public String avatar;
}
