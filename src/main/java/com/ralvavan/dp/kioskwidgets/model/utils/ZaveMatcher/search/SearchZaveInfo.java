/*
 * Extends the scored source description with a zave id and a default reader flag, built through a
 * builder whose inherited chained setters return this builder type.
 */
package com.ralvavan.dp.kioskwidgets.model.utils.ZaveMatcher.search;

import com.ralvavan.dp.kioskwidgets.model.utils.ZaveMatcher.ZaveInfo;

public class SearchZaveInfo extends ZaveInfo {

    private String _zaveId;
    private boolean _isDefaultReader;

    protected SearchZaveInfo() {
        super();
    }

    public SearchZaveInfo(Builder builder) {
        super(builder);
        this._zaveId = builder._info._zaveId;
        this._isDefaultReader = builder._info._isDefaultReader;
    }

    public String getZaveId() {
        return _zaveId;
    }

    public boolean isDefaultReader() {
        return _isDefaultReader;
    }

    public final static class Builder extends ZaveInfo.Builder<Builder> {

        /**
         * Hides the parent builder's holder: inherited setters fill the parent's holder, which
         * super(builder) reads, while the two extra fields go here and are read by the
         * constructor.
         */
        private SearchZaveInfo _info;

        public Builder() {
            super();
            this._info = new SearchZaveInfo();
        }

        @Override
        public SearchZaveInfo build() {
            // Runs the parent's defaulting, so a missing format becomes UNKNOW.
            super.prepare();
            return new SearchZaveInfo(this);
        }

        /**
         * @param isDefaultReader the isDefaultReader to set
         */
        public Builder setIsDefaultReader(boolean isDefaultReader) {
            this._info._isDefaultReader = isDefaultReader;
            return this;
        }

        /**
         * @param zaveId the zaveId to set
         */
        public Builder setZaveId(String zaveId) {
            this._info._zaveId = zaveId;
            return this;
        }

    }
}
