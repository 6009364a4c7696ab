package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.List;

/**
 * The equals method of {@link AnnotationItem} contains the equals method of its encapsulated annotation.
 * This modification is needed because when we want to use contains method on a list it is necessary to use the equals
 * method. The data set for the annotation list adapter used contains only an instance of {@link AnnotationItem}. It's
 * necessary to take into account this last one when attempt to use the contains method
 *
 */
public class AnnotationItem {

	private String _previewPath;
	private List<String> _spreadPreviews;
	private IAnnotation _annotation;
	private ReaderLocation _location;
	private String _pageNumber;

	public AnnotationItem(String previewPath, String pageNumber, ReaderLocation location, List<String> spreadsPreviews, IAnnotation annotation) {
		_previewPath = previewPath;
		_spreadPreviews = spreadsPreviews;
		_annotation = annotation;
		_location = location;
		_pageNumber = pageNumber;
	}

	@Override
	public boolean equals(Object o) {
		// Identity is checked first. After that, both another AnnotationItem and a raw IAnnotation
		// are compared through the wrapped annotation, so a list of items can be searched with an
		// annotation. An item with no annotation equals only itself.
		boolean result = super.equals(o);
		if (!result) {
			if (_annotation != null) {
				if (o instanceof AnnotationItem) {
					result = _annotation.equals(((AnnotationItem) o)._annotation);
				} else if (o instanceof IAnnotation) {
					result = _annotation.equals(o);
				}
			}
		}
		return result;
	}

	public IAnnotation getAnnotation() {
		return _annotation;
	}

	public ReaderLocation getLocation() {
		return _location;
	}

	public String getPageNumber() {
		return _pageNumber;
	}

	public String getPreviewPath() {
		return _previewPath;
	}

	public List<String> getSpreadPreviewPath() {
		return _spreadPreviews;
	}

	@Override
	public int hashCode() {
		// The hash follows equals: it comes from the wrapped annotation, or from identity when
		// there is no annotation.
		return _annotation != null ? _annotation.hashCode() : super.hashCode();
	}

	public void setLocation(ReaderLocation location) {
		_location = location;
	}

	public void setPageNumber(String pageNumber) {
		_pageNumber = pageNumber;
	}
}
