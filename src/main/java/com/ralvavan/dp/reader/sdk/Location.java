/*
 * Defines the public location values of the reader SDK: an abstract base holding a reader id and a
 * type code, with one nested subclass per type. Page positions are identified by section, page and
 * subpage numbers; anchor, scene, element and article locations by a single string. Equality and
 * hashing are defined per subclass on those values only, so the reader id never affects them.
 * cloneForNewReaderID copies a location under another reader id.
 */
package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Surcouche de ReaderLocation
 */
public abstract class Location implements Cloneable {

    /**
     * Type codes returned by getType; LocationUtils switches on them to choose the cast and the
     * conversion.
     */
    public static final int TYPE_PAGE_POSITION = 0;
    public static final int TYPE_ANCHOR = 1;
    public static final int TYPE_SCENE = 2;
    public static final int TYPE_ELEMENT = 3;
    public static final int TYPE_ARTICLE = 4;

    /**
     * May be null; LocationUtils.mapLocationsByReaderId substitutes a default id in that case.
     */
    @Nullable protected String _readerID;
    protected int _type;

    /**
     * A private constructor limits subclasses to the classes nested inside Location.
     */
    private Location(@Nullable String readerID, int type) {
        _readerID = readerID;
        _type = type;
    }

    @Nullable
    public String getReaderID() {
        return _readerID;
    }

    /**
     *
     * @param id the new id
     * @return the location
     */
    Location cloneForNewReaderID(String id) {
        try {
            // Object.clone makes a shallow field copy, so the type and identifying values are kept
            // and only the reader id is replaced.
            Location out = (Location) super.clone();
            out._readerID = id;
            return out;
        } catch (CloneNotSupportedException e) {
            // Not expected to run, since Location implements Cloneable.
            throw new RuntimeException("CloneNotSupportedException shouldn't happen, Location implements Clonable.");
        }
    }

    /**
     * Type de la location (cf constantes statiques)
     */
    public int getType() {
        return _type;
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();


    public static class PagePositionLocation extends Location {
        protected int _section;
        protected int _page;
        protected int _subpage;

        /**
         * The article, page and sub-page indexes are stored as section, page and subpage.
         */
        PagePositionLocation(@Nullable String readerID, int articleIdx, int pageIdx, int subPageIdx) {
            super(readerID, TYPE_PAGE_POSITION);
            _section = articleIdx;
            _page = pageIdx;
            _subpage = subPageIdx;
        }

        public int getSection() {
            return _section;
        }

        public int getPage() {
            return _page;
        }

        public int getSubPage() {
            return _subpage;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof PagePositionLocation)) {
                return false;
            }
            // Neither reader id nor type field is compared; positions on different readers with
            // the same three indexes are equal.
            PagePositionLocation a = (PagePositionLocation) o;
            return (getSection() == a.getSection()
                    && getPage() == a.getPage()
                    && getSubPage() == a.getSubPage());
        }
        
        @Override
        public int hashCode() {
            // Multiplier-31 hash over the three indexes, e.g. (1, 2, 3) gives ((1*31)+2)*31+3 =
            // 1026.
            int h = 0;
            h = 31 * h + _section;
            h = 31 * h + _page;
            h = 31 * h + _subpage;
            return h;
        }

        @Override
        public String toString() {
            return "PagePositionLocation(" + _section + ", " + _page + ", " + _subpage + ")";
        }
    }


    public static class AnchorLocation extends Location {
        protected String _anchor;

        AnchorLocation(@Nullable String readerID, @NonNull String id) {
            super(readerID, TYPE_ANCHOR);
            _anchor = id;
        }

        @NonNull
        public String getAnchor() {
            return _anchor;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof AnchorLocation)) {
                return false;
            }
            AnchorLocation a = (AnchorLocation) o;
            // Compares anchor names only; equals and hashCode dereference the name, which the
            // constructor expects to be non-null.
            return getAnchor().equals(a.getAnchor());
        }

        @Override
        public int hashCode() {
            // Each string-keyed type adds its own constant (31, 62, 93, 124) to the string hash,
            // so the same string under different types hashes to different values.
            return 31 + _anchor.hashCode();
        }

        @Override
        public String toString() {
            return "AnchorLocation(" + _anchor + ")";
        }
    }


    public static class SceneLocation extends Location {
        protected String _scene;

        SceneLocation(@Nullable String readerID, @NonNull String id) {
            super(readerID, TYPE_SCENE);
            _scene = id;
        }

        @NonNull
        public String getScene() {
            return _scene;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof SceneLocation)) {
                return false;
            }
            SceneLocation a = (SceneLocation) o;
            // Compares scene ids only, like the other string-keyed types.
            return getScene().equals(a.getScene());
        }

        @Override
        public int hashCode() {
            return 31 * 2 + _scene.hashCode();
        }

        @Override
        public String toString() {
            return "SceneLocation(" + _scene + ")";
        }
    }

    public static class ElementLocation extends Location {
        protected String _element;

        ElementLocation(@Nullable String readerID, @NonNull String id) {
            super(readerID, TYPE_ELEMENT);
            _element = id;
        }

        @NonNull
        public String getElement() {
            return _element;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof ElementLocation)) {
                return false;
            }
            ElementLocation a = (ElementLocation) o;
            // Compares element ids only.
            return getElement().equals(a.getElement());
        }

        @Override
        public int hashCode() {
            return 31 * 3 + _element.hashCode();
        }

        @Override
        public String toString() {
            return "ElementLocation(" + _element + ")";
        }
    }

    public static class ArticleLocation extends Location {
        protected String _article;

        ArticleLocation(@Nullable String readerID, @NonNull String id) {
            super(readerID, TYPE_ARTICLE);
            _article = id;
        }

        @NonNull
        public String getArticle() {
            return _article;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof ArticleLocation)) {
                return false;
            }
            ArticleLocation a = (ArticleLocation) o;
            // Compares article ids only.
            return getArticle().equals(a.getArticle());
        }

        @Override
        public int hashCode() {
            return 31 * 4 + _article.hashCode();
        }

        @Override
        public String toString() {
            return "ArticleLocation(" + _article + ")";
        }
    }
}
