package com.ralvavan.dp.reader.sdk;

/**
 * A reader service handed out by {@link AVEReaderContext#getReaderService(int)}.
 */
public interface Service {
    void onReaderContextFinish();
}
