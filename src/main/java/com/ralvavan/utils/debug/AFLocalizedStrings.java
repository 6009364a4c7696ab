/*
 * Supplies the two email texts used by the error reporter, in English or French, from a lazily
 * created singleton. The language is picked once from the default locale when the instance is
 * built: French if the locale's language is French, English otherwise. setLanguage can change it
 * later. The templates contain the -appName- placeholder, which callers replace.
 */
package com.ralvavan.utils.debug;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AFLocalizedStrings {
	
	public static final String EN = "EN";
	public static final String FR = "FR";
	
	public static final String debugtools_mail_subject = "debugtools_mail_subject";
	public static final String debugtools_mail_header = "debugtools_mail_header";
	
	private Map<String, String> resourcesEN;
	private Map<String, String> resourcesFR;
	
	private String _currentLanguage = "EN";
	private static AFLocalizedStrings _instance;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AFLocalizedStrings getInstance() 
	{
		if (_instance == null) 
			_instance = new AFLocalizedStrings();
		
		return _instance;
	}

	private AFLocalizedStrings()
	{
		//check locale and set the language depending
		if(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()))
			_currentLanguage = FR;
		
		initialize();
	}
	
	private void initialize() {
		
		// French resources
		resourcesFR = new HashMap<String, String>();
		
		resourcesFR.put(debugtools_mail_subject,"Rapport d'Erreur, -appName- Android");
		resourcesFR.put(debugtools_mail_header,"Une erreur est survenue lors de votre dernière utilisation de -appName-, cliquez sur 'Envoyer' pour nous permettre de corriger cette erreur.");
		
		//English resources
		resourcesEN = new HashMap<String, String>();
		
		resourcesEN.put(debugtools_mail_subject,"Error Report, -appName- Android");
		resourcesEN.put(debugtools_mail_header,"An error occured in your last session with -appName-, please click 'Send' to help us fixing this problem.");
	}
	
	/**
	 * Returns null for a key that is not in the current language's map.
	 */
	public String getString(String key)
	{
		if(_currentLanguage.equals(FR))
			return resourcesFR.get(key);
		else if(_currentLanguage.equals(EN))
			return resourcesEN.get(key);
		
		return "";
	}
	
	/**
	 * Rejects anything other than the FR and EN codes, leaving the current language unchanged and
	 * returning false.
	 */
	public boolean setLanguage(String language)
	{
		if (language == null || (!language.equals(FR) && !language.equals(EN))) 
			return false;
		else
			_currentLanguage = language;
		
		return true;
	}
}
