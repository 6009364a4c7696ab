/*
 * Builds the list entry for an annotation by mapping its location to an internal page position and
 * loading that page. It then picks a preview image from the page's semicolon-separated thumbnail
 * paths, or from the preview path when there are none, and works out a page caption. It returns
 * null when the location type is not handled or when no page is found.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.InternalPagePositionLocation;

import java.util.Arrays;

public class AnnotationItemFactory {

	public static AnnotationItem create(Context context, AVEDocument aveDocument, IAnnotation item) {
		AnnotationItem annotationItem = null;
		// Only location types 0 and -1 are handled. The cast below assumes that mapping these
		// types gives an InternalPagePositionLocation.
		if (item.getLocation().getLocationType() == 0
				|| item.getLocation().getLocationType() == -1) {
			InternalPagePositionLocation ppl = (InternalPagePositionLocation) aveDocument.mapToInternalLocation(item
					.getLocation());

			Page page = aveDocument.getPage(context, ppl.getNumSection(), ppl.getNumSpread());

			if (page != null) {
				String pathThumbnails = page.getThumbnailFilePath();
				String pathPreview;
				String[] split;
				if (pathThumbnails != null) {
					split = (pathThumbnails).split(";");
					pathPreview = pathThumbnails;
					// One path per page may be given, separated by ';'. For "a;b" and page 1 the
					// result is "b". For "a;", split drops the trailing empty entry and gives "a".
					// Otherwise the whole string is kept.
					if (!TextUtils.isEmpty(pathThumbnails) && pathThumbnails.contains(";")) {
						if (ppl.getNumPage() < split.length) {
							pathPreview = split[ppl.getNumPage()];
						} else if (split.length == 1) {
							pathPreview = split[0];
						}
					}
				} else {
					pathThumbnails = page.getPreviewFilePath();
					pathPreview = pathThumbnails;
					if (pathPreview != null) {
						split = (pathThumbnails).split(";");
					} else {
						split = new String[0];
					}
				}
				String pageCaption = SpreadHelper.getPageCaptionForDisplay(page, ppl.getNumPage());
				// An empty caption falls back to the numeric page index.
				if (TextUtils.isEmpty(pageCaption)) {
					pageCaption = Integer.toString(SpreadHelper.getPageIndex(page, ppl.getNumPage()));
				}
				annotationItem = new AnnotationItem(pathPreview, pageCaption, ppl, Arrays.asList(split), item);
			}

		}
		return annotationItem;
	}

}
