package com.ralvavan.dp.kioskwidgets.memory;

/**
 * Told when the memory controller removed downloaded issues.
 */
public interface MemoryUpdateListener {

    void onMemoryUpdateIssue();
}
