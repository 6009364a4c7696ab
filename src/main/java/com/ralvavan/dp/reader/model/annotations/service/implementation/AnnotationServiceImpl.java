package com.ralvavan.dp.reader.model.annotations.service.implementation;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.ReferenceCaches;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.dp.reader.model.annotations.data.SqlAnnotationMapper;
import com.ralvavan.dp.reader.model.annotations.service.interfaces.AnnotationServiceInterface;
import com.ralvavan.dp.reader.model.annotations.service.interfaces.AnnotationServiceRequestListener;
import com.ralvavan.utils.dao.ObjectCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the annotation data service.
 */
public class AnnotationServiceImpl implements AnnotationServiceInterface {

	private AnnotationDataBridge _annotationDataBridge;
    private final Context _context;
	private AnnotationsEntities _annotationEntities;

	/**
	 * Chains to the two-argument constructor, which sets the bridge first. The entities are then
	 * built from that bridge.
	 */
	public AnnotationServiceImpl(Context context) {
		this(context, null);
		_annotationEntities = new AnnotationsEntities(_annotationDataBridge);
	}

	/**
	 * Uses the shared bridge instance for this context. Repository-based methods need the entities
	 * to be non-null.
	 */
	public AnnotationServiceImpl(Context context, AnnotationsEntities entities) {
		_annotationDataBridge = AnnotationDataBridge.getInstance(context);
        _annotationEntities = entities;
        _context = context;
    }

	/**
	 * Marks all the specified annotations as deleted and updates the reference caches.
	 *
	 * @param annotationListToDelete the annotations to delete
	 */
	@Override
	public void deleteAnnotationList(@NonNull final List<IAnnotation> annotationListToDelete) {
        // Rows are re-read by internalId rather than saving the passed objects. Only annotations
        // that exist and are not yet deleted get updated.
        List<IAnnotation> annotationList = _annotationEntities.getAnnotationRepository().find(new ObjectCriteria() {
            @Override
            public String getStringConditions() {
                SqlAnnotationMapper mapper = new SqlAnnotationMapper();
                String annotationCondition = "";
                for (IAnnotation item : annotationListToDelete) {
                    // For an item with no id, this assigns a new UUID, and the resulting key then
                    // matches no stored row.
                    String internalId = mapper.getInternalId(item);
                    if (!TextUtils.isEmpty(annotationCondition)) {
                        annotationCondition = annotationCondition + " OR ";
                    }
                    // Produces "internalId='a1#r7#u3' OR internalId=...", with every value escaped
                    // as a SQL literal.
                    annotationCondition += "internalId=" + DatabaseUtils.sqlEscapeString(internalId);
                }

                String conditions = "deleted=0 ";
                conditions += " AND (" + (TextUtils.isEmpty(annotationCondition) ? "0" : annotationCondition) + ");";
                return conditions;
            }
        });

        if (annotationList != null) {
            for (IAnnotation annotation : annotationList) {
                // This is a soft delete. The row is kept, with the flag set and a fresh
                // modification date, and every query here filters on deleted=0.
                annotation.setModificationDate(System.currentTimeMillis());
                annotation.isDeleted(true);
                _annotationEntities.getAnnotationRepository().save(annotation);

                // One reference cache is saved per deleted annotation, with the same modification
                // date as the annotation.
                ReferenceCaches referenceCaches = new ReferenceCaches();
                // The package name is used as the app id, which forms the first part of the cache
                // keys.
                referenceCaches.setAppId(_context.getApplicationContext().getPackageName());
                referenceCaches.setUserId(annotation.getUserId());
                referenceCaches.setRefId(annotation.getIssueId());
                referenceCaches.setModificationDate(annotation.getModificationDate());
                _annotationEntities.getReferenceCachesRepository().save(referenceCaches);
            }
        }

	}

	/**
	 * Get a list of the IDs of the ZaveMagazines that are annotated.
	 *
	 * @return the list of the IDs of the ZaveMagazines that are annotated
	 */
	@Override
	public List<String> getAnnotatedZaveIdList() {
		return getAnnotatedZaveIdList(null);
	}

	/**
	 * Get a list of the IDs of the ZaveMagazines that are annotated for the specified UserID.
	 *
	 * @param userId the ID of the user (Can be null)
	 * @return the list of the IDs of the ZaveMagazines that are annotated
	 */
	@Override
	public List<String> getAnnotatedZaveIdList(@Nullable String userId) {
		return getAnnotatedZaveIdList(userId, null);
	}

	/**
	 * Get a list of the IDs of the ZaveMagazines that are annotated for the specified UserID and annotation types.
	 *
	 * @param userId   the ID of the user (Can be null)
	 * @param typeList the annotation types to match (Can be null)
	 * @return the list of the IDs of the ZaveMagazines that are annotated
	 */
	@Override
	public List<String> getAnnotatedZaveIdList(@Nullable String userId, @Nullable AnnotationTypeEnum[] typeList) {

		// Queries the table directly with distinct set, so each ref_id appears only once in the
		// result.
		SQLiteDatabase db = _annotationDataBridge.getReadableDatabase();

		String[] columns = new String[]{"ref_id"};

		String selectionClause = "deleted=0";

		// A null or empty userId applies no user filter.
		if (!TextUtils.isEmpty(userId))
			selectionClause += " AND user_id= " + DatabaseUtils.sqlEscapeString(userId) + " ";

		// The type condition begins with " AND ", or is empty when no types are given, so it can
		// be appended directly.
		selectionClause += buildAnnotationTypeSQLConditions(typeList);

		Cursor cursor = db.query(true, "annotations", columns, selectionClause, null, null, null, null, null);
		// The cursor is closed by getColumnValuesList.
		return getColumnValuesList(cursor, "ref_id");
	}

	/**
	 * Get a list of all the annotations.
	 *
	 * @return the list of the annotations
	 */
	@Override
	public List<IAnnotation> getAnnotationList() {
		return getAnnotationList(null);
	}

	/**
	 * Get a list of all the annotations of the specified user.
	 *
	 * @param userId
	 *            the ID of the user (Can be null)
	 *
	 * @return the list of the annotations
	 */
	@Override
	public List<IAnnotation> getAnnotationList(@Nullable String userId) {
		return getAnnotationList(userId, null);
	}

	/**
	 * Get a list of all the annotations of the specified user and the specified ZaveMagazine.
	 *
	 * @param userId
	 *            the ID of the user (Can be null)
	 * @param zaveId
	 *            ID of the annotated ZaveMagazine (Can be null)
	 *
	 * @return the list of the annotations
	 */
	@Override
	public List<IAnnotation> getAnnotationList(@Nullable String userId, @Nullable String zaveId) {
		return getAnnotationList(userId, zaveId, null);
	}

	/**
	 * Get a list of all the annotations of the specified user and the specified ZaveMagazine.
	 *
	 * @param userId
	 *            the ID of the user (Can be null)
	 * @param zaveId
	 *            ID of the annotated ZaveMagazine (Can be null)
	 * @param annotationTypeEnum
	 *            the annotation types to match, as specified in the {@link AnnotationTypeEnum} enum (Can be null)
	 * @return the list of the annotations
	 */
	@Override
	public List<IAnnotation> getAnnotationList(@Nullable final String userId, @Nullable final String zaveId,
			@Nullable final AnnotationTypeEnum[] annotationTypeEnum) {
        List<IAnnotation> annotationList = _annotationEntities.getAnnotationRepository().find(new ObjectCriteria() {
            @Override
            public String getStringConditions() {

                // Each optional filter begins with AND after the base clause, so any of them can
                // be left out independently.
                String conditions = "deleted=0 ";

                if (!TextUtils.isEmpty(userId))
                    conditions += "AND user_id= " + DatabaseUtils.sqlEscapeString(userId) + " ";

                if (!TextUtils.isEmpty(zaveId))
                    conditions += " AND ref_id = " + DatabaseUtils.sqlEscapeString(zaveId) + " ";


                conditions += buildAnnotationTypeSQLConditions(annotationTypeEnum);

                return conditions;
            }
        });
        return annotationList;
    }



	@Override
	public List<IAnnotation> getBookmarkList() {
		return getBookmarkList(null);
	}

	@Override
	public List<IAnnotation> getBookmarkList(@Nullable String userId) {
		return getBookmarkList(userId, null);
	}

	@Override
	public List<IAnnotation> getBookmarkList(@Nullable String userId, @Nullable String zaveId) {

		// Bookmarks are the annotations whose selection_mode is BOOKMARK.
		return getAnnotationList(userId, zaveId, new AnnotationTypeEnum[] { AnnotationTypeEnum.BOOKMARK });
	}

	@Override
	public List<String> getBookmarkedZaveIdList() {
		return getBookmarkedZaveIdList(null);
	}

	@Override
	public List<String> getBookmarkedZaveIdList(@Nullable String userId) {
		return getAnnotatedZaveIdList(userId, new AnnotationTypeEnum[] { AnnotationTypeEnum.BOOKMARK });
	}



	@Override
	public List<IAnnotation> getNoteList() {
		return getNoteList(null);
	}

	@Override
	public List<IAnnotation> getNoteList(@Nullable String userId) {
		return getNoteList(userId, null);
	}

	@Override
	public List<IAnnotation> getNoteList(@Nullable String userId, @Nullable String zaveId) {
		return getAnnotationList(userId, zaveId, new AnnotationTypeEnum[] { AnnotationTypeEnum.NOTE });
	}

	@Override
	public List<String> getNoteZaveIdList() {
		return getNoteZaveIdList(null);
	}

	@Override
	public List<String> getNoteZaveIdList(@Nullable String userId) {
		return getAnnotatedZaveIdList(userId, new AnnotationTypeEnum[] { AnnotationTypeEnum.NOTE });
	}

	/**
	 * Reads the "ref_id" values of all rows of a {@link Cursor} and closes it.
	 *
	 * @param cursor     the cursor to read from. can be null
	 * @param columnName name of the column; nothing is read when empty. can be null
	 * @return the list of values, or null if the cursor is null or the column name is empty
	 */
	@Nullable
	static List<String> getColumnValuesList(@Nullable Cursor cursor, @Nullable String columnName) {
		if (cursor == null || TextUtils.isEmpty(columnName))
			return null;

		List<String> columnValuesList = new ArrayList<String>();
		// On an empty cursor, moveToFirst leaves it after the last row, so the loop does not run
		// and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			columnValuesList.add(cursor.getString(cursor.getColumnIndex("ref_id")));
			cursor.moveToNext();
		}
		// The cursor is closed here and must not be used by the caller afterwards.
		cursor.close();
		return columnValuesList;
	}

	/**
	 * Builds the SQL condition matching any of the given annotation types.
	 *
	 * @param annotationTypeEnum the annotation types to match
	 * @return the condition starting with " AND ", or an empty string when no type is given
	 */
	@NonNull
	static String buildAnnotationTypeSQLConditions(@Nullable AnnotationTypeEnum[] annotationTypeEnum) {
		String conditions = "";
		// A null or empty array adds no condition. Two types give " AND ( selection_mode=<a> OR
		// selection_mode=<b> )".
		if (annotationTypeEnum != null && annotationTypeEnum.length > 0) {
			conditions += "" + " AND ( ";
			for (AnnotationTypeEnum annotationType : annotationTypeEnum) {
				conditions += "selection_mode=" + annotationType.getValue();
				if (annotationType != annotationTypeEnum[annotationTypeEnum.length - 1]) {
					conditions += " OR ";
				}
			}
			conditions += " )";
		}
		return conditions;
	}

	/**
	 * Get all the annotations of the given type whose title, note or text contains the specified searchTerm.
	 *
	 * @param searchTerm the text to search for
	 * @return a {@link List} of {@link IAnnotation} matching the annotation type and the search term passed
	 */
	public List<IAnnotation> retrieveAnnotations(final String searchTerm, final AnnotationTypeEnum type) {

		List<IAnnotation> results = _annotationEntities.getAnnotationRepository().find(new ObjectCriteria() {
			@Override
			public String getStringConditions() {

                // The term is wrapped in % and escaped as one literal, so it matches anywhere in
                // the field. A % or _ inside the term still acts as a LIKE wildcard.
                String pattern = DatabaseUtils.sqlEscapeString("%" + searchTerm + "%");

                // In these searches, notes and highlights are told apart by color (0 for notes,
                // nonzero for highlights), and both exclude ids starting with "BOOKMARK". Notes
                // match on title or note, highlights on text.
                String noteRequest = "deleted=0 AND id NOT LIKE 'BOOKMARK%' AND color=0" + " AND (title LIKE "
						+ pattern + " OR note LIKE " + pattern + ")";

                String highlightRequest = "deleted=0 AND id NOT LIKE 'BOOKMARK%' AND color<>0" + " AND text LIKE "
						+ pattern;

				String conditions;
				if (type == AnnotationTypeEnum.NOTE)
					conditions = noteRequest;
				else if (type == AnnotationTypeEnum.HIGHLIGHT)
					conditions = highlightRequest;
				else if (type == AnnotationTypeEnum.BOOKMARK)
					conditions = "deleted=0 " + "" + "AND id LIKE 'BOOKMARK%'";
				else
					conditions = "deleted=0";

				return conditions;
			}
        });

        // Never returns null. An empty list stands in when the repository returns nothing.
        return (results != null) ? results : new ArrayList<IAnnotation>();
    }


	/**
	 * Searches the bookmarks and passes the result to the listener.
	 *
	 * @param searchTerm the text to search for
	 * @param requestListener {@link AnnotationServiceRequestListener}
	 */
	@Override
	public void retrieveBookmarksWithTerm(@NonNull final String searchTerm,
										  @NonNull AnnotationServiceRequestListener requestListener) {
		// The listener is called synchronously, on the calling thread, once the search completes.
		requestListener.onRequestAnnotationGot(
				retrieveAnnotations(searchTerm, AnnotationTypeEnum.BOOKMARK));
	}

	/**
	 * Searches the highlights containing the term and passes the result to the listener.
	 *
	 * @param searchTerm the text to search for
	 * @param requestListener {@link AnnotationServiceRequestListener}
	 */
	@Override
	public void retrieveHighlightsWithTerm(@NonNull final String searchTerm,
										   @NonNull AnnotationServiceRequestListener requestListener) {

		requestListener.onRequestAnnotationGot(retrieveAnnotations(searchTerm, AnnotationTypeEnum.HIGHLIGHT));
	}

	/**
	 * Searches the notes containing the term and passes the result to the listener.
	 *
	 * @param searchTerm the text to search for
	 * @param requestListener {@link AnnotationServiceRequestListener}
	 */
	@Override
	public void retrieveNotesWithTerm(@NonNull String searchTerm,
									  @NonNull AnnotationServiceRequestListener requestListener) {
		requestListener.onRequestAnnotationGot(retrieveAnnotations(searchTerm, AnnotationTypeEnum.NOTE));
	}
}
