package com.ralvavan.dp.reader.sdk;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * Conversions of annotations to the SDK's, and names of the SDK annotation types (the values
 * {@link AnnotationService.Annotation#getType()} gives) for logs.
 */
public class AnnotationUtils {

    /**
     * The SDK view of an annotation of the reader, as the annotation service hands it out.
     */
    public static AnnotationService.Annotation fromReaderAnnotation(AVEReaderContext readerContext, IAnnotation annotation) {
        ReaderLocation target = annotation.getLocation();
        return new AnnotationServiceImpl.AnnotationImpl(annotation, LocationUtils.fromReaderLocation(target),
                ((ReaderActivity) readerContext).getAveDocument().getThumbnailForLocation(readerContext, target));
    }

    public static String getStringFromSDKAnnotationType(int sdkAnnotationType) {
        switch (sdkAnnotationType) {
            case 0: return "None";
            case 1: return "Highlight";
            case 2: return "Underline";
            case 3: return "CrossOut";
            case 4: return "Bookmark";
            case 5: return "Note";
            case 6: return "Rect";
            default: return "Unknown";
        }
    }
}
