/*
 * Holds a link's target string together with integer source and target type codes.
 */
package com.ralvavan.dp.reader.model;

import java.util.Objects;

public class LinkInfo {

    /**
     * _target is the link target.
     */
    private String _target;
    private int sourceType;
    private int targetType;

    public LinkInfo() {
    }

    public LinkInfo(String target, int sourceType, int targetType) {
        this._target = target;
        this.sourceType = sourceType;
        this.targetType = targetType;
    }

    /**
     * Equality and the hash use only the target, so links with the same target but different type
     * codes are equal, and a HashSet or HashMap key keeps only one of them. Two null targets are
     * also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LinkInfo linkInfo = (LinkInfo) o;
        return Objects.equals(_target, linkInfo._target);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_target);
    }

    /**
     * Returns linkInfo's source type
     *
     * @return sourceType
     */
    public int getSourceType() {
        return sourceType;
    }

    /**
     * Returns linkInfo's target.
     *
     * @return target
     */
    public String getTarget() {
        return _target;
    }

    /**
     * Returns linkInfo's target type.
     *
     * @return targetType
     */
    public int getTargetType() {
        return targetType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setTarget(String target) {
        this._target = target;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }
}
