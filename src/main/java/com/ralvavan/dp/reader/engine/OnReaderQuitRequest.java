/*
 * Three no-argument quit callbacks: current reader, nested readers, or all readers.
 */
package com.ralvavan.dp.reader.engine;

public interface OnReaderQuitRequest {
    void onQuitCurrentReaderRequest();

    void onQuitNestedReadersRequest();

    void onQuitAllReadersRequest();
}
