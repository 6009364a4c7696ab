/*
 * Pairs an annotation id with its translated text. Both values come in through the constructor and
 * can be replaced later through setters.
 */
package com.ralvavan.dp.reader.model.layoutelements.translation;

public class AnnotationTranslation
{
	private String _annotationId;
	
	private String _translation;

	public AnnotationTranslation(String p_annotationId, String p_translation)
	{
		super();
		_annotationId = p_annotationId;
		_translation = p_translation;
	}

	public String getAnnotationId()
	{
		return _annotationId;
	}

	public String getTranslation()
	{
		return _translation;
	}

	public void setAnnotationId(String p_annotationId)
	{
		_annotationId = p_annotationId;
	}

	public void setTranslation(String p_translation)
	{
		_translation = p_translation;
	}
}
