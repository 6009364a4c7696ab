/*
 * Maps one row of the ORMLite "Issue" table and carries the same data as a Serializable object.
 * getIssueFromIssueInfo copies every field of a connection-layer IssueInfo into a new Issue. List
 * and map values (cover, preview, summary and thumbnail ids, and metadata) are persisted only as
 * byte arrays produced by FastSerializer. Their matching non-column fields are caches: the list
 * setters fill them, and the getters fill them lazily by decoding the bytes on first use.
 * Availability is stored as the integer code of IssueAvailability. Equality and hashing rest only
 * on the id.
 */
package com.ralvavan.dp.kioskkit.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents the DB issues table entity.
 */
@DatabaseTable(tableName = Issue.DB_TABLE_NAME)
public class Issue implements Serializable {
    /**
     * Returned by getSerialversionuid; objects serialized with a different value will not
     * deserialize into this class.
     */
    private static final long serialVersionUID = 1L;

    public final static String DB_TABLE_NAME = "Issue";

    /**
     * Each constant below is the literal column name used in the field annotations, so queries
     * should use the constants. The strings do not always match the constant names; for example
     * BUYING_FIELD_NAME is "buuyingState" and NUMBER_FIELD_NAME is "numberState".
     */
    public static final String ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME = "acquirableViaSubscription";
    public final static String ACQUIRED_FIELD_NAME = "acquired";
    public final static String PREVIEW_IDS_FIELD_NAME = "previewIds";
    public final static String PREVIEW_ID_FIELD_NAME = "previewId";
    public final static String AVAILABLE_FIELD_NAME = "available";
    public final static String BUYING_FIELD_NAME = "buuyingState";
    public final static String COVER_IDS_FIELD_NAME = "coverIds";
    public final static String COVER_ID_FIELD_NAME = "coverId";
    public final static String DESCRIPTION_FIELD_NAME = "description";
    public final static String DOWNLOADDATE_FIELD_NAME = "downloadDate";
    public static final String END_PUBLICATIONDATE_FIELD_NAME = "endPublicationDate";
    public final static String HTML_DESCRIPTION_FIELD_NAME = "htmlDescription";
    public final static String ID_FIELD_NAME = "id";
    public final static String INLIBRARY_FIELD_NAME = "inLibrary";
    public final static String KIND_FIELD_NAME = "kind";
    public final static String MANIFEST_FIELD_NAME = "manifest";
    public final static String METADATA_FIELD_NAME = "metadata";
    public final static String NAME_FIELD_NAME = "name";
    public final static String NUMBER_FIELD_NAME = "numberState";
    public final static String PUBLICATIONDATE_FIELD_NAME = "publicationDate";
    public final static String READDATE_FIELD_NAME = "readDate";
    public final static String READ_FIELD_NAME = "read";
    public final static String RESTRICTED_ACCESS_FIELD_NAME = "restrictedAccess";
    public final static String SOURCES_FIELD_NAME = "sources";
    public final static String SUMMARY_IDS_FIELD_NAME = "summaryIds";
    public final static String SUMMARY_ID_FIELD_NAME = "summaryId";
    public final static String TEST_FIELD_NAME = "test";
    public final static String THUMBNAIL_IDS_FIELD_NAME = "thumbnailIds";
    public final static String THUMBNAIL_ID_FIELD_NAME = "thumbnailId";
    public final static String TITLE_BUNDLE_ID_FIELD_NAME = "titleBundleId";
    public final static String TITLE_NAME_FIELD_NAME = "titleName";
    public final static String TYPE_FIELD_NAME = "type";
    public final static String VERSION_FIELD_NAME = "version";

    // ------------------------- Fields ------------------------- //

    @DatabaseField(columnName = ID_FIELD_NAME, dataType = DataType.STRING, id = true)
    protected String _id;
    /**
     * Columns use explicit DataTypes; DATE_LONG fields are stored as epoch milliseconds, and _id
     * is the primary key, so inserting a second issue with the same id clashes with the existing
     * row.
     */
    @DatabaseField(columnName = READ_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _read;
    @DatabaseField(columnName = VERSION_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _version;
    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME, dataType = DataType.STRING)
    protected String _description;
    @DatabaseField(columnName = NAME_FIELD_NAME, dataType = DataType.STRING)
    protected String _name;
    @DatabaseField(columnName = THUMBNAIL_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _thumbnailId;
    @DatabaseField(columnName = COVER_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _coverId;
    @DatabaseField(columnName = SUMMARY_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _summaryId;
    @DatabaseField(columnName = KIND_FIELD_NAME, dataType = DataType.STRING)
    protected String _kind;
    @DatabaseField(columnName = HTML_DESCRIPTION_FIELD_NAME, dataType = DataType.STRING)
    protected String _htmlDescription;
    @DatabaseField(columnName = MANIFEST_FIELD_NAME, dataType = DataType.STRING)
    protected String _manifest;
    @DatabaseField(columnName = READDATE_FIELD_NAME, dataType = DataType.DATE_LONG)
    protected Date _readDate;
    @DatabaseField(columnName = COVER_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _coverIdsBin;
    protected List<String> _coverIdsList;
    @DatabaseField(columnName = METADATA_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _metadata;
    /**
     * Decoded form of the _metadata column, filled lazily by getMetaDatas or directly by
     * setMetadatas(HashMap); not persisted itself.
     */
    protected HashMap<String, Object> _metadatas;
    @DatabaseField(columnName = PREVIEW_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _previewId;
    @DatabaseField(columnName = PREVIEW_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _previewIdsBin;
    protected List<String> _previewIdsList;
    @DatabaseField(columnName = SUMMARY_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _summaryIdsBin;
    protected List<String> _summaryIdsList;
    @DatabaseField(columnName = THUMBNAIL_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _thumbnailIdsBin;
    protected List<String> _thumbnailIdsList;
    /**
     * Integer code of an IssueAvailability; getAvailability, isAvailable, isSoldOut and
     * isRemoveFromSale all compare or convert this code.
     */
    @DatabaseField(columnName = AVAILABLE_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _availability;
    @DatabaseField(columnName = TITLE_NAME_FIELD_NAME, dataType = DataType.STRING)
    protected String _titleName;
    @DatabaseField(columnName = TITLE_BUNDLE_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _titleBundleId;
    @DatabaseField(columnName = NUMBER_FIELD_NAME, dataType = DataType.STRING)
    protected String _number;
    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.STRING)
    protected String _type;
    @DatabaseField(columnName = PUBLICATIONDATE_FIELD_NAME, dataType = DataType.DATE_LONG, index = true)
    protected Date _publicationDate;
    @DatabaseField(columnName = END_PUBLICATIONDATE_FIELD_NAME, dataType = DataType.DATE_LONG, index = true)
    protected Date _endPublicationDate;
    @DatabaseField(columnName = ACQUIRED_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _acquired;
    @DatabaseField(columnName = INLIBRARY_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _inLibrary;
    @DatabaseField(columnName = RESTRICTED_ACCESS_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _restrictedAccess;
    @DatabaseField(columnName = ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _acquirableViaSubscription;
    @DatabaseField(columnName = TEST_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _test;
    /**
     * Persisted like the other flags but not copied from IssueInfo, so a freshly built issue
     * starts with it false.
     */
    @DatabaseField(columnName = BUYING_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _isBuying = false;

    /**
     * Foreign collection reference to the sources of this issue.
     */
    @ForeignCollectionField(columnName = SOURCES_FIELD_NAME, eager = true)
    protected ForeignCollection<Source> _sources;

    // ------------------------- Other ------------------------- //
    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    protected Sku _sku;

    /**
     * Foreign references store only the related row's id in this table; foreignAutoRefresh makes
     * ORMLite load the Sku and Title objects whenever an Issue is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    protected Title _title;

    /**
     * Not a column; holds sources given through setSourcesList, and getSources overwrites it with
     * the foreign collection whenever that collection is set.
     */
    private Collection<Source> _sourcesList;

    // ------------------------- Builder methods ------------------------- //

    /**
     * Creates an issue compatible with the database ORM from the library representation.
     *
     * @param issueInfo library representation of an issue.
     * @return the local representation.
     */
    public static Issue getIssueFromIssueInfo(IssueInfo issueInfo) {
        // Builds a detached entity: _sources, _title, _manifest, read state and buying state are
        // left at their defaults and must be set separately.
        Issue newIssue = new Issue();

        newIssue.setAvailability(issueInfo.getAvailability());
        newIssue.setAcquired(issueInfo.isAcquired());
        newIssue.setInLibrary(issueInfo.isInLibrary());
        newIssue.setAcquirableViaSubscription(issueInfo.isAcquirableViaSubscription());
        newIssue.setRestrictedAccess(issueInfo.isRestrictedAccess());
        // A new Sku is always built from the IssueInfo's sku, so the issue never shares that
        // object with the IssueInfo.
        newIssue.setSku(new Sku.Builder(issueInfo.getSku()).build());
        newIssue.setDescription(issueInfo.getDescription());
        newIssue.setHtmlDescription(issueInfo.getHtmlDescription());
        newIssue.setId(issueInfo.getId());
        newIssue.setName(issueInfo.getName());
        newIssue.setPublicationDate(issueInfo.getPublicationDate());
        newIssue.setEndPublicationDate(issueInfo.getEndPublicationDate());
        newIssue.setTest(issueInfo.isTest());
        newIssue.setTitleBundleId(issueInfo.getTitleBundleId());
        newIssue.setTitleName(issueInfo.getTitleName());
        newIssue.setNumber(issueInfo.getNumber());
        newIssue.setType(issueInfo.getType());
        newIssue.setVersion(issueInfo.getVersion());
        // Raw cast: getMetadata must return a HashMap or null, otherwise a ClassCastException is
        // thrown here.
        newIssue.setMetadatas((HashMap) issueInfo.getMetadata());
        newIssue.setCoverId(issueInfo.getCoverId());
        // The list setters encode to bytes only when the list is non-empty, so empty id lists from
        // IssueInfo leave the byte columns null.
        newIssue.setCoverIds(issueInfo.getCoverIds());
        newIssue.setPreviewId(issueInfo.getPreviewId());
        newIssue.setPreviewIds(issueInfo.getPreviewIds());
        newIssue.setThumbnailId(issueInfo.getThumbnailId());
        newIssue.setThumbnailIds(issueInfo.getThumbnailIds());
        newIssue.setSummaryId(issueInfo.getSummaryId());
        newIssue.setSummaryIds(issueInfo.getSummaryIds());

        return newIssue;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    // ------------------------- Getter methods ------------------------- //
    @Override
    public boolean equals(Object obj) {
        // Equality uses only _id, consistent with hashCode. The argument is cast without a type
        // check, so callers are expected to pass an Issue, and this issue's id must already be
        // set.
        if (obj == null)
            return false;
        Issue issue = (Issue) obj;
        return this._id.equals(issue.getId());
    }

    public IssueAvailability getAvailability() {
        // Converts the stored integer back to the enum through IssueAvailability's own lookup.
        return IssueAvailability.getIssueAvailability(this._availability);
    }

    public String getCoverId() {
        return this._coverId;
    }

    /**
     * Returns the list of coversIDs if exists otherwise returns the list of thumbnailIDs
     */
    @NonNull
    public List<String> getCoverIdList() {
        // Falls back to thumbnails when no cover ids exist; for example, with no cover bytes and
        // thumbnail ids ["t1"], getCoverIds returns an empty list and this method returns ["t1"].
        List<String> coverIds = getCoverIds();
        if (!coverIds.isEmpty()) {
            return coverIds;
        }
        return getThumbnailIds();
    }

    @NonNull
    public List<String> getCoverIds() {
        // Decodes on first access only; if the bytes are null or decode to null, an empty
        // ArrayList is cached, so this method returns an empty list rather than null.
        if (this._coverIdsList == null) {
            this._coverIdsList = (List<String>) FastSerializer.fromByteArray(this._coverIdsBin);
            if (this._coverIdsList == null) {
                this._coverIdsList = new ArrayList<String>();
            }
        }
        return this._coverIdsList;
    }

    public byte[] getCoverIdsDatas() {
        return this._coverIdsBin;
    }

    public String getDescription() {
        return this._description;
    }

    @Nullable
    public Date getEndPublicationDate() {
        return _endPublicationDate;
    }

    public ForeignCollection<Source> getForeignSources() {
        return this._sources;
    }

    public String getHtmlDescription() {
        return this._htmlDescription;
    }

    public String getId() {
        return this._id;
    }

    public String getManifest() {
        return this._manifest;
    }

    /**
     * Raw persisted bytes; getMetaDatas gives the decoded map.
     */
    public byte[] getMetaData() {
        return this._metadata;
    }

    public HashMap<String, Object> getMetaDatas() {
        // Same lazy pattern as getCoverIds: decoded once, with an empty HashMap cached when
        // nothing decodes, so later calls return the same map instance.
        if (this._metadatas == null) {
            this._metadatas = (HashMap<String, Object>) FastSerializer.fromByteArray(this._metadata);
            if (this._metadatas == null) {
                this._metadatas = new HashMap<String, Object>();
            }
        }
        return this._metadatas;
    }

    public String getName() {
        return this._name;
    }

    public String getNumber() {
        return this._number;
    }

    public String getPreviewId() {
        return this._previewId;
    }

    public List<String> getPreviewIds() {
        // Lazily decoded once; later changes to _previewIdsBin through setPreviewIds(byte[]) do
        // not reach a list that is already cached.
        if (this._previewIdsList == null) {
            this._previewIdsList = (List<String>) FastSerializer.fromByteArray(this._previewIdsBin);
            if (this._previewIdsList == null) {
                this._previewIdsList = new ArrayList<String>();
            }
        }
        return this._previewIdsList;
    }

    public byte[] getPreviewIdsDatas() {
        return this._previewIdsBin;
    }

    public String getPrice() {
        // Price lives on the Sku, so this returns null for an issue without one.
        return getSku() != null ? getSku().getPrice() : null;
    }

    public Date getPublicationDate() {
        return this._publicationDate;
    }

    public Date getReadDate() {
        return this._readDate;
    }

    public Sku getSku() {
        return this._sku;
    }

    public Collection<Source> getSources() {
        // When ORMLite has supplied the foreign collection, it becomes the cached list as well;
        // otherwise whatever setSourcesList stored (possibly null) is returned.
        if (getForeignSources() != null) {
            this._sourcesList = this._sources;
            return this._sourcesList;
        } else {
            return this._sourcesList;
        }
    }

    /**
     * Returns the cached field without consulting the foreign collection, so it may be null even
     * when getSources is not.
     */
    public Collection<Source> getSourcesList() {
        return this._sourcesList;
    }

    public String getSummaryId() {
        return this._summaryId;
    }

    public List<String> getSummaryIds() {
        // Decoded once from _summaryIdsBin, with an empty list cached when nothing decodes.
        if (this._summaryIdsList == null) {
            this._summaryIdsList = (List<String>) FastSerializer.fromByteArray(this._summaryIdsBin);
            if (this._summaryIdsList == null) {
                this._summaryIdsList = new ArrayList<String>();
            }
        }
        return this._summaryIdsList;
    }

    public byte[] getSummaryIdsDatas() {
        return this._summaryIdsBin;
    }

    public String getThumbnailId() {
        return this._thumbnailId;
    }

    public List<String> getThumbnailIds() {
        if (this._thumbnailIdsList == null) {
            // Decoded once from _thumbnailIdsBin; getCoverIdList relies on this never returning
            // null.
            this._thumbnailIdsList = (List<String>) FastSerializer.fromByteArray(this._thumbnailIdsBin);
            if (this._thumbnailIdsList == null) {
                this._thumbnailIdsList = new ArrayList<String>();
            }
        }
        return this._thumbnailIdsList;
    }

    public byte[] getThumbnailIdsDatas() {
        return this._thumbnailIdsBin;
    }

    public Title getTitle() {
        return this._title;
    }

    public String getTitleBundleId() {
        return this._titleBundleId;
    }

    public String getTitleName() {
        return this._titleName;
    }

    public String getType() {
        return this._type;
    }

    public int getVersion() {
        return this._version;
    }

    @Override
    public int hashCode() {
        // Fixed seed plus the id's hash, so two issues with equal ids hash alike as equals
        // requires; a null _id throws NullPointerException.
        int hash = 70957241;
        hash += this._id.hashCode();
        return hash;
    }

    public boolean isAcquirableViaSubscription() {
        return this._acquirableViaSubscription;
    }

    public boolean isAcquired() {
        return this._acquired;
    }

    public boolean isAvailable() {
        // True only for the ReadyForSale code; any other code, including one IssueAvailability
        // does not know, makes this false.
        return this._availability == IssueAvailability.ReadyForSale.getIssueAvailability();
    }

    public boolean isBuying() {
        return _isBuying;
    }

    public boolean isFree() {
        // An issue counts as free when it has no Sku or its product id is null or empty,
        // regardless of the stored price.
        return getSku() == null || TextUtils.isEmpty(getSku().getProductId());
    }

    public boolean isInLibrary() {
        return this._inLibrary;
    }

    public boolean isRead() {
        return this._read;
    }

    public boolean isRemoveFromSale() {
        return this._availability == IssueAvailability.RemoveFromSale.getIssueAvailability();
    }

    public boolean isRestrictedAccess() {
        return this._restrictedAccess;
    }

    public boolean isSoldOut() {
        return this._availability == IssueAvailability.SoldOut.getIssueAvailability();
    }

    public boolean isTest() {
        return this._test;
    }

    public void setAcquirableViaSubscription(boolean acquirableViaSubscription) {
        this._acquirableViaSubscription = acquirableViaSubscription;
    }

    public void setAcquired(boolean acquired) {
        this._acquired = acquired;
    }

    /**
     * Stores the code as given, with no check that it matches an IssueAvailability value.
     */
    public void setAvailability(int availability) {
        this._availability = availability;
    }

    public void setAvailability(IssueAvailability issueAvailability) {
        // Stores the enum's integer code, so a null argument throws NullPointerException.
        this._availability = issueAvailability.getIssueAvailability();
    }

    public void setBuying(boolean isBuying) {
        this._isBuying = isBuying;
    }

    public void setCoverId(String coverId) {
        this._coverId = coverId;
    }

    /**
     * Always replaces the cache, but writes bytes only for a non-empty list. For example, calling
     * it with an empty list after bytes were loaded caches the empty list while _coverIdsBin keeps
     * the old ids, which is what a save persists.
     */
    public void setCoverIds(List<String> coverIds) {
        this._coverIdsList = coverIds;
        if (coverIds != null && !coverIds.isEmpty()) {
            this._coverIdsBin = FastSerializer.toByteArray(coverIds);
        }
    }

    /**
     * Replaces only the stored bytes; a list already cached by getCoverIds keeps being returned
     * until the object is reloaded.
     */
    public void setCoverIds(byte[] coverIds) {
        this._coverIdsBin = coverIds;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public void setEndPublicationDate(@Nullable Date endPublicationDate) {
        this._endPublicationDate = endPublicationDate;
    }

    public void setHtmlDescription(String htmlDescription) {
        this._htmlDescription = htmlDescription;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setInLibrary(boolean inLibrary) {
        this._inLibrary = inLibrary;
    }

    public void setManifest(String manifest) {
        this._manifest = manifest;
    }

    /**
     * Same rule as the list setters: the map is always cached, but _metadata is re-encoded only
     * when the map is non-empty.
     */
    public void setMetadatas(HashMap<String, Object> metadatas) {
        this._metadatas = metadatas;
        if (metadatas != null && !metadatas.isEmpty()) {
            this._metadata = FastSerializer.toByteArray(metadatas);
        }
    }

    /**
     * Sets the raw column bytes without clearing a map already cached by getMetaDatas.
     */
    public void setMetadatas(byte[] metadata) {
        this._metadata = metadata;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setNumber(String number) {
        this._number = number;
    }

    public void setPreviewId(String previewId) {
        this._previewId = previewId;
    }

    /**
     * Bytes are rewritten only for a non-empty list; a null or empty list leaves _previewIdsBin as
     * it was.
     */
    public void setPreviewIds(List<String> previewIds) {
        this._previewIdsList = previewIds;
        if (previewIds != null && !previewIds.isEmpty()) {
            this._previewIdsBin = FastSerializer.toByteArray(previewIds);
        }
    }

    public void setPreviewIds(byte[] previewIds) {
        this._previewIdsBin = previewIds;
    }

    /**
     * Does nothing when the issue has no Sku, so the price is silently dropped in that case.
     */
    public void setPrice(String price) {
        if (getSku() != null) {
            this.getSku().setPrice(price);
        }
    }

    public void setPublicationDate(Date publicationDate) {
        this._publicationDate = publicationDate;
    }

    public void setRead(boolean read) {
        this._read = read;
    }

    public void setReadDate(Date readDate) {
        this._readDate = readDate;
    }

    public void setRestrictedAccess(boolean restrictedAccess) {
        this._restrictedAccess = restrictedAccess;
    }

    public void setSku(Sku sku) {
        this._sku = sku;
    }

    /**
     * Normally assigned by ORMLite when it loads the eager foreign collection.
     */
    public void setSources(ForeignCollection<Source> sources) {
        this._sources = sources;
    }

    /**
     * Used for sources that are not backed by the database; getSources ignores it when a foreign
     * collection is present.
     */
    public void setSourcesList(Collection<Source> sources) {
        this._sourcesList = sources;
    }

    public void setSummaryId(String summaryId) {
        this._summaryId = summaryId;
    }

    /**
     * Encodes to _summaryIdsBin only for a non-empty list; the cache is replaced in every case.
     */
    public void setSummaryIds(List<String> summaryIds) {
        this._summaryIdsList = summaryIds;
        if (summaryIds != null && !summaryIds.isEmpty()) {
            this._summaryIdsBin = FastSerializer.toByteArray(summaryIds);
        }
    }

    /**
     * Replaces only the bytes; a previously decoded list stays cached.
     */
    public void setSummaryIds(byte[] summaryIds) {
        this._summaryIdsBin = summaryIds;
    }

    public void setTest(boolean test) {
        this._test = test;
    }

    public void setThumbnailId(String thumbnailId) {
        this._thumbnailId = thumbnailId;
    }

    public void setThumbnailIds(List<String> thumbnailIds) {
        this._thumbnailIdsList = thumbnailIds;
        // Encodes only non-empty lists, so an empty list leaves earlier thumbnail bytes in place.
        if (thumbnailIds != null && !thumbnailIds.isEmpty()) {
            this._thumbnailIdsBin = FastSerializer.toByteArray(thumbnailIds);
        }
    }

    /**
     * Replaces only the bytes; a previously decoded list stays cached.
     */
    public void setThumbnailIds(byte[] thumbnailIds) {
        this._thumbnailIdsBin = thumbnailIds;
    }

    public void setTitle(Title title) {
        this._title = title;
    }

    public void setTitleBundleId(String titleBundleId) {
        this._titleBundleId = titleBundleId;
    }

    public void setTitleName(String titleName) {
        this._titleName = titleName;
    }

    public void setType(String type) {
        this._type = type;
    }

    public void setVersion(int version) {
        this._version = version;
    }

    @Override
    public String toString() {
        // The price comes from getPrice, so it prints as null when the issue has no Sku.
        return "[Issue " + "id=" + _id + ", name=" + _name + ", " + " price=" + getPrice() + ", read=" + _read + ", readDate=" + _readDate + "]";
    }
}
