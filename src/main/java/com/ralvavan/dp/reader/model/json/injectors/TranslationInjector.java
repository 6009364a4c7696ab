package com.ralvavan.dp.reader.model.json.injectors;

import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.json.paneling.PanelingModel;
import com.ralvavan.dp.reader.model.json.paneling.PanelingSpread;
import com.ralvavan.dp.reader.model.json.translation.TranslationBubble;
import com.ralvavan.dp.reader.model.json.translation.TranslationModel;
import com.ralvavan.dp.reader.model.json.translation.TranslationSpread;
import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationTranslation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adds translated text to the reading zones already on the pages, such as those built by
 * PanelingInjector.
 */
public abstract class TranslationInjector {
	private static final String LOG_TAG = "TranslationInjector";
	
	/**
	 * @param cloudBubble Translation bubble to be extracted.
	 * @return the translation bubble as an AnnotationTranslation object.
	 */
	private static AnnotationTranslation getTranslationAnnotation(TranslationBubble cloudBubble){
		// Only the id and text are copied; coordinates stay with the zone's annotation data.
		return new AnnotationTranslation(cloudBubble.getId(), cloudBubble.getText());
	}
	
	/**
	 * Injects the translation of annotations for each page's ReadingZone in the article/layout/page/readingMotion/readingZone hierarchy.
	 * Does nothing if the file path is empty, if no paneling model is given, or if both models do not match.
	 * @param parentDocument Parent document in which the translation model should be injected.
	 * @param translationFilePath Path to the translation JSON file.
	 * @param translationModel Model containing the associated annotations.
	 * @param panelingModel Paneling model the translation model has to match.
	 */
	public static void injectTranslationAnnotations(AVEDocument parentDocument, String translationFilePath, TranslationModel translationModel, PanelingModel panelingModel){
		// Do some checks
		if(translationFilePath == null || translationFilePath.length() == 0 || panelingModel == null){
			return;
		}
		
		// translationModel is not null-checked here and must be non-null. Both models must come
		// from the same issue, compared by issue id.
		if(!translationModel.getCloudIssueId().equals(panelingModel.getCloud_issue_id())){
			String message = "inject::using models from different issues. Issues are " + translationModel.getCloudIssueId() + " | " + panelingModel.getCloud_issue_id();
			Log.e(LOG_TAG, message);
			
			return;
		}
		
		List<TranslationSpread> translationSpreads = translationModel.getSpreads();
		List<PanelingSpread> panelingSpreads = panelingModel.getSpreads();
		
		// The paneling spreads are used only for this count check. When either list is null, the
		// check is skipped and nothing is injected below.
		if((translationSpreads != null && panelingSpreads != null) && translationSpreads.size() != panelingSpreads.size()){
			String message = "inject::Invalid models : different spreads count.";
			Log.e(LOG_TAG, message);
			
			return;
		}
		
		if(translationSpreads != null && panelingSpreads != null && parentDocument != null){
			int translationSpreadsCount = translationSpreads.size();
			
			Article currentArticle;
			Layout currentLayout;
			List<Page> pages;
			Page currentPage;
			// Pages are matched to spreads by position in document order, the same walk
			// PanelingInjector uses, so spread i goes to the i-th page.
			int spreadNumber = 0;
			for(Iterator<Article> articleIterator = parentDocument.getArticles().iterator() ; articleIterator.hasNext() ; ){
				currentArticle = articleIterator.next();
				
				for(Iterator<Layout> layoutIterator = currentArticle.getLayouts().iterator() ; layoutIterator.hasNext() ; ){
					currentLayout = layoutIterator.next();
					
					pages = currentLayout.getPages();
					
					for(Iterator<Page> pageIterator = pages.iterator() ; pageIterator.hasNext() ; ){
						currentPage = pageIterator.next();
						
						if(spreadNumber < translationSpreadsCount){ // We do not have a frame spread info for every layout page
							List<ReadingMotion> readingMotions = currentPage.getReadingMotions();
							TranslationSpread translationSpread = translationSpreads.get(spreadNumber);
							Map<String, TranslationBubble> translationBubbles = translationSpread.getBubbles();
							
							if(readingMotions != null && !readingMotions.isEmpty() && translationBubbles != null && !translationBubbles.isEmpty()){
								// Only the first reading motion is read; PanelingInjector puts
								// exactly one on each page.
								ReadingMotion readingMotion = readingMotions.get(0);
								List<ReadingZone> readingZones = readingMotion.getReadingZones();
								if(readingZones != null && !readingZones.isEmpty()){
									for(Iterator<ReadingZone> readingZoneIterator = readingZones.iterator() ; readingZoneIterator.hasNext() ; ){
										ReadingZone currentReadingZone = readingZoneIterator.next();
										// Each zone gets a fresh map that replaces earlier
										// translations, even when no id matches and the map stays
										// empty.
										Map<String, AnnotationTranslation> translationAnnotations = new HashMap<String, AnnotationTranslation>();
										
										// Only annotation ids, which come from point bubbles, are
										// looked up. Shots get no translation, and ids without a
										// translation bubble are skipped.
										List<String> annotationIds = currentReadingZone.getAnnotations();
										if(annotationIds != null && !annotationIds.isEmpty()){
											for(Iterator<String> annotationIdsIterator = annotationIds.iterator() ; annotationIdsIterator.hasNext() ; ){
												String currentBubbleId = annotationIdsIterator.next();
												TranslationBubble translationBubble = translationBubbles.get(currentBubbleId);
												
												if(translationBubble != null){
													translationAnnotations.put(currentBubbleId, getTranslationAnnotation(translationBubble));
												}
											}
										}
										
										// Assign the translation annotations to the current reading zone
										currentReadingZone.setAnnotationTranslations(translationAnnotations);
									}
								}
							}
							
							// Counted outside the inner check, so a page with no reading motions
							// or no bubbles still uses up its spread.
							spreadNumber++;
						}
					}
				}
			}
		}
	}
	
}
