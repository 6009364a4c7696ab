/*
 * Pairs an annotation id with a point. Both values come in through the constructor and can be
 * replaced later through the setters.
 */
package com.ralvavan.dp.reader.model.layoutelements.translation;

import com.ralvavan.dp.reader.model.Constants;

public class AnnotationCoordinate
{
	private String _annotationId;
	private Constants.Point _point ;
	
	public AnnotationCoordinate(String p_annotationId, Constants.Point p_point)
	{
		_annotationId = p_annotationId;
		_point = p_point;
	}
	
	public String getAnnotationId()
	{
		return _annotationId;
	}
	
	public Constants.Point getPoint()
	{
		return _point;
	}
	
	public void setAnnotationId(String p_annotationId)
	{
		_annotationId = p_annotationId;
	}
	
	public void setPoint(Constants.Point p_point)
	{
		_point = p_point;
	}
}
