/*
 * Converts PDF text annotations to and from database rows. convert reads a cursor row: it rebuilds
 * the annotation from its stored start and end points, wraps it in the decorator named by
 * selection_mode, and copies the metadata columns onto it. createSaveValues does the reverse for
 * saving. getId assigns a random UUID to an annotation that has no id, so saving fixes its
 * identity.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;

import com.ralvavan.dp.reader.layoutelements.pdf.annotation.ZalteroTextAnnotation;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.ZalteroTextCrossOut;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.ZalteroTextHighlight;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.ZalteroTextUnderline;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.PDFTextAnnotation;
import com.ralvavan.dp.reader.layoutelements.pdf.customisation.DefaultAnnotationDecorator;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.AnnotationDrawOptions;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.utils.dao.ISqlMapper;

import java.util.UUID;

public class SqlPDFTextAnnotationMapper implements ISqlMapper<PDFTextAnnotation> {
    @Override
    public PDFTextAnnotation convert(Cursor cursor) {
        // Columns are looked up by name, so the cursor must include every column read below.
        int startXColumnIndex = cursor.getColumnIndex("start_x");
        int startYColumnIndex = cursor.getColumnIndex("start_y");
        int endXColumnIndex = cursor.getColumnIndex("end_x");
        int endYColumnIndex = cursor.getColumnIndex("end_y");

        // Points are read as doubles and narrowed to float for PointF.
        double startXValue = cursor.getDouble(startXColumnIndex);
        double startYValue = cursor.getDouble(startYColumnIndex);
        double endXValue = cursor.getDouble(endXColumnIndex);
        double endYValue = cursor.getDouble(endYColumnIndex);

        PointF startPoint = new PointF((float)startXValue, (float)startYValue);
        PointF endPoint = new PointF((float)endXValue, (float)endYValue);

        // Starts as a plain annotation. At most one decorator is added below, because the
        // selection-mode value matches at most one type.
        PDFTextAnnotation result = new ZalteroTextAnnotation(startPoint, endPoint);

        int color = cursor.getInt(cursor.getColumnIndex("color"));
        AnnotationDrawOptions highlightOptions = new AnnotationDrawOptions(0);
        // A selection_mode that matches none of the three types leaves the plain annotation.
        // Decorators built here get a null text helper.
        int selectionModeInt = cursor.getInt(cursor.getColumnIndex("selection_mode"));

        if (selectionModeInt == AnnotationTypeEnum.UNDERLINE.getValue()) {
            result = new ZalteroTextUnderline(result, null, new DefaultAnnotationDecorator().getUnderlineOptions());
        }
        if (selectionModeInt == AnnotationTypeEnum.CROSS_OUT.getValue()) {
            result = new ZalteroTextCrossOut(result, null, new DefaultAnnotationDecorator().getCrossOutOptions());
        }
        // Only highlights use the stored colour, drawn with FILL style; underline and cross-out
        // rows use the default options.
        if (selectionModeInt == AnnotationTypeEnum.HIGHLIGHT.getValue()) {
            highlightOptions.getPaint().setColor(color);
            highlightOptions.getPaint().setStyle(Paint.Style.FILL);
            result = new ZalteroTextHighlight(result, null, highlightOptions);
        }
        String id = cursor.getString(cursor.getColumnIndex("id"));
        // Identity and dates are set on the original, so they apply beneath whichever decorator
        // wraps it.
        result.getOriginal().setId(id);

        String userId = cursor.getString(cursor.getColumnIndex("user_id"));
        result.getOriginal().setUserId(userId);

        String issueId = cursor.getString(cursor.getColumnIndex("ref_id"));
        result.getOriginal().setIssueId(issueId);

        int modificationDateColumn = cursor.getColumnIndex("modification_date");
        result.getOriginal().setModificationDate(cursor.getLong(modificationDateColumn));

        int creationDateColumn = cursor.getColumnIndex("creation_date");
        result.getOriginal().setCreationDate(cursor.getLong(creationDateColumn));

        // The deleted flag is stored as an integer, and only 1 reads as true.
        result.isDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);

        result.setPath(cursor.getString(cursor.getColumnIndex("path")));
        result.setMetadata(cursor.getString(cursor.getColumnIndex("metadata")));

        result.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        result.setNote(cursor.getString(cursor.getColumnIndex("note")));
        result.setText(cursor.getString(cursor.getColumnIndex("text")));

        result.setLocationType(cursor.getString(cursor.getColumnIndex("location_type")));
        result.setLocationId(cursor.getString(cursor.getColumnIndex("location_id")));

        result.setReaderId(cursor.getString(cursor.getColumnIndex("readerId")));

        return result;
    }

    @Override
    public PDFTextAnnotation create() {
        return null;
    }

    @Override
    public ContentValues createSaveValues(PDFTextAnnotation object) {
        ContentValues contentValues = new ContentValues();

        PointF[] ratios = object.getSelectionPoints();
        // Saving needs exactly two selection points: index 0 for the start and index 1 for the
        // end.
        if(ratios == null || ratios.length != 2) {
            throw new IllegalStateException("Annotation can't be saved without ratios");
        }

        // getId may create and store a UUID on the annotation, so saving changes an annotation
        // that had no id.
        contentValues.put("id", getId(object));
        contentValues.put("user_id", object.getUserId());
        contentValues.put("ref_id", object.getIssueId());
        contentValues.put("start_x", ratios[0].x);
        contentValues.put("start_y", ratios[0].y);
        contentValues.put("end_x", ratios[1].x);
        contentValues.put("end_y", ratios[1].y);
        contentValues.put("creation_date", object.getCreationDate());
        contentValues.put("modification_date", object.getModificationDate());
        // convert does not read pdf_path back, but it is the column that
        // ZalteroAnnotationProvider.getAnnotationForPDF filters on.
        contentValues.put("pdf_path", object.getContext().getPdfPath());
        contentValues.put("deleted", object.isDeleted() ? 1 : 0);

        contentValues.put("path", object.getPath());

        contentValues.put("location_type", object.getLocationType());
        contentValues.put("location_id", object.getLocationId());

        contentValues.put("location_id", object.getLocationId());
        contentValues.put("title", object.getTitle());
        contentValues.put("note", object.getNote());

        contentValues.put("metadata", object.getMetadata());
        contentValues.put("readerId", object.getReaderId());

        PDFTextAnnotation original = object.getOriginal();
        // Text is written only for ZalteroTextAnnotation originals and is cut to 250 characters. A
        // 300-character text keeps its first 250; a 40-character text is kept whole.
        if (original instanceof ZalteroTextAnnotation) {
            String subText = ((ZalteroTextAnnotation) original).getText();
            int maxStringSize = Math.min(250, subText.length());
            contentValues.put("text", subText.substring(0, maxStringSize));
        }

        contentValues.put("color", object.getColor());
        AnnotationTypeEnum selectionTypeColumn = AnnotationTypeEnum.HIGHLIGHT;
        // Stores the type's value, which convert compares against the AnnotationTypeEnum values to
        // choose the decorator.
        contentValues.put("selection_mode", object.getType().getValue());

        return contentValues;
    }

    @Override
    public String getId(PDFTextAnnotation object) {
        // A null annotation or a null original gives a null id, and nothing is generated.
        if (object == null || object.getOriginal() == null) {
            return null;
        }
        String id = object.getOriginal().getId();

        // The new UUID is stored on the original, so later saves of the same annotation reuse it.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            object.getOriginal().setId(id);
        }

        return id;
    }

    @Override
    public String getInternalId(PDFTextAnnotation object) {
        // Joins the id, issue and user with '#'; for example id "a1", issue "i7" and user "u2"
        // give "a1#i7#u2". This may also assign an id through getId.
        return getId(object) + "#" + object.getIssueId() + "#" + object.getUserId();
    }
}
