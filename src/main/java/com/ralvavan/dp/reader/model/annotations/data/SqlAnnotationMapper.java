/*
 * Maps annotations between database rows and model objects, in both directions. convert reads one
 * cursor row into a new Annotation, rebuilding the selection from four coordinate columns.
 * createSaveValues turns an annotation into column values for a save. getId is shared by both save
 * paths: it gives an annotation without an id a random UUID, writing it back to the object.
 * getInternalId uses getId, so it can assign that UUID too.
 */
package com.ralvavan.dp.reader.model.annotations.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.PointF;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.annotations.Annotation;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.dao.ISqlMapper;

import java.util.UUID;

public class SqlAnnotationMapper implements ISqlMapper<IAnnotation> {

	/**
	 * Reads each column by name, so the order of columns in the cursor does not matter. The
	 * coordinates are read as doubles and narrowed to float for PointF.
	 */
	@Override
	public IAnnotation convert(Cursor cursor) {
		final int start_x = cursor.getColumnIndex("start_x");
		final int start_y = cursor.getColumnIndex("start_y");
		final int end_x = cursor.getColumnIndex("end_x");
		final int end_y = cursor.getColumnIndex("end_y");

		final double startX = cursor.getDouble(start_x);
		final double startY = cursor.getDouble(start_y);
		final double endX = cursor.getDouble(end_x);
		final double endY = cursor.getDouble(end_y);

		final PointF startPointF = new PointF((float) startX, (float) startY);
		final PointF endPointF = new PointF((float) endX, (float) endY);

		// Building through create() means each converted row becomes an Annotation.
		IAnnotation zoneAnnotation = create();
		zoneAnnotation.setType(AnnotationTypeEnum.fromInt(cursor.getInt(cursor.getColumnIndex("selection_mode"))));
		zoneAnnotation.setSelectionPoints(new PointF[]{startPointF, endPointF});
		zoneAnnotation.setColor(cursor.getInt(cursor.getColumnIndex("color")));
		zoneAnnotation.setId(cursor.getString(cursor.getColumnIndex("id")));
		zoneAnnotation.setModificationDate(cursor.getLong(cursor.getColumnIndex("modification_date")));
		zoneAnnotation.setCreationDate(cursor.getLong(cursor.getColumnIndex("creation_date")));
		zoneAnnotation.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
		zoneAnnotation.setIssueId(cursor.getString(cursor.getColumnIndex("ref_id")));
		// The flag is stored as an integer, and only the value 1 reads back as deleted.
		zoneAnnotation.isDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
		zoneAnnotation.setPath(cursor.getString(cursor.getColumnIndex("path")));
		zoneAnnotation.setLocationType(cursor.getString(cursor.getColumnIndex("location_type")));
		zoneAnnotation.setLocationId(cursor.getString(cursor.getColumnIndex("location_id")));
		zoneAnnotation.setReaderId(cursor.getString(cursor.getColumnIndex("readerId")));
		zoneAnnotation.setText(cursor.getString(cursor.getColumnIndex("text")));
		zoneAnnotation.setMetadata(cursor.getString(cursor.getColumnIndex("metadata")));
		zoneAnnotation.setText(cursor.getString(cursor.getColumnIndex("text")));
		zoneAnnotation.setNote(cursor.getString(cursor.getColumnIndex("note")));
		zoneAnnotation.setTitle(cursor.getString(cursor.getColumnIndex("title")));

		return zoneAnnotation;

	}


	@Override
	public IAnnotation create() {
		return new Annotation();
	}

	/**
	 * Builds the column values for one save, writing any newly assigned id back to the annotation
	 * along the way.
	 */
	@Override
	public ContentValues createSaveValues(IAnnotation annotation) {
		ContentValues cv = new ContentValues();
		PointF[] selectionPoints = annotation.getSelectionPoints();
		// getId runs before getInternalId, so a freshly generated UUID is stored in the object
		// first and then reused. Both columns therefore carry the same id.
		cv.put("id", getId(annotation));
		cv.put("internalId", getInternalId(annotation));
		cv.put("user_id", annotation.getUserId());
		cv.put("ref_id", annotation.getIssueId());
		// Coordinates are written only when the selection has exactly two points. Otherwise the
		// four coordinate columns are left out of the values.
		if (selectionPoints != null && selectionPoints.length == 2) {
			cv.put("start_x", selectionPoints[0].x);
			cv.put("start_y", selectionPoints[0].y);
			cv.put("end_x", selectionPoints[1].x);
			cv.put("end_y", selectionPoints[1].y);
		}
		cv.put("creation_date", annotation.getCreationDate());
		cv.put("modification_date", annotation.getModificationDate());
		cv.put("deleted", annotation.isDeleted());
		cv.put("path", annotation.getPath());
		cv.put("location_type", annotation.getLocationType());
		cv.put("location_id", annotation.getLocationId());
		cv.put("readerId", annotation.getReaderId());

		cv.put("title", annotation.getTitle());
		cv.put("note", annotation.getNote());
		cv.put("color", annotation.getColor());
		cv.put("metadata", annotation.getMetadata());
		// The stored integer is what convert turns back into a type with
		// AnnotationTypeEnum.fromInt. The type must be set before saving.
		cv.put("selection_mode", annotation.getType().getValue());
		cv.put("text", annotation.getText());
		cv.put("text", annotation.getText());

		return cv;
	}

	/**
	 * Returns the existing id when it is non-empty. A null or empty id is replaced by a random
	 * UUID that is kept on the item, so later calls return the same value.
	 */
	@Override
	public String getId(IAnnotation item) {
		String id = item.getId();
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			item.setId(id);
		}
		return id;
	}


	/**
	 * Joins id, issue id and user id with '#'. For example, id "a", issue "i1" and user "u" give
	 * "a#i1#u".
	 */
	@Override
	public String getInternalId(IAnnotation item) {
		return getId(item) + "#" + item.getIssueId() + "#" + item.getUserId();
	}
}
