package dto;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope every server answer shares: err_code 0 is success, anything else an error with err_msg.
 */
public class BaseResponse {
    @SerializedName("err_code")
    public int errCode;
    @SerializedName("err_msg")
    public String errMsg;
}
