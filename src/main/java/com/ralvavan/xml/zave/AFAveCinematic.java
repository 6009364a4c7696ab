/*
 * Holds one device's pages, articles and scene transitions for a comic. Scenes are indexed
 * globally by concatenating the scenes of each page in page order. Most methods convert between
 * that global index and a pair of page index and index within the page. pageAtIndex steps past a
 * single empty page, and the lookups built on it inherit that behaviour. Transitions and groups
 * sit in Hashtables keyed by their target string.
 */
package com.ralvavan.xml.zave;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

public class AFAveCinematic {

	public static final int AFAVE_COMIC_READER = 710;
	public static final int AFAVE_TEXT_READER = 711;
	public static final int AFAVE_IMAGE_SHOT = 600;
	public static final int AFAVE_TEXT_SHOT = 601;
	
	private Vector<AFAvePage> pages; 
	private AFAveDevice device;
	private Vector<AFAveArticle> articles;
	private String comicID;
	/**
	 * Keyed by target, so a later transition with the same target replaces the earlier one.
	 */
	private Dictionary<String, AFAveSceneTransition>      appearTransitions;
	private Dictionary<String, AFAveSceneTransition>      disappearTransitions;
	private Dictionary<String, AFAveSceneTransitionGroup> transitionGroups;
	
	public AFAveCinematic(String p_id, AFAveDevice p_device) {
		comicID = p_id;
		device = p_device;
		
		pages = new Vector<AFAvePage>();
		articles = new Vector<AFAveArticle>();
		
		appearTransitions 	 = new Hashtable<String, AFAveSceneTransition>();
		disappearTransitions = new Hashtable<String, AFAveSceneTransition>();
		transitionGroups 	 = new Hashtable<String, AFAveSceneTransitionGroup>();
		
	}
	
	/**
	 * Null transitions and null or empty targets are dropped; the null check is needed because
	 * Hashtable rejects null keys.
	 */
	public void addAppearTransition(AFAveSceneTransition p_aveSceneTransition)
	{		
		if ((p_aveSceneTransition != null))
			if ((p_aveSceneTransition.target != null) && !p_aveSceneTransition.target.isEmpty())
				appearTransitions.put(p_aveSceneTransition.target, p_aveSceneTransition);
	}
	
	public void addArticle(AFAveArticle p_article)
	{
		articles.add(p_article);
	}

	public void addDisappearTransition(AFAveSceneTransition p_aveSceneTransition)
	{			
		if ((p_aveSceneTransition != null))
			if ((p_aveSceneTransition.target != null) && !p_aveSceneTransition.target.isEmpty())
				disappearTransitions.put(p_aveSceneTransition.target, p_aveSceneTransition);
	}
	
	public void addPage(AFAvePage p_page) {
		pages.add(p_page); 
	}	

	public void addTransitionGroup(AFAveSceneTransitionGroup p_aveSceneTransitionGroup)
	{		
		if ((p_aveSceneTransitionGroup != null))
			if ((p_aveSceneTransitionGroup._targets != null) && !p_aveSceneTransitionGroup._targets.isEmpty())
				transitionGroups.put(p_aveSceneTransitionGroup._targets, p_aveSceneTransitionGroup);
	}
	
	public AFAveSceneTransition appearTransitionForTarget(String p_target)
	{		
		// Guarding here avoids the exception Hashtable.get throws on a null key.
		if ((p_target != null) && !p_target.isEmpty())
			return appearTransitions.get(p_target);
		else
			return null;
	}
	
	public AFAveSceneTransition disappearTransitionForTarget(String p_target)
	{		
		if ((p_target != null) && !p_target.isEmpty())
			return disappearTransitions.get(p_target);
		else
			return null;
	}
	
	public AFAveScene firstSceneInPageAtIndex(int p_index)
	{
		AFAvePage l_page = pageAtIndex(p_index);
		return (l_page != null) ? l_page.firstScene() : null;
	}
	
	/**
	 * Returns the first article, in insertion order, that contains a scene with this id, or null
	 * if none does.
	 */
	public AFAveArticle getArticleForSceneId(String p_id)
	{
		AFAveArticle l_article = null;
		
		for(int i=0; (l_article == null) && (i<articles.size()); i++)
			for(int j=0; (l_article == null) && (j<articles.get(i).scenes.size()); j++)
				if (articles.get(i).scenes.get(j).getSceneId().equals(p_id))
					l_article = articles.get(i);
		
		return l_article;
	}
	
	public Vector<AFAveArticle> getArticles() {
		return articles;
	}

	public String getComicID() {
		return comicID;
	}

	public AFAveDevice getDevice() {
		return device;
	}

	public int getSceneCount() {
		int l_count = 0;
		for(int i=0; i<pages.size(); i++)
			l_count+=pages.get(i).sceneCount();
		
		return l_count;
	}

	/**
	 * Global index equals the page's first global index plus the in-page index; a page past the
	 * end contributes -1.
	 */
	public int getSceneCountAt(int p_pageIndex, int p_sceneIndexInPage)
	{
		return indexOfFirstSceneInPageAtIndex(p_pageIndex) + p_sceneIndexInPage;
	}
	
	public AFAveScene getSceneForID(String p_id)
	{
		// getScenes rebuilds the full list on every call, so this is a linear scan.
		Vector<AFAveScene> l_scenes = getScenes();
		AFAveScene l_scene = null;
		
		for(int i=0; (l_scene == null) && (i<l_scenes.size()); i++)
			if (l_scenes.get(i).getSceneId().equals(p_id))
				l_scene = l_scenes.get(i);
		
		return l_scene;
	}
	
	public Vector<AFAveScene> getScenes()
	{
		Vector<AFAveScene> l_scenes = new Vector<AFAveScene>();
		for(int i=0; i<pages.size(); i++)
		{
			l_scenes.addAll(pages.get(i).scenes());
		}
		return l_scenes;
	}
	
	/**
	 * For pages holding 3, 0 and 2 scenes, page 2 starts at 3. A negative index skips the loop and
	 * gives 0.
	 */
	public int indexOfFirstSceneInPageAtIndex(int p_index)
	{
		if (p_index>=pages.size())
			return -1;
		
		int l_index = 0;
		for(int i=0; i<p_index; i++)
		{
			l_index+= pages.get(i).sceneCount();
		}
		
		return l_index;
	}
	
	public int indexOfFirstSceneInReferencePage(int p_index)
	{
		if (p_index>=pageCount())
			return -1;
		
		int l_index = 0;
		for(int i=0; i<p_index; i++)
		{
			l_index+= pages.get(i).sceneCount();
		}
		
		return l_index;
	}
	
	/**
	 * The last index is the first index plus the scene count minus 1, where the count comes from
	 * pageAtIndex. For pages holding 3, 0 and 2 scenes, page 1 yields 3+2-1=4, because the empty
	 * page is replaced by the next one.
	 */
	public int indexOfLastSceneInPageAtIndex(int p_index)
	{
		if (p_index>=pageCount())
			return -1;
		
		int l_index = 0;
		for(int i=0; i<p_index; i++)
		{
			l_index+= pages.get(i).sceneCount();
		}
		
		
		AFAvePage page = pageAtIndex(p_index);
		if (page!=null) 
			l_index += (page.sceneCount() - 1);
		
		return l_index;
	}
	
	
	/**
	 * Returns the global index of the first scene in page order whose bounds contain the point.
	 * Otherwise it returns the scene with the corner nearest the point, and ties keep the earlier
	 * scene because the comparison is strict. A page without scenes yields its first-scene index.
	 */
	public int indexOfSceneInPageAtIndexAtPoint(int p_index, Point p_point)
	{
		if (p_index>=pages.size())
			return -1;
		int l_index = indexOfFirstSceneInPageAtIndex(p_index);
		
		AFAvePage l_page = pages.get(p_index);
		if (l_page != null)
		{
			float l_min_distance = Float.MAX_VALUE;
			int l_nearest = l_index;
			
			// for all scenes in the page
			for(int i=0, j=l_page.sceneCount(); i<j; i++)
			{
				AFAveScene l_scene = l_page.sceneAtIndex(i);
				if (l_scene != null)
				{
					RectF l_bounds = l_scene._sceneRect;
					
					if (l_bounds.contains(p_point.x, p_point.y))
					{
						return l_index+i;
					}else{
						//Compare the squared distance from p_point to 1/ TopLeft, 2/ TopRight, 3/ BottomLeft  4/ BottomRight
						//and keep the scene with the nearest corner
						float l_distance;
						float l_dx;
						float l_dy;
						PointF l_corner;
						
						// TOP LEFT
						l_corner = new PointF(l_bounds.left, l_bounds.top);
						l_dx = l_corner.x - p_point.x;
						l_dy = l_corner.y - p_point.y;
						// Squared distances are compared without a square root, since squaring
						// does not change the order of non-negative values.
						l_distance = l_dx * l_dx + l_dy * l_dy;
						if (l_distance < l_min_distance)
						{
							l_min_distance = l_distance;
							l_nearest = l_index+i;
						}

						// TOP RIGHT
						l_corner = new PointF(l_bounds.right, l_bounds.top);
						l_dx = l_corner.x - p_point.x;
						l_dy = l_corner.y - p_point.y;
						l_distance = l_dx * l_dx + l_dy * l_dy;
						if (l_distance < l_min_distance)
						{
							l_min_distance = l_distance;
							l_nearest = l_index+i;
						}
						
						// BOTTOM LEFT
						l_corner = new PointF(l_bounds.left, l_bounds.bottom);
						l_dx = l_corner.x - p_point.x;
						l_dy = l_corner.y - p_point.y;
						l_distance = l_dx * l_dx + l_dy * l_dy;
						if (l_distance < l_min_distance)
						{
							l_min_distance = l_distance;
							l_nearest = l_index+i;
						}
						
						// BOTTOM RIGHT
						l_corner = new PointF(l_bounds.right, l_bounds.bottom);
						l_dx = l_corner.x - p_point.x;
						l_dy = l_corner.y - p_point.y;
						l_distance = l_dx * l_dx + l_dy * l_dy;
						if (l_distance < l_min_distance)
						{
							l_min_distance = l_distance;
							l_nearest = l_index+i;
						}
					}
				}
			}
			l_index = l_nearest;
		}
		
		return l_index;
	}
	
	public AFAveArticle lastArticle()
	{
		// Vector.lastElement throws when no article has been added.
		return articles.lastElement();
	}
	
	public AFAvePage pageAtIndex(int p_index) {
		if ((p_index>=pageCount())||(p_index<0)) return null;
		// Only one empty page is skipped: for pages holding 2, 0, 0 and 4 scenes, index 1 returns
		// page 2, which is also empty.
		if (pages.get(p_index).sceneCount() == 0)
		{
			p_index++;
			
			if ((p_index>=pageCount())||(p_index<0)) return null;
		}
		
		return pages.get(p_index); 
	}
	
	public int pageCount() {
		return pages.size();
	}
	
	public int[] pageScenePosition(String p_sceneId)
	{
		// The result holds the in-page index in slot 0 and the page in slot 1. An unknown id is
		// logged and treated as global scene 0.
		int[] l_res = new int[2];
		Vector<AFAveScene> l_scenes = getScenes();
		int l_index = -1;
		
		int l_size = l_scenes.size();
		for(int i=0; (l_index==-1) && (i<l_size); i++)
		{
			if (l_scenes.get(i).getSceneId().equals(p_sceneId))
				l_index = i;
		}
		
		if (l_index==-1){
			l_index=0;
			Log.e("pageScenePosition", "scene index =-1 for id = "+p_sceneId);
		}
		l_res[1] = referencePageForSceneAtIndex(l_index);
		l_res[0] = l_index-indexOfFirstSceneInPageAtIndex(l_res[1]);
		return l_res;
	}
	
	public Vector<AFAvePage> pages() {
		// Returns null rather than an empty vector; otherwise a new vector holding the same page
		// objects.
		if (pages.isEmpty()) return null;
		return new Vector<AFAvePage>(pages);
	}
	
	/**
	 * When the in-page index overflows the page, this recurses into the next page with the index
	 * reduced by this page's count. For pages holding 3 and 2 scenes, (0, 4) becomes (1, 1), which
	 * gives page 1. If there is no next page, the current page is kept.
	 */
	public int realPageForPageSceneIndex(int p_page, int p_idx)
	{
		int l_res = p_page;
		AFAvePage l_page = pageAtIndex(p_page);
		
		if ((l_page != null) && (l_page.sceneCount() <= p_idx))
		{
			if ( pageAtIndex(p_page+1) != null)
			{
				l_res = realPageForPageSceneIndex(p_page+1, p_idx-pages.get(p_page).sceneCount());
			}
			
		}
		
		return l_res;
	}
	
	public int referencePageForSceneAtIndex(int p_index)
	{
		// Index 0 or below maps to page 0, and an index beyond the scene count maps to the last
		// page. An index equal to the count falls through and gets -1.
		if (p_index<=0)
			return 0;
		else if (p_index>getSceneCount())
			return pages.size() - 1;

		Vector<AFAveScene> l_scenes = getScenes();
		
		if (p_index>=l_scenes.size())
			return -1;
		
		// The page number is read as a leading integer token of the scene's page id: "12" gives
		// 12, while "p12" gives -1.
		String l_pageText = l_scenes.get(p_index).getPageId();
		
		if ((l_pageText!="") && (l_pageText!=null))
		{
			Scanner l_scanner = new Scanner(l_pageText);
			if (l_scanner.hasNextInt())
				return l_scanner.nextInt();
		}
		
		return -1;
	}
	
	/**
	 * Uses the same traversal as realPageForPageSceneIndex but returns the scene, or null once the
	 * pages run out.
	 */
	public AFAveScene sceneForPageSceneIndex(int p_page, int p_idx)
	{
		AFAveScene l_res = null;
		
		AFAvePage l_page = pageAtIndex(p_page);
		if ((l_page!=null)&&(l_page.sceneCount()>p_idx))
		{
			l_res = l_page.sceneAtIndex(p_idx);
		}
		else if ((l_page!=null)&&(l_page.sceneCount()<=p_idx))
		{
			if ( pageAtIndex(p_page+1) != null)
			{
				l_res = sceneForPageSceneIndex(p_page+1, p_idx-pages.get(p_page).sceneCount());
			}
		}
		
		return l_res;
	}
	
	public int sceneTransitionCount() {
		// Transition groups are not included in this count.
		return appearTransitions.size()+disappearTransitions.size();
	}

	public void setDevice(AFAveDevice p_device) {
		device = p_device; 
	}
	
	@Override
	public String toString()
	{
		String l_text = "cinematic with "+pages.size()+" pages \n"+pages+"\n  appearTransitions \n ";
		l_text += appearTransitions + " \n disappearTransitions \n ";
		l_text += disappearTransitions + " \n   groups \n";
		l_text += transitionGroups;
		return l_text;
	}

	public AFAveSceneTransitionGroup transitionGroupForTargets(String p_target)
	{		
		// Groups are keyed by their _targets string as a whole, so lookup needs that exact string.
		if ((p_target != null) && !p_target.isEmpty())
			return transitionGroups.get(p_target);
		else
			return null;
	}
}
