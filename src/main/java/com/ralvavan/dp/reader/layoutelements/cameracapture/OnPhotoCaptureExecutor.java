package com.ralvavan.dp.reader.layoutelements.cameracapture;

import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;

/**
 * A layout element that takes a picture with the camera.
 */
public interface OnPhotoCaptureExecutor {
    void executeCameraCapture(AveActionPhotoCapture actionPhotoCapture);
}
