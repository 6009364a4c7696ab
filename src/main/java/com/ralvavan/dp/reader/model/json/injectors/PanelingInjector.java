package com.ralvavan.dp.reader.model.json.injectors;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.json.paneling.PanelingBubble;
import com.ralvavan.dp.reader.model.json.paneling.PanelingModel;
import com.ralvavan.dp.reader.model.json.paneling.PanelingPanel;
import com.ralvavan.dp.reader.model.json.paneling.PanelingSpread;
import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationCoordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides methods to inject data from a PanelingModel into an AVEDocument (or into its articles, layout pages and spreads).
 */
public abstract class PanelingInjector {
	
	/**
	 * Precision offset while creating readingzone.
	 */
	private static final double OFFSET_FOR_FULL_PAGE_PANEL = 0.0001;
	
    /**
     * Prefix for readingzone sceneID created without given model. 
     */
    private static final String READING_ZONE_NAME_CREATING_WITHOUT_MODEL = "RZ_CREATED_FOR_FILLING_";
    
    
	/**
	 * @param panel Paneling panel to be extracted.
	 * @return the paneling panel as a readingZone object.
	 */
	private static ReadingZone getAsReadingZone(PanelingPanel panel){
		// Panel coordinates are copied as given, and the panel id becomes the scene id. Every zone
		// is of image type.
		ReadingZone readingZone = new ReadingZone();
		
		readingZone.setZone(new Constants.Rect(panel.x, panel.y, panel.width, panel.height));
		readingZone.setSceneID(panel.getId());
		readingZone.setType(Constants.ReadingZoneType.ReadingZoneTypeImage);
		
		// Without bubbles, the zone gets no shot or annotation data at all, not even empty lists.
		if(panel.getBubbles() != null){
			List<String> shots = new ArrayList<String>();
			Map<String, Constants.Rect> shotRects = new HashMap<String, Constants.Rect>();
			List<String> annotations = new ArrayList<String>();
			Map<String, AnnotationCoordinate> annotationCoordinates = new HashMap<String, AnnotationCoordinate>();
			
			PanelingBubble currentBubble;
			String currentBubbleID;
			for(Iterator<PanelingBubble> iterator = panel.getBubbles().values().iterator() ; iterator.hasNext() ; ){
				currentBubble = iterator.next();
				currentBubbleID = currentBubble.getId();
				
				// Kind "point" in any letter case gives an annotation with a single point, and any
				// other kind is taken as a rectangle shot. Both are keyed by bubble id, so a
				// repeated id overwrites the earlier map entry but appears twice in the id list.
				if(currentBubble.getKind().equalsIgnoreCase("point")){ // Point, stored as annotation
					annotations.add(currentBubbleID);
					AnnotationCoordinate pointCoordinates = new AnnotationCoordinate(currentBubbleID, new Constants.Point(currentBubble.x, currentBubble.y)); 
					annotationCoordinates.put(currentBubbleID, pointCoordinates);
				}
				else{
					// Rectangle, stored as shot
					shots.add(currentBubbleID);
					Constants.Rect shotRect = new Constants.Rect(currentBubble.x, currentBubble.y, currentBubble.width, currentBubble.height);
					shotRects.put(currentBubbleID, shotRect);
				}
			}
			
			
			// Inject data into the readingzone
			readingZone.setShots(shots);
			readingZone.setShotRects(shotRects);
			readingZone.setAnnotations(annotations);
			readingZone.setAnnotationCoordinates(annotationCoordinates);
		}

		
		
		return readingZone;
	}
	
	/**
	 * @param spread Paneling spread to be extracted.
	 * @param page layout page associated with the paneling spread, used if the paneling spread does not contain paneling panels.
	 * @param rightToLeftMode indicates if reading should happen from right to left.
	 * @return a ReadingZone ArrayList extracted from the given paneling spread, or null if the given spread is null.
	 */
	private static ArrayList<ReadingZone> getAsReadingZoneArrayList(PanelingSpread spread, Page page, boolean rightToLeftMode){
		// Null only when the spread is null. A spread with no panels and a null page gives an
		// empty list.
		ArrayList<ReadingZone> readingZoneList = null;
		
		if(spread != null){
			List<PanelingPanel> panels = spread.getPanels();
			
			readingZoneList = new ArrayList<ReadingZone>();
			
			// Panels keep their listed order, which becomes the reading order of the zones.
			if(panels != null && !panels.isEmpty()){
				PanelingPanel currentPanel;
				for(Iterator<PanelingPanel> iterator = panels.iterator() ; iterator.hasNext() ; ){
					currentPanel = iterator.next();
					readingZoneList.add(getAsReadingZone(currentPanel));
				}
				
			}
			else if(page != null){ // No paneling panel, but we have a layout page
				// Without panels, whole-page zones are generated so the page still has something
				// to read.
				ReadingZone readingZone;
				
				if(page instanceof Spread){ // For spreads, we create two readingzones; one for each page
					Spread currentSpread = (Spread)page;
					// A two-page spread is split at x = 0.5. Any other page count gets one zone
					// over the whole width, named after its first page.
					if(currentSpread.getNumberOfPages() == 2){
						int leftReadingZoneIndex;
						int rightReadingZone;
						// In right-to-left mode the spread's second page sits on the left, so the
						// left zone takes that page's index for its scene id.
						if(rightToLeftMode){
							leftReadingZoneIndex = 1;
							rightReadingZone = 0;
						}
						else{ // Left to right mode
							leftReadingZoneIndex = 0;
							rightReadingZone = 1;
						}
						
						// Left page
						ReadingZone leftReadingZone = new ReadingZone(); 
						// This zone spans x from 0.0001 to 0.5 (0.0001 + 0.4999) and y from 0.0001
						// to 1.0 (0.0001 + 0.9999). The right zone starts at x = 0.5001.
						leftReadingZone.setZone(new Constants.Rect(OFFSET_FOR_FULL_PAGE_PANEL, OFFSET_FOR_FULL_PAGE_PANEL, 0.5 - OFFSET_FOR_FULL_PAGE_PANEL, 1 - OFFSET_FOR_FULL_PAGE_PANEL)); // To avoid a precision loss with the snap point
						leftReadingZone.setSceneID(READING_ZONE_NAME_CREATING_WITHOUT_MODEL + currentSpread.getPages().get(leftReadingZoneIndex).getPageIndex());
						leftReadingZone.setType(Constants.ReadingZoneType.ReadingZoneTypeImage);
						
						// Right page
						readingZone = new ReadingZone(); 
						readingZone.setZone(new Constants.Rect(0.5d + OFFSET_FOR_FULL_PAGE_PANEL, OFFSET_FOR_FULL_PAGE_PANEL, 0.5 - OFFSET_FOR_FULL_PAGE_PANEL, 1 - OFFSET_FOR_FULL_PAGE_PANEL)); // To avoid a precision loss with the snap point
						readingZone.setSceneID(READING_ZONE_NAME_CREATING_WITHOUT_MODEL + currentSpread.getPages().get(rightReadingZone).getPageIndex());
						readingZone.setType(Constants.ReadingZoneType.ReadingZoneTypeImage);
						
						// Reading order: right page first in right to left mode, left page first otherwise
						if(rightToLeftMode){
							// The right zone is added now, and the left one is moved into
							// readingZone so the shared add below puts it second.
							readingZoneList.add(readingZone);
							readingZone = leftReadingZone;
						}
						else{
							readingZoneList.add(leftReadingZone);
						}
					}
					else{ // Only one page band : only one readingzone
						readingZone = new ReadingZone(); 
						readingZone.setZone(new Constants.Rect(OFFSET_FOR_FULL_PAGE_PANEL, OFFSET_FOR_FULL_PAGE_PANEL, 1 - OFFSET_FOR_FULL_PAGE_PANEL, 1 - OFFSET_FOR_FULL_PAGE_PANEL)); // To avoid a precision loss with the snap point
						readingZone.setSceneID(READING_ZONE_NAME_CREATING_WITHOUT_MODEL + currentSpread.getPages().get(0).getPageIndex());
						readingZone.setType(Constants.ReadingZoneType.ReadingZoneTypeImage);
					}
				}
				else{ // One page : One readingzone
					readingZone = new ReadingZone(); 
					readingZone.setZone(new Constants.Rect(OFFSET_FOR_FULL_PAGE_PANEL, OFFSET_FOR_FULL_PAGE_PANEL, 1 - OFFSET_FOR_FULL_PAGE_PANEL, 1 - OFFSET_FOR_FULL_PAGE_PANEL)); // To avoid a precision loss with the snap point
					readingZone.setSceneID(READING_ZONE_NAME_CREATING_WITHOUT_MODEL + page.getPageIndex());
					readingZone.setType(Constants.ReadingZoneType.ReadingZoneTypeImage);
				}
				
				readingZoneList.add(readingZone);
			}
		}
		
		return readingZoneList;
	}
	
	/**
	 * Injects the given PanelingModel into the given parentDocument, or its articles, layout pages and spreads.
	 * @param parentDocument Parent document in which the paneling model should be injected.
	 * @param model The paneling model to be injected.
	 */
	public static void inject(AVEDocument parentDocument, PanelingModel model){
		// Paneling spreads are matched to pages by position over all articles, layouts and pages
		// in document order, so spread i goes to the i-th page. Pages past the last spread end up
		// with no reading motions.
		if(parentDocument != null && model != null){
			List<PanelingSpread> panelingSpreads = model.getSpreads();
			if(panelingSpreads != null){
				int panelingSpreadsCount = panelingSpreads.size();
				
				Article currentArticle;
				Layout currentLayout;
				List<Page> pages;
				Page currentPage;
				int spreadNumber = 0;
				ReadingMotion previousReadingMotion = null;
				for(Iterator<Article> articleIterator = parentDocument.getArticles().iterator() ; articleIterator.hasNext() ; ){
					currentArticle = articleIterator.next();
					
					for(Iterator<Layout> layoutIterator = currentArticle.getLayouts().iterator() ; layoutIterator.hasNext() ; ){
						currentLayout = layoutIterator.next();
						
						pages = currentLayout.getPages();
						
						for(Iterator<Page> pageIterator = pages.iterator() ; pageIterator.hasNext() ; ){
							currentPage = pageIterator.next();
							// Cleared before the count check, so pages past the last spread also
							// lose earlier reading motions.
							currentPage.setReadingMotions(null); // Clean any possible previous reading motions
							
							if(spreadNumber < panelingSpreadsCount){ // We don't have a frame spread info for every layout page
								ReadingMotion readingMotionPage = new ReadingMotion();
								
								// Prepare links with previous reading motion
								readingMotionPage.setPreviousReadingMotion(previousReadingMotion);
								// Motions are chained into a doubly linked list across pages in
								// document order, including across article and layout boundaries.
								if(previousReadingMotion != null){
									previousReadingMotion.setNextReadingMotion(readingMotionPage);
								}
								previousReadingMotion = readingMotionPage;
								
								readingMotionPage.setPageID(currentPage.getIndex());
								readingMotionPage.setType("712");
								
								// Each page gets exactly one motion, and the translation injector
								// reads only the first one.
								readingMotionPage.setReadingZones(getAsReadingZoneArrayList(panelingSpreads.get(spreadNumber), currentPage, parentDocument.isRightToLeftMode()));
								
								// Add the created readingMotion to the page
								ArrayList<ReadingMotion> readingMotions = new ArrayList<ReadingMotion>();
								readingMotions.add(readingMotionPage);
								currentPage.setReadingMotions(readingMotions);
								
								spreadNumber++;
							}
						}
					}
				}
			}
		}
	}
}
