/*
 * Stores and reads reader annotations in DynamoDB through the AWS mobile DynamoDBMapper. Any
 * IAnnotation is first turned into the mapped Annotation class by AnnotationMapper, then saved or
 * deleted. Reads either scan the whole table or turn ObjectCriteria conditions into one query
 * expression. Items holds the fields shared by mapped rows and packs user and issue ids into the
 * parent hash key. Annotation adds selection points, colour and type in forms the mapper can
 * store. CercleCaches declares hash, range and index keys for a name, a reference id and two
 * modification dates.
 */
package com.ralvavan.dp.annotations.dynamodb;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedScanList;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.IItems;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.utils.dao.IMapper;
import com.ralvavan.utils.dao.IQueryCondition;
import com.ralvavan.utils.dao.IRepository;
import com.ralvavan.utils.dao.ObjectCriteria;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every mapper call passes Annotation.class, so rows are read and written through that class's
 * table and attribute mapping.
 */
public class DynamoAnnotationRepository implements IRepository<IAnnotation> {

	/**
	 * Built once from the client and shared by every read and write.
	 */
	DynamoDBMapper _mapper;
	AnnotationMapper _annotationMapper = new AnnotationMapper();

	private static final String HASH_KEY = "parent";
	/**
	 * Attribute name of the range key, used when a query condition targets "id" and by findOneById.
	 */
	private static final String RANGE_KEY = "item_id";

	/**
	 * The mapper wraps the given client with its default configuration.
	 */
	public DynamoAnnotationRepository(AmazonDynamoDBClient dynamoDBClient){
		_mapper = new DynamoDBMapper(dynamoDBClient);
	}

	/**
	 * Returns the mapped class itself, so AnnotationMapper later hands it to the mapper as is,
	 * without copying fields.
	 */
	@Override
	public IAnnotation create() {
		return new Annotation();
	}

	/**
	 * Errors thrown by the mapper propagate; when the call returns normally the result is always
	 * true.
	 */
	@Override
	public boolean save(IAnnotation entity) {
		Annotation annotation = _annotationMapper.convert(entity);
		_mapper.save(annotation);
		return true;
	}

	/**
	 * The mapper deletes by primary key, so the entity needs the user and issue ids behind parent
	 * and the item_id. As with save, the result is always true.
	 */
	@Override
	public boolean delete(IAnnotation entity) {
		Annotation annotation = _annotationMapper.convert(entity);
		_mapper.delete(annotation);
		return true;
	}

	/**
	 * Null criteria or an empty condition list fall back to a full scan. Otherwise each condition
	 * is routed by attribute name: "parent" sets the hash key, "id" the item_id range key,
	 * "modification_date" switches to the local secondary index, and any other name becomes a
	 * query filter.
	 */
	@Override
	public List<IAnnotation> find(ObjectCriteria criteria) {
		if (criteria == null || criteria.getConditions().size() == 0) {
			return getAll();
		} else {
			List<IQueryCondition> criteriaList = criteria.getConditions();
			DynamoDBQueryExpression<Annotation> queryExpression = new DynamoDBQueryExpression<Annotation>();
			for (IQueryCondition queryCondition : criteriaList) {
				// A fresh Condition for each entry, so one entry's operator and values never leak
				// into another.
				Condition rangeKeyCondition = new Condition();
				// Only a carrier for the hash key value; it is never saved.
				Annotation annotationTmp = new Annotation();

				if (queryCondition.getAttributeName().equals("parent")) {
					// setParent splits on '#', e.g. "u1#i9" gives user u1 and issue i9, which
					// getParent joins back into "u1#i9". A value without exactly two parts leaves
					// both ids null, so the key becomes "null#null".
					annotationTmp.setParent(queryCondition.getValue().toString());
					queryExpression.withHashKeyValues(annotationTmp);
				} else {
					if (queryCondition.getAttributeName().equals("id")) {
						// The value is always sent as a string attribute, whatever its Java type.
						rangeKeyCondition.withComparisonOperator(queryCondition.getComparator()).withAttributeValueList(new AttributeValue().withS(queryCondition.getValue().toString()));
						queryExpression.withRangeKeyCondition(RANGE_KEY, rangeKeyCondition);
					} else {
						if (queryCondition.getAttributeName().equals("modification_date")) {
							rangeKeyCondition.withComparisonOperator(queryCondition.getComparator()).withAttributeValueList(new AttributeValue().withN(queryCondition.getValue().toString()));

							// Reads through this index are made eventually consistent, and dates
							// are sent as number attributes.
							queryExpression.setConsistentRead(false);
							queryExpression.withIndexName("modification_date-index").withRangeKeyCondition(queryCondition.getAttributeName(), rangeKeyCondition);
						} else {
							// String values become string attributes; any other value is sent as a
							// number built from its toString, e.g. Integer 5 becomes N "5".
							if (queryCondition.getValue() instanceof String) {
								rangeKeyCondition.withComparisonOperator(queryCondition.getComparator()).withAttributeValueList(new AttributeValue().withS(queryCondition.getValue().toString()));
							} else {
								rangeKeyCondition.withComparisonOperator(queryCondition.getComparator()).withAttributeValueList(new AttributeValue().withN(queryCondition.getValue().toString()));
							}
							// Query filters are applied by the service after the key match, so
							// they narrow the returned rows but not what is read.
							queryExpression.withQueryFilterEntry(queryCondition.getAttributeName(), rangeKeyCondition);
						}
					}
				}
			}

			// Copying into an ArrayList loads every page of the lazy paginated list at once.
			PaginatedQueryList<Annotation> result = _mapper.query(Annotation.class, queryExpression);
			return new ArrayList<IAnnotation>(result);
		}
	}

	/**
	 * Scans the whole table, reading every row.
	 */
	@Override
	public List<IAnnotation> getAll() {
		DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();

		try {
			PaginatedScanList<Annotation> result = _mapper.scan(Annotation.class, scanExpression);
			return new ArrayList<IAnnotation>(result);
		} catch (AmazonServiceException e) {
			e.printStackTrace();
			// Service errors yield null rather than an empty list, so callers must check for null.
			return null;
		}
	}

	@Override
	public IAnnotation findOneById(final String id) {
		// A query needs the parent hash key, which an id alone lacks, so the id is matched by a scan.
		DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
		scanExpression.addFilterCondition(RANGE_KEY, new Condition().withComparisonOperator("EQ").withAttributeValueList(new AttributeValue().withS(id)));
		// The scan reads every row; wrapping it in a list loads all matching pages.
		List<IAnnotation> annotationList = new ArrayList<IAnnotation>(_mapper.scan(Annotation.class, scanExpression));
		// If several parents hold the same item_id, only the first match is returned; no match
		// yields null.
		return annotationList.size() > 0 ? annotationList.get(0) : null;
	}

	/**
	 * Runs a caller-built expression directly. Unlike getAll, service errors are not caught here.
	 */
	public List<IAnnotation> find(DynamoDBQueryExpression<Annotation> queryExpression) {
		PaginatedQueryList<Annotation> result = _mapper.query(Annotation.class, queryExpression);
		return new ArrayList<IAnnotation>(result);
	}

	/**
	 * Base mapping of an item row. The parent hash key and item_id range key together identify a
	 * row.
	 */
	@DynamoDBTable(tableName="Items")
	public static  class Items implements IItems {
		protected String _id;
		protected String _userId;
		protected String _issueId;
		protected String _parent;
		/**
		 * Dates default to 0; a delete date of 0 means not deleted.
		 */
		private Long _modificationDate = 0L;
		private Long _creationDate = 0L;
		private Long _deleteDate = 0L;

		private String _title;
		private String _note;
		private String _metadata;
		private String _reference;
		private String _readerId;
		private String _locationId;
		private String _locationType;
		/**
		 * Built lazily by getLocation and cached.
		 */
		private ReaderLocation _readerLocation = null;

		public Items(){}

		/**
		 * True for the same object, or for any IItems with an equal id, so an Annotation can equal
		 * a plain Items with that id.
		 */
		@Override
		public boolean equals(Object o) {
			boolean isEquals;
			if ((isEquals = super.equals(o)) == false && o instanceof IItems) {
				return getId().equals(((IItems) o).getId());
			}
			return isEquals;
		}

		@Override
		@DynamoDBAttribute(attributeName = "creation_date")
		public Long getCreationDate() {
			return _creationDate;
		}

		@DynamoDBAttribute(attributeName = "delete_date")
		public Long getDeleteDate() {
			return _deleteDate;
		}

		/**
		 * Range key; together with parent it forms the primary key used by save and delete.
		 */
		@Override
		@DynamoDBRangeKey(attributeName="item_id")
		public String getId() {
			return _id;
		}

		/**
		 * User and issue ids are not stored on their own; they live packed in the parent
		 * attribute.
		 */
		@Override
		@DynamoDBIgnore
		public String getIssueId() {
			return _issueId;
		}

		/**
		 * Prefers location id, type and reader id when all three are non-empty. Otherwise it falls
		 * back to the reference as a type 0 location, or returns null.
		 */
		@Override
		@DynamoDBIgnore
		public ReaderLocation getLocation() {
			// Once built, the cached location ignores later changes to the location setters. A
			// null result is retried on the next call.
			if (_readerLocation == null) {
				if (!TextUtils.isEmpty(_locationId) && !TextUtils.isEmpty(_locationType) && !TextUtils.isEmpty(_readerId)) {
					_readerLocation = ReaderLocation.createReaderLocationFromInteger(_locationType);
					_readerLocation.setLocation(_locationId);
					_readerLocation.setReaderId(_readerId);
				} else {
					//retrieve ReaderLocation from path
					if (!TextUtils.isEmpty(_reference)) {
						_readerLocation = ReaderLocation.createReaderLocationFromInteger(0);
						_readerLocation.setLocation(_reference);
					}
				}
			}
			return _readerLocation;
		}

		@Override
		@DynamoDBAttribute(attributeName = "location_id")
		public String getLocationId() {
			return _locationId;
		}

		@Override
		@DynamoDBAttribute(attributeName = "location_type")
		public String getLocationType() {
			return _locationType;
		}

		@Override
		@DynamoDBAttribute(attributeName = "metadata")
		public String getMetadata() {
			return _metadata;
		}

		/**
		 * Also the range key of the "modification_date-index" local secondary index that find
		 * queries.
		 */
		@Override
		@DynamoDBIndexRangeKey(attributeName = "modification_date", localSecondaryIndexName = "modification_date-index")
		public Long getModificationDate() {
			return _modificationDate;
		}

		@Override
		@DynamoDBAttribute(attributeName = "note")
		public String getNote() {
			return _note;
		}

		/**
		 * Joins user and issue ids, e.g. "u1" and "i9" give "u1#i9"; a missing part appears as
		 * "null".
		 */
		@DynamoDBHashKey(attributeName="parent")
		public String getParent() {
			return _userId + "#" + _issueId;
		}

		@Override
		@DynamoDBAttribute(attributeName = "reference")
		public String getPath() {
			return _reference;
		}

		@Override
		@DynamoDBAttribute(attributeName = "readerId")
		public String getReaderId() {
			return _readerId;
		}

		@Override
		@DynamoDBAttribute(attributeName = "title")
		public String getTitle() {
			return _title;
		}

		@Override
		@DynamoDBIgnore
		public String getUserId() {
			return _userId;
		}

		/**
		 * Marks deletion by copying the modification date, so with a modification date of 0 the
		 * item still reads as not deleted.
		 */
		@Override
		public void isDeleted(boolean isDeleted) {
			_deleteDate = isDeleted ? _modificationDate : Long.valueOf(0l);
		}

		@Override
		@DynamoDBIgnore
		public boolean isDeleted() {
			// A null delete date counts as not deleted.
			return _deleteDate != null && _deleteDate > 0l;
		}

		@Override
		public void setCreationDate(Long creationDate) {
			_creationDate = creationDate;
		}

		public void setDeleteDate(Long deleteDate) {
			this._deleteDate = deleteDate;
		}

		@Override
		public void setId(String id) {
			_id = id;
		}

		@Override
		public void setIssueId(String issueId) {
			_issueId = issueId;
		}

		@Override
		public void setLocationId(String locationId) {
			_locationId = locationId;
		}

		@Override
		public void setLocationType(String locationType) {
			_locationType = locationType;
		}

		@Override
		public void setMetadata(String metadata) {
			_metadata = metadata;
		}

		/**
		 * Keeps a deleted item's delete date equal to its modification date, e.g. deleted at 100
		 * then modified at 200 gives a delete date of 200.
		 */
		@Override
		public void setModificationDate(Long modificationDate) {
			_modificationDate = modificationDate;
			if (isDeleted()) {
				_deleteDate = _modificationDate;
			}
		}

		@Override
		public void setNote(String note) {
			this._note = note;
		}

		/**
		 * Called by the mapper when loading the parent attribute; also used by find to set the
		 * hash key.
		 */
		public void setParent(String parentId) {
			if (!TextUtils.isEmpty(parentId)) {
				String[] ids = parentId.split("#");
				// split drops trailing empty parts, so "u1#" yields one part and leaves both ids
				// unchanged.
				if (ids.length == 2) {
					_userId = ids[0];
					_issueId = ids[1];
				}
			}
		}

		@Override
		public void setPath(String reference) {
			this._reference = reference;
		}

		@Override
		public void setReaderId(String readerId) {
			_readerId = readerId;
		}

		@Override
		public void setTitle(String title) {
			this._title = title;
		}

		@Override
		public void setUserId(String userId) {
			_userId = userId;
		}
	}

	/**
	 * Adds selection, colour and type; its own table annotation names the table the mapper uses.
	 */
	@DynamoDBTable(tableName="Annotations")
	public static class Annotation extends Items implements IAnnotation {
		/**
		 * Holds the type's numeric value in its first byte; 0 until a type is set.
		 */
		private byte[] _typeDB = new byte[]{0};
		private String _text;
		private int _color;
		/**
		 * The default string matches the default colour of 0.
		 */
		private String _rgba = "#00000000";
		private AnnotationTypeEnum _type;
		private Set<String> _attachments = new HashSet<String>();
		/**
		 * Begin and end points; the four coordinate getters and setters read and write these two
		 * objects.
		 */
		private PointF[] _positions = new PointF[] {new PointF(), new PointF()};

		/**
		 * Coordinates are flattened into four number attributes, and getSelectionPoints itself is
		 * ignored by the mapper.
		 */
		@DynamoDBAttribute(attributeName="begin_x")
		public float getBeginX() {
			return _positions[0].x;
		}

		@DynamoDBAttribute(attributeName="begin_y")
		public float getBeginY() {
			return _positions[0].y;
		}

		@Override
		@DynamoDBIgnore
		public int getColor() {
			return _color;
		}

		@DynamoDBAttribute(attributeName="end_x")
		public float getEndX() {
			return _positions[1].x;
		}

		@DynamoDBAttribute(attributeName="end_y")
		public float getEndY() {
			return _positions[1].y;
		}

		/**
		 * Only this string is stored for colour. On load, setRgba rebuilds the int colour from it.
		 */
		@DynamoDBAttribute(attributeName="rgba")
		public String getRgba() {
			return _rgba;
		}

		/**
		 * Returns the internal array, so changes to its points change the stored coordinates.
		 */
		@Override
		@DynamoDBIgnore
		public PointF[] getSelectionPoints() {
			return _positions;
		}

		@Override
		@DynamoDBAttribute(attributeName="selected_text")
		public String getText() {
			return _text;
		}

		@Override
		@DynamoDBIgnore
		public AnnotationTypeEnum getType() {
			return _type;
		}

		/**
		 * The enum is stored as a one-byte binary attribute.
		 */
		@DynamoDBAttribute(attributeName = "type")
		public byte[] getTypeDB() {
			return _typeDB;
		}

		public void setBeginX(float Xpoint) {
			this._positions[0].x = Xpoint;
		}

		public void setBeginY(float x) {
			this._positions[0].y = x;
		}

		/**
		 * Keeps the int colour and the stored string in step.
		 */
		@Override
		public void setColor(int color) {
			_color = color;
			// Formats as eight uppercase hex digits. An int prints as its unsigned bits, e.g.
			// 0x11223344 gives "#11223344" and -1 gives "#FFFFFFFF".
			_rgba = String.format("#%08X", (AQColorUtils.ARGToRGBA(color) & 0xFFFFFFFF));
		}

		public void setEndX(float x) {
			this._positions[1].x = x;
		}

		public void setEndY(float x) {
			this._positions[1].y = x;
		}

		/**
		 * Called by the mapper on load. Null or empty input gives colour 0 and stores the input as
		 * is.
		 */
		public void setRgba(String rgba) {
			int color = 0;
			if (!TextUtils.isEmpty(rgba)) {
				try {
					//parseColor of android doesn't use RGBA but ARGB so :
					//1) check first if rgba is a valid color
					if (!rgba.startsWith("#")) {
						rgba = "#" + rgba;
					}
					color = Color.parseColor(rgba);
					//2) convert RGBA to ARGB :
					color = AQColorUtils.RGBAToARGB(color);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// If parsing throws, the colour stays 0 while the string, with any added '#', is still
			// kept.
			_color = color;
			_rgba = rgba;
		}

		/**
		 * Arrays of any length other than two are ignored, and a null array throws
		 * NullPointerException.
		 */
		@Override
		public void setSelectionPoints(PointF[] points) {
			if (points.length == 2) {
				// Copies references, so the caller's PointF objects become this annotation's
				// points.
				System.arraycopy(points, 0, _positions, 0, _positions.length);
			}
		}

		@Override
		public void setText(String userAnnotation) {
			this._text = userAnnotation;
		}

		/**
		 * Keeps the enum and its stored byte in step.
		 */
		@Override
		public void setType(AnnotationTypeEnum type) {
			this._type = type;
			// The byte cast keeps only the low eight bits of the value.
			this._typeDB[0] = (byte)type.getValue();
		}

		/**
		 * Called by the mapper on load. The first byte is decoded back into the enum; a null array
		 * leaves the enum unchanged.
		 */
		public void setTypeDB(byte[] type) {
			_typeDB = type;
			if (type != null) {
				_type = AnnotationTypeEnum.fromInt(type[0]);
			}
		}
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing repository. It has no table
	 * annotation of its own.
	 */
	public class CercleCaches {
		private String _cercleName;
		private String _refId;
		private long _annotationsModificationDate;
		private long _bookmarksModificationDate;

		@DynamoDBIndexRangeKey(attributeName = "modification_date")
		public long getAnnotationsModificationDate() {
			return _annotationsModificationDate;
		}

		@DynamoDBAttribute(attributeName = "bookmarks_modification_date")
		public long getBookmarksModificationDate() {
			return _bookmarksModificationDate;
		}

		@DynamoDBHashKey(attributeName = "cercle_name")
		public String getCercleName() {
			return _cercleName;
		}

		@DynamoDBRangeKey(attributeName = "ref_id")
		public String getRefId() {
			return _refId;
		}

		public void setAnnotationsModificationDate(long annotationsModificationDate) {
			_annotationsModificationDate = annotationsModificationDate;
		}

		public void setBookmarksModificationDate(long bookmarksModificationDate) {
			_bookmarksModificationDate = bookmarksModificationDate;
		}

		public void setCercleName(String cercleName) {
			_cercleName = cercleName;
		}

		public void setRefId(String refId) {
			_refId = refId;
		}
	}

	/**
	 * Turns any IAnnotation into the mapped class so save and delete can pass it to the mapper.
	 */
	static class AnnotationMapper implements IMapper<IAnnotation, Annotation> {
		@Override
		public Annotation convert(IAnnotation source) {
			Annotation ret;
			if (source instanceof Annotation) {
				// No copy is made: the caller's own object is what gets saved or deleted.
				ret = (Annotation) source;
			} else {
				// Other sources are copied field by field. Setting user and issue ids is what
				// fills the parent key.
				ret = new Annotation();
				ret.setId(source.getId());
				ret.setIssueId(source.getIssueId());
				ret.setUserId(source.getUserId());
				ret.setTitle(source.getTitle());
				ret.setNote(source.getNote());
				ret.setPath(source.getPath());
				ret.setLocationId(source.getLocationId());
				ret.setLocationType(source.getLocationType());
				ret.setReaderId(source.getReaderId());
				ret.setPath(source.getPath());
				ret.setSelectionPoints(source.getSelectionPoints());
				ret.setType(source.getType());
				// setColor also derives the rgba string, which is the only colour attribute
				// stored.
				ret.setColor(source.getColor());
				ret.setCreationDate(source.getCreationDate());
				ret.setModificationDate(source.getModificationDate());
				// After the modification date, which a deletion is stamped with.
				ret.isDeleted(source.isDeleted());
				ret.setText(source.getText());

				ret.setNote(source.getNote());
				ret.setTitle(source.getTitle());
			}

			return ret;
		}
	}
}
