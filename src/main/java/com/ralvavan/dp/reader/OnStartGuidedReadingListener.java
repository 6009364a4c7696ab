/*
 * Callback receiving the reading motion with which guided reading starts.
 */
package com.ralvavan.dp.reader;

import com.ralvavan.dp.reader.model.ReadingMotion;

public interface OnStartGuidedReadingListener {
    void OnStartGuidedReading(ReadingMotion readingMotion);
}
