/*
 * Holds the state that the comics annotation bar navigates: the ordered annotation ids, their
 * translations keyed by id, the selected id, the ids that mark the first and last stop, the
 * reading direction and the listener to notify. nextAnnotationId and previousAnnotationId only
 * compute a neighbour of the selection and leave it unchanged; the caller stores the result with
 * setSelectedAnnotationId. The first and last markers are set separately from the list, so
 * navigation can stop before the list's ends.
 */
package com.ralvavan.dp.reader.glasspane;

import com.ralvavan.dp.reader.layoutelements.translation.ComicsAnnotationListener;
import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationTranslation;

import java.util.List;
import java.util.Map;

public class ComicsAnnotationData {

    /**
     * Ordered ids. Next, previous and the 1-based number in the bar all follow this order.
     */
    private List<String> _annotations;
    private Map<String, AnnotationTranslation> _annotationTranslations;
    private String _selectedAnnotationId;
    /**
     * First and last stops for navigation. They stay null until their setters run, since no
     * constructor sets them.
     */
    private String _firstAnnotation;
    private String _lastAnnotation;
    private ComicsAnnotationListener _listener;
    private boolean _isRightToLeftMode;
    private int _selectedAnnotationNumber;
    
    public ComicsAnnotationData(){
        
    }
    
    public ComicsAnnotationData(String selectedAnnotationId,
                                List<String> annotations,
                                Map<String, AnnotationTranslation> annotationTranslations) {
        _selectedAnnotationId = selectedAnnotationId;
        _annotations = annotations;
        _annotationTranslations = annotationTranslations;
    }

    public ComicsAnnotationData(String selectedAnnotationId,
            List<String> annotations,
            Map<String, AnnotationTranslation> annotationTranslations, boolean isRightToLeftMode) {
        _selectedAnnotationId = selectedAnnotationId;
        _annotations = annotations;
        _annotationTranslations = annotationTranslations;
        _isRightToLeftMode = isRightToLeftMode;
    }
    
    public Map<String, AnnotationTranslation> getAnnotationTranslations() {
        return _annotationTranslations;
    }

    public List<String> getAnnotations() {
        return _annotations;
    }

    public String getFirstAnnotation() {
        return _firstAnnotation;
    }

    public String getLastAnnotation() {
        return _lastAnnotation;
    }

    public ComicsAnnotationListener getListener() {
        return _listener;
    }

    public String getSelectedAnnotationId() {
        return _selectedAnnotationId;
    }

    public int getSelectedAnnotationNumber() {
        return _selectedAnnotationNumber;
    }

    /**
     * equals is called on the argument, so a null argument throws, while an unset marker simply
     * gives false.
     */
    public boolean isFirstAnnotation(String annotation){
        return annotation.equals(_firstAnnotation);
    }
    
    public boolean isLastAnnotation(String annotation){
        return annotation.equals(_lastAnnotation);
    }
    
    public boolean isRightToLeftMode() {
        return _isRightToLeftMode;
    }

    /**
     * For ids [a, b, c], selected b gives c. Selected c gives null because index 3 is past the
     * end. An unknown or null selection also gives null, as does a selection equal to the last
     * marker even when ids follow it.
     */
    public String nextAnnotationId(){
        String newSelectedAnnotation = null;
        int index = _annotations.indexOf(_selectedAnnotationId);
        if (index >= 0) {
            index++;
            if (index < _annotations.size() && !isLastAnnotation(_selectedAnnotationId)) {
                newSelectedAnnotation = _annotations.get(index);
            }
        }
        return newSelectedAnnotation;
    }
    
    /**
     * For ids [a, b, c], selected b gives a. A selection at index 0, one missing from the list or
     * one equal to the first marker gives null.
     */
    public String previousAnnotationId(){
        String newSelectedAnnotation = null;
        int index = _annotations.indexOf(_selectedAnnotationId);
        if (index > 0 && !isFirstAnnotation(_selectedAnnotationId)) {
            newSelectedAnnotation = _annotations.get(index-1);
        }
        return newSelectedAnnotation;
    }
    
    public void setAnnotationTranslations(Map<String, AnnotationTranslation> annotationTranslations) {
        _annotationTranslations = annotationTranslations;
    }

    public void setAnnotations(List<String> annotations) {
        _annotations = annotations;
    }

    public void setFirstAnnotation(String firstAnnotation) {
        _firstAnnotation = firstAnnotation;
    }

    public void setIsRightToLeftMode(boolean isRightToLeftMode) {
        _isRightToLeftMode = isRightToLeftMode;
    }

    public void setLastAnnotation(String lastAnnotation) {
        _lastAnnotation = lastAnnotation;
    }

    public void setListener(ComicsAnnotationListener listener) {
        _listener = listener;
    }

    public void setSelectedAnnotationId(String selectedAnnotationId) {
        _selectedAnnotationId = selectedAnnotationId;
    }

    public void setSelectedAnnotationNumber(int selectedAnnotationNumber) {
        _selectedAnnotationNumber = selectedAnnotationNumber;
    }
}
