package com.ralvavan.dp.reader.model.json;

import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.json.injectors.PanelingInjector;
import com.ralvavan.dp.reader.model.json.injectors.TranslationInjector;
import com.ralvavan.dp.reader.model.json.locales.JSONLocalesParserIssue;
import com.ralvavan.dp.reader.model.json.locales.LocalesModelIssue;
import com.ralvavan.dp.reader.model.json.paneling.JSONPanelingParser;
import com.ralvavan.dp.reader.model.json.paneling.PanelingModel;
import com.ralvavan.dp.reader.model.json.translation.JSONTranslationParser;
import com.ralvavan.dp.reader.model.json.translation.TranslationModel;

/**
 * Builds JSON models and provides generic methods to initialize different types used from JSON files.
 */
public class JSONModelBuilder {
	private static final String LOG_TAG = "JSONModelBuilder";
	
	/**
	 * Reference to the parent document.
	 */
	private AVEDocument _parentDocument;

	/**
	 * Model for the Paneling JSON file. Null by default.
	 */
	private PanelingModel _panelingModel;
	
	/**
	 * Model for the Translation JSON file. Null by default.
	 */
	private TranslationModel _translationModel;
	
	/**
	 * Model for the Locales JSON file. Null by default.
	 */
	private LocalesModelIssue _localesModelIssue;
	
	/**
	 * The path to the Paneling JSON file. Null as long as the value is not set.
	 */
	private String _panelingFilePath;
	
	/**
	 * The path to the Translation JSON file. Null as long as the value is not set.
	 */
	private String _translationFilePath;
	
	/**
	 * The language id of the file.
	 */
	private String _languageId;
	
	/**
	 * Constructor.
	 * @param document Parent document, which is used to enrich with additional info from Paneling and Translation JSON files.
	 * Can be null, but if so, reading will not be possible. 
	 */
	public JSONModelBuilder(AVEDocument document){
		// A null document is kept as is. Paneling and translation then only log an error, while
		// locales still load because they do not use the document.
		_parentDocument = document;
		_panelingModel = null;
		_translationModel = null;
		_localesModelIssue = null;
	}
	

	/**
	 * Initializes the builder with the given language.
	 * @param language The language id to be set.
	 */
	public void initialize(String language){
		// Only records the language; no file is read here.
		setLanguageId(language);
	}
	
	/**
	 * Parses the given locales JSON file into the locales model. Does nothing if the path is null.
	 * @param downloadedFilePath Path to the locales file. 
	 */
	public void initializeLocales(String downloadedFilePath){
		// A null path keeps any earlier locales model. Otherwise whatever the parser returns
		// replaces it.
		if(downloadedFilePath != null){
			_localesModelIssue = JSONLocalesParserIssue.parseFile(downloadedFilePath);
		}
	}
	
	/**
	 * Parses the given paneling JSON file and injects the resulting model into the parent document
	 * (and the articles, layout pages and spreads it contains).
	 * @param downloadedFilePath Path to the paneling file. 
	 */
	public void initializePaneling(String downloadedFilePath){
		// Shared prefix for every error logged by this method; the cause is appended to it.
		String errorMessage = "initializeReading::Failed due to ";
		if(_parentDocument != null){
			if(downloadedFilePath != null){
				// Path and model are stored before the model is checked. A failed parse therefore
				// leaves the path set and replaces any earlier paneling model with null.
				setPanelingFilePath(downloadedFilePath);
			
				PanelingModel panelingModel = JSONPanelingParser.parseFile(downloadedFilePath);
				setPanelingModel(panelingModel);
				
				if(panelingModel != null){
					PanelingInjector.inject(_parentDocument, panelingModel);
				}
				else{
					errorMessage += "incorrect extracted PanelingModel.";
					Log.e(LOG_TAG, errorMessage);
				}
			}
			else{
				errorMessage += "incorrect paneling file path.";
				Log.e(LOG_TAG, errorMessage);
			}
		}
		else{
			errorMessage += "incorrect parent document.";
			Log.e(LOG_TAG, errorMessage);
		}
	}
	
	/**
	 * Parses the given translation JSON file and injects the resulting translations into the parent document
	 * (and the articles, layout pages and spreads it contains).
	 * @param downloadedTranslationFilePath Path to the translation file. If null, translations are not initialized.
	 */
	public void initializeTranslation(String downloadedTranslationFilePath){
		String errorMessage = "initializeReading::Failed due to ";
		if(_parentDocument != null){
			if(downloadedTranslationFilePath != null){
				// As with paneling, path and model are stored before the parse result is checked.
				setTranslationFilePath(downloadedTranslationFilePath);
				
				TranslationModel translationModel = JSONTranslationParser.parseFile(downloadedTranslationFilePath);
				setTranslationModel(translationModel);
				
				if(translationModel != null){
					// Uses the paneling model stored by initializePaneling. If that has not run or
					// its parse failed, the injector returns without changes, so paneling must be
					// initialized first.
					TranslationInjector.injectTranslationAnnotations(_parentDocument, downloadedTranslationFilePath, translationModel, _panelingModel);
				}
				else{ 
					errorMessage += "incorrect extracted TranslationModel.";
					Log.e(LOG_TAG, errorMessage);
				}
			}
			else{
				// A null path is an expected case, so it is logged as info rather than as an
				// error.
				Log.i(LOG_TAG, "initializeReading::Did not initialize translations. Make sure you try to read the original file.");
			}
		}
		else{
			errorMessage += "incorrect extracted PanelingModel.";
			Log.e(LOG_TAG, errorMessage);
		}
	}


	/**
	 * @return the language id of the file. If english -> "en".
	 */
	public String getLanguageId() {
		return _languageId;
	}
	
	/**
	 * @return the LocalesModel.
	 */
	public LocalesModelIssue getLocalesModelIssue() {
		return _localesModelIssue;
	}

	/**
	 * @return the path to the Paneling JSON file.
	 */
	public String getPanelingFilePath() {
		return _panelingFilePath;
	}

	/**
	 * @return the model for the Paneling JSON file.
	 */
	public PanelingModel getPanelingModel() {
		return _panelingModel;
	}
	
	/**
	 * @return the path to the Translation JSON file.
	 */
	public String getTranslationFilePath() {
		return _translationFilePath;
	}

	/**
	 * @return the model for the Translation JSON file.
	 */
	public TranslationModel getTranslationModel() {
		return _translationModel;
	}
	
	/**
	 * Set the language id
	 * @param languageId the language id to be set.
	 */
	public void setLanguageId(String languageId) {
		this._languageId = languageId;
	}
	
	/**
	 * Sets the LocalesModel.
	 * @param model the LocalesModel to be set.
	 */
	public void setLocalesModel(LocalesModelIssue model) {
		this._localesModelIssue = model;
	}

	/**
	 * Sets the path to the Paneling JSON file.
	 * @param panelingFilePath the path to be set.
	 */
	public void setPanelingFilePath(String panelingFilePath) {
		this._panelingFilePath = panelingFilePath;
	}

	/**
	 * Sets the model for the Paneling JSON file.
	 * @param panelingModel the model to be set.
	 */
	public void setPanelingModel(PanelingModel panelingModel) {
		this._panelingModel = panelingModel;
	}
	
	/**
	 * Sets the path to the Translation JSON file.
	 * @param translationFilePath the path to be set.
	 */
	public void setTranslationFilePath(String translationFilePath) {
		this._translationFilePath = translationFilePath;
	}

	/**
	 * Sets the model for the Translation JSON file.
	 * @param translationModel the model to be set.
	 */
	public void setTranslationModel(TranslationModel translationModel) {
		this._translationModel = translationModel;
	}
}
