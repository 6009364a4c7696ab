/*
 * Extends the scene shot with an image path, a pixel width and height, an attached ImageView and a
 * parent article. The copying constructor takes the base state from an existing shot and starts
 * with no parent and no view.
 */
package com.ralvavan.xml.zave;

import android.widget.ImageView;

public class AFAveImageShot extends AFAveSceneShot {

	private AFAveArticle _parent = null;
	private String _imagePath = "";
	private int _width = 0;
	private int _heigth = 0;
	private ImageView _imageView = null;
	
	public AFAveImageShot(){
		super();
	}
	
	/**
	 * super(sceneShot) copies the base shot state. Only the path and the dimensions come from the
	 * arguments, and the ImageView stays null until setImageView is called.
	 */
	public AFAveImageShot(AFAveSceneShot sceneShot, String imagePath, int width, int heigth)
	{
		super(sceneShot);
		
		_parent = null;
		
		_imagePath = imagePath;
		_width = width;
		_heigth = heigth;
	}
	
	public int getHeigth() {
		return _heigth;
	}
	
	public String getImagePath() {
		return _imagePath;
	}
	
	public ImageView getImageView() {
		return _imageView;
	}
	
	public AFAveArticle getParent() {
		return _parent;
	}
	
	public int getWidth() {
		return _width;
	}
	
	public void setHeigth(int value) {
		_heigth = value;
	}
	
	public void setImagePath(String value) {
		_imagePath = value;
	}
	
	public void setImageView(ImageView value) {
		_imageView = value;
	}
	
	public void setParent(AFAveArticle value) {
		_parent = value;
	}
	
	public void setWidth(int value) {
		_width = value;
	}
	
}
