package com.ralvavan.tasks;

/**
 * Progress of a task: a label, a detail text and a percentage.
 */
public class SimpleProgress {

    private final String _label;
    private final String _detail;
    private final Integer _progress;

    public SimpleProgress(String label, String detail, int progress) {
        _label = label;
        _detail = detail;
        _progress = progress;
    }

    public String getLabel() {
        return _label;
    }

    public String getDetail() {
        return _detail;
    }

    public Integer getProgress() {
        return _progress;
    }
}
