/*
 * Groups the shots of one or more scenes into an article by splitting them into text shots and
 * image shots, keeping scene order and then shot order. The background colour comes from the first
 * text shot found. A shot that is neither text nor image is wrapped as an image shot cut from its
 * scene's file, sized by that scene's absolute width and height truncated to int.
 */
package com.ralvavan.xml.zave;

import java.util.Vector;

public class AFAveArticle {
	
	/**
	 * Both lists stay null until a constructor installs them; addImages and addTextContent append
	 * to whatever list is installed.
	 */
	private Vector<AFAveImageShot>   _images = null;
	private Vector<AFAveTextShot>    _content = null;
	private String _idFirstScene = "";
	private String _idNextScene = "";
	private String _endTransitionType = "";
	/**
	 * -1 marks the colour as not yet set, so only the first text shot supplies it.
	 */
	private long 				   _backgroundColor = -1;
	
	public Vector<AFAveScene> scenes = null;
	
	/**
	 * The vector must contain at least one scene, since the first scene's id becomes the article's
	 * first scene id.
	 */
	public AFAveArticle(Vector<AFAveScene> p_scenes)
	{
		scenes = p_scenes;
		_idFirstScene = p_scenes.get(0).getSceneId();
		
		Vector<AFAveTextShot> l_text = new Vector<AFAveTextShot>();
		Vector<AFAveImageShot> l_images = new Vector<AFAveImageShot>();
		
		for(int i=0; i<scenes.size(); i++)
		{
			for(int j=0; j<scenes.get(i).shotCount(); j++)
			{
				if (scenes.get(i).shots().get(j) instanceof AFAveTextShot)
				{
					if (_backgroundColor == -1)
						setBackgroundColor( ((AFAveTextShot)scenes.get(i).shots().get(j)).getBackgroundColor() );
					l_text.add((AFAveTextShot) scenes.get(i).shots().get(j) );
				}else{
					// A shot that is not already an image shot gets the scene's file name and its
					// absolute size truncated to int, for example 320.9 becomes 320.
					l_images.add((scenes.get(i).shots().get(j) instanceof AFAveImageShot) ? 
									(AFAveImageShot)scenes.get(i).shots().get(j) : 
									new AFAveImageShot(scenes.get(i).shots().get(j), scenes.get(i).getFileName(), (int)scenes.get(i).getAbsoluteWidth(), (int)scenes.get(i).getAbsoluteHeight()));
				}
					
			}
		}
		setTextContent(l_text);
		setImages(l_images);
	}
	
	/**
	 * The scene is added to scenes only after its shots have been split, which leaves scenes with
	 * exactly this one entry.
	 */
	public AFAveArticle(AFAveScene p_scene)
	{
		scenes = new Vector<AFAveScene>();
		_idFirstScene = p_scene.getSceneId();
		Vector<AFAveTextShot> l_text = new Vector<AFAveTextShot>();
		Vector<AFAveImageShot> l_images = new Vector<AFAveImageShot>();
		
		for(int i=0; i<p_scene.shotCount(); i++)
		{
			if (p_scene.shots().get(i) instanceof AFAveTextShot)
			{
				if (_backgroundColor == -1)
					setBackgroundColor( ((AFAveTextShot)p_scene.shots().get(i)).getBackgroundColor() );
				l_text.add((AFAveTextShot) p_scene.shots().get(i) );
			}else{
				l_images.add((p_scene.shots().get(i) instanceof AFAveImageShot) ? 
									(AFAveImageShot)p_scene.shots().get(i) : 
									new AFAveImageShot(p_scene.shots().get(i), p_scene.getFileName(), (int)p_scene.getAbsoluteWidth(), (int)p_scene.getAbsoluteHeight()));
			}
				
		}
		
		setTextContent(l_text);
		setImages(l_images);
		scenes.add(p_scene);
	}
	
	public void addImages(Vector<AFAveImageShot> p_images)
	{
		_images.addAll(p_images);
	}
	
	public void addTextContent(Vector<AFAveTextShot> p_texts)
	{
		_content.addAll(p_texts);
	}
	
	public String getEndTransitionType() {
		return _endTransitionType;
	}

	public String getIdFirstScene() {
		return _idFirstScene;
	}

	public String getIdNextScene() {
		return _idNextScene;
	}
	public Vector<AFAveImageShot> getImages() {
		return _images;
	}
	
	public long getLongBackgroundColor()
	{
		return _backgroundColor;
	}

	public Vector<AFAveTextShot> getTextContent() {
		return _content;
	}
	
	public void setBackgroundColor(long p_backgroundColor)
	{
		_backgroundColor = p_backgroundColor;
	}

	public void setBackgroundColor(String p_backgroundColor)
	{		
		// Six hex digits get an opaque FF alpha prefix, and "0" becomes opaque black. The value is
		// then parsed in base 16 and narrowed to int, so "FF336699" yields -13408615, which is
		// stored sign-extended.
		if (p_backgroundColor.length() == 6)
			p_backgroundColor = "FF" + p_backgroundColor;
		else if (p_backgroundColor.equals("0"))
			p_backgroundColor = "FF000000";
		_backgroundColor = (Long.valueOf( p_backgroundColor, 16 )).intValue();
	}

	public void setEndTransitionType(String p_endTransitionType) {
		_endTransitionType = p_endTransitionType;
	}

	public void setIdFirstScene(String p_idFirstScene) {
		_idFirstScene = p_idFirstScene;
	}

	public void setIdNextScene(String p_idNextScene) {
		_idNextScene = p_idNextScene;
	}

	public void setImages(Vector<AFAveImageShot> _images) {
		this._images = _images;
	}

	public void setTextContent(Vector<AFAveTextShot> _content) {
		this._content = _content;
	}
}
