package com.ralvavan.dp.reader.engine;

public interface OnColorChannelModified {
    void onColorChannelModified(Integer colorChannel, Integer color);
}
