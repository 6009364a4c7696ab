/*
 * Supplies user-interface text in French, English, Turkish, Italian or Russian through one lazily
 * created shared instance. Building that instance picks a language code from the default locale
 * and fills one map per language, keyed by the public key constants. getString reads the current
 * code on every call to choose a map, then looks the key up in it. setLanguage can switch among
 * the five codes later, but the locale itself is read only once, so a locale change after the
 * first getInstance call has no effect.
 */
package com.ralvavan.playeranime.globalization;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AFLocalizedStrings {

	/**
	 * Always one of the five language codes: the constructor assigns one of them, and setLanguage
	 * refuses anything else. getString reads it on every call, so a change shows up on the next
	 * lookup.
	 */
	private String _currentLanguage;
	/**
	 * One map per language, created and filled once in initialize and never exposed. Each is keyed
	 * by the string constants below.
	 */
	private Map<String, String> resourcesFR;
	private Map<String, String> resourcesEN;
	private Map<String, String> resourcesTR;
	private Map<String, String> resourcesIT;
	private Map<String, String> resourcesRU;
	
	/**
	 * Lookup keys that callers pass to getString; the string value, not the field name, is what
	 * each map is keyed by.
	 */
	public static final String ok = "OK";
	public static final String pages = "pages";

	public static final String loading_comic_data = "loading_comic_data";
	public static final String loading_pictures = "loading_pictures";
	public static final String loading = "loading";
	public static final String menu_Instructions = "menu_Instructions";
	public static final String menu_go_to = "menu_go_to";
	public static final String menu_settings = "menu_settings";
	public static final String menu_pages = "menu_pages";
	public static final String menu_scenes = "menu_scenes";
	public static final String dialog_button_cancel = "dialog_button_cancel";
	public static final String dialog_scene = "dialog_scene";
	public static final String dialog_page = "dialog_page";
	public static final String dialog_button_ok = "dialog_button_ok";
	public static final String inSelection_buy_button = "inSelection_buy_button";
	public static final String inSelection_display_next = "inSelection_display_next";
	public static final String inSelection_close_window = "inSelection_close_window";
	public static final String inSelection_back_librairy = "inSelection_back_librairy";
	
	public static final String info_touchez_les_zones_pour = "info_touchez_les_zones_pour";
	public static final String info_1_2_3_zone = "info_1_2_3_zone";
	public static final String info_poweredBy = "info_poweredBy";

	public static final String prefs_readingSpeed = "prefs_readingSpeed";
	public static final String prefs_swap_to_anim = "prefs_swap_to_anim";
	public static final String prefs_use_trackball = "prefs_use_trackball";
	
	/**
	 * Language codes stored in _currentLanguage and accepted by setLanguage. They are compared
	 * with case-sensitive equals, so "fr" or "en" match none of them.
	 */
	public static final String FR = "FR";
	public static final String EN = "EN";
	public static final String TR = "TR";
	public static final String IT = "IT";
	public static final String RU = "RU";
	
	/**
	 * Created on the first getInstance call and kept afterwards, so the locale-based language
	 * choice happens only once.
	 */
	private static AFLocalizedStrings _instance;

	/**
	 * Synchronized so two threads making the first call together cannot each build an instance
	 * with separate maps. Every later call also takes the lock but only returns the existing
	 * object.
	 */
	public static synchronized AFLocalizedStrings getInstance() {
		if (_instance == null) {
			_instance = new AFLocalizedStrings();
		}

		return _instance;
	}

	private AFLocalizedStrings() {
		// French is matched by language alone, so any French region selects it. Locale.equals
		// compares language, country and variant exactly: only tr_TR selects Turkish, only ru_RU
		// selects Russian, and only it_IT and plain it select Italian. So it_CH or tr alone fall
		// through to English.
		if (Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())) {
			_currentLanguage = FR;
		} else if (Locale.getDefault().equals(new Locale("tr", "TR"))) {
			_currentLanguage = TR;
		} else if (Locale.getDefault().equals(Locale.ITALY) || Locale.getDefault().equals(Locale.ITALIAN)) {
			_currentLanguage = IT;
		} else if (Locale.getDefault().equals(new Locale("ru", "RU"))) {
			_currentLanguage = RU;
		}else {
			_currentLanguage = EN;
		}
		// Runs after the language is chosen; initialize does not read _currentLanguage, but both
		// steps finish before getInstance hands out the object, so getString never sees empty
		// maps.
		initialize();
	}

	/**
	 * Fills every map with the same 23 keys. A new key needs a put in all five maps; otherwise
	 * getString returns null for it in any language whose map lacks it, because HashMap.get gives
	 * null for an absent key.
	 */
	private void initialize() {
	
	// French
		resourcesFR = new HashMap<String, String>();
		resourcesFR.put(ok, "Ok");
		resourcesFR.put(pages, "Pages");
		resourcesFR.put(loading_comic_data, "Chargement des données de la BD…");
		resourcesFR.put(loading_pictures, "Chargement des images…");
		resourcesFR.put(loading, "Chargement…");
		resourcesFR.put(menu_Instructions, "Instructions");
		resourcesFR.put(menu_go_to, "Aller à");
		resourcesFR.put(menu_settings, "Préférences");
		resourcesFR.put(menu_pages, "Pages");
		resourcesFR.put(menu_scenes, "Scenes");
		resourcesFR.put(dialog_button_cancel, "Annuler");
		resourcesFR.put(dialog_scene, "Scene");
		resourcesFR.put(dialog_page, "Page");
		resourcesFR.put(inSelection_buy_button, "Acheter");
		resourcesFR.put(inSelection_display_next, "Afficher la suite");
		resourcesFR.put(inSelection_close_window, "Fermer cette fenêtre");
		resourcesFR.put(inSelection_back_librairy, "Retour bibliothèque");
		
		resourcesFR.put(
				info_touchez_les_zones_pour,
				"Pendant la lecture, touchez les zones ci-dessous pour :");
		// One value holding three numbered lines separated by \n, so the view showing it must
		// render line breaks. The same three-line layout is repeated in every language.
		resourcesFR.put(info_1_2_3_zone, "1) Aller à la  zone précédente\n"+
				"2) Aller à prochaine zone \n"+
				"3) Afficher / Cacher la barre de navigation");
		resourcesFR.put(info_poweredBy, "produit par : ");

		resourcesFR.put(prefs_readingSpeed, "Vitesse de Lecture");
		resourcesFR.put(prefs_swap_to_anim, "Balayage Av./Arr.");
		resourcesFR.put(prefs_use_trackball, "Utiliser le keypad");
		
		// English
		resourcesEN = new HashMap<String, String>();
		resourcesEN.put(ok, "Ok");
		resourcesEN.put(pages, "Pages");
		resourcesEN.put(loading_comic_data, "Loading comic data…");
		resourcesEN.put(loading_pictures, "Loading pictures…");
		resourcesEN.put(loading, "Loading…");
		resourcesEN.put(menu_Instructions, "Instructions");
		resourcesEN.put(menu_go_to, "Go to");
		resourcesEN.put(menu_settings, "Settings");
		resourcesEN.put(menu_pages, "Pages");
		resourcesEN.put(menu_scenes, "Scenes");
		resourcesEN.put(dialog_button_cancel, "Cancel");
		resourcesEN.put(dialog_scene, "Scene");
		resourcesEN.put(dialog_page, "Page");
		resourcesEN.put(inSelection_buy_button, "Buy");
		resourcesEN.put(inSelection_display_next, "Display next");
		resourcesEN.put(inSelection_close_window, "Close this window");
		resourcesEN.put(inSelection_back_librairy, "Back to the library");
		
		resourcesEN.put(
				info_touchez_les_zones_pour,
				"While reading, touch the areas below  to :");
		resourcesEN.put(info_1_2_3_zone, "1) Go to previous zone \n"+
				"2) Go to next zone \n"+
				"3) Display / Hide the control bar");
		resourcesEN.put(info_poweredBy, "powered by : ");

		resourcesEN.put(prefs_readingSpeed, "Reading speed");
		resourcesEN.put(prefs_swap_to_anim, "Swap to animate");
		resourcesEN.put(prefs_use_trackball, "Use keypad");
		
		// Turc
		resourcesTR = new HashMap<String, String>();
		resourcesTR.put(ok, "Tamam");
		resourcesTR.put(pages, "Sayfalar");
		resourcesTR.put(loading_comic_data, "Veriler yükleniyor…");
		resourcesTR.put(loading_pictures, "Resimler yükleniyor…");
		resourcesTR.put(loading, "Yükleniyor…");
		resourcesTR.put(menu_Instructions, "Talimatlar");
		resourcesTR.put(menu_go_to, "Git");
		resourcesTR.put(menu_settings, "Ayarlar");
		resourcesTR.put(menu_pages, "Sayfalar");
		resourcesTR.put(menu_scenes, "Sahneler");
		resourcesTR.put(dialog_button_cancel, "Vazgeç");
		resourcesTR.put(dialog_scene, "Sahne");
		resourcesTR.put(dialog_page, "Sayfa");
		resourcesTR.put(inSelection_buy_button, "Satın Al");
		resourcesTR.put(inSelection_display_next, "Sonraki");
		resourcesTR.put(inSelection_close_window, "Bu ekranı kapat");
		resourcesTR.put(inSelection_back_librairy, "Kütüphaneye geri dön");
		
		resourcesTR.put(
				info_touchez_les_zones_pour,
				"Oynatma sırasında aşağıdaki ekranda yer alan bölümlere dokunun");
		resourcesTR.put(info_1_2_3_zone, "1) Öncekine git \n"+
				"2) Sonrakine git \n"+
				"3) Göster/ Gizle");
		resourcesTR.put(info_poweredBy, "Tarafından\u00a0: ");

		resourcesTR.put(prefs_readingSpeed, "Okuma hızı");
		resourcesTR.put(prefs_swap_to_anim, "Eylem için sürükleyin");
		resourcesTR.put(prefs_use_trackball, "Klavyeyi kullanın");
		
		// Italien
		resourcesIT = new HashMap<String, String>();
		resourcesIT.put(ok, "OK");
		resourcesIT.put(pages, "Pagine");
		resourcesIT.put(loading_comic_data, "Caricamento dati fumetto in corso…");
		resourcesIT.put(loading_pictures, "Caricamento immagini in corso…");
		resourcesIT.put(loading, "Caricamento in corso…");
		resourcesIT.put(menu_Instructions, "Istruzioni…");
		resourcesIT.put(menu_go_to, "Vai a");
		resourcesIT.put(menu_settings, "Impostazioni");
		resourcesIT.put(menu_pages, "Pagine");
		resourcesIT.put(menu_scenes, "Scene");
		resourcesIT.put(dialog_button_cancel, "Annulla");
		resourcesIT.put(dialog_scene, "Scena");
		resourcesIT.put(dialog_page, "Pagina");
		resourcesIT.put(inSelection_buy_button, "Acquista");
		resourcesIT.put(inSelection_display_next, "Visualizza successiva");
		resourcesIT.put(inSelection_close_window, "Chiudi finestra");
		resourcesIT.put(inSelection_back_librairy, "Torna alla libreria");
		
		resourcesIT.put(
				info_touchez_les_zones_pour,
				"Durante la lettura, tocca le seguenti zone per:");
		resourcesIT.put(info_1_2_3_zone, "1) Andare alla zona precedente\n"+
				"2) Andare alla zona successiva\n"+
				"3) Mostrara / nascondere la barra di controllo");
		resourcesIT.put(info_poweredBy, "powered by: ");

		resourcesIT.put(prefs_readingSpeed, "Velocità di lettura");
		resourcesIT.put(prefs_swap_to_anim, "Passa all'animazione");
		resourcesIT.put(prefs_use_trackball, "Utilizza la tastiera");
		
		// Russo
		resourcesRU = new HashMap<String, String>();
		resourcesRU.put(ok, "Да");
		resourcesRU.put(pages, "Страницы");
		resourcesRU.put(loading_comic_data, "Загрузка комиксов…");
		resourcesRU.put(loading_pictures, "Загрузка изображений…");
		resourcesRU.put(loading, "Загрузка…");
		resourcesRU.put(menu_Instructions, "Инструкции…");
		resourcesRU.put(menu_go_to, "Перейти");
		resourcesRU.put(menu_settings, "Настройки");
		resourcesRU.put(menu_pages, "Страницы");
		resourcesRU.put(menu_scenes, "Сцены");
		resourcesRU.put(dialog_button_cancel, "Отмена");
		resourcesRU.put(dialog_scene, "Сцены");
		resourcesRU.put(dialog_page, "Страница");
		resourcesRU.put(inSelection_buy_button, "Купить");
		resourcesRU.put(inSelection_display_next, "Показать следующее");
		resourcesRU.put(inSelection_close_window, "Закройте окно");
		resourcesRU.put(inSelection_back_librairy, "Вернуться в Библиотеку");
		
		resourcesRU.put(
				info_touchez_les_zones_pour,
				"Во время чтения прикоснитесь к области ниже:");
		resourcesRU.put(info_1_2_3_zone, "1) Переход к предыдущей области \n"+
				"2) Переход к следующей области \n"+
				"3) Показать / скрыть панель управления");
		resourcesRU.put(info_poweredBy, "Питание от: ");

		resourcesRU.put(prefs_readingSpeed, "Скорость чтения");
		resourcesRU.put(prefs_swap_to_anim, "Перейти к анимации");
		resourcesRU.put(prefs_use_trackball, "Используйте клавиатуру");
	}

	/**
	 * Picks the map through the same if-chain as the constructor's codes, with English as the
	 * final else branch. For example, after setLanguage(IT), getString(menu_settings) returns
	 * "Impostazioni", and getString("unknown") returns null.
	 */
	public String getString(String key) {

		Map<String, String> local;

		if (_currentLanguage.equals(FR)) {
			local = resourcesFR;
		} else if (_currentLanguage.equals(TR)) {
			local = resourcesTR;
		} else if (_currentLanguage.equals(IT)) {
			local = resourcesIT;
		} else if (_currentLanguage.equals(RU)) {
			local = resourcesRU;
		}else {
			local = resourcesEN;
		}

		// No fallback to English here: a key missing from the chosen map, or a null key, gives
		// null rather than the English text.
		return local.get(key);
	}

	/**
	 * Returns true and switches the language only for one of the five codes. For null or any other
	 * value, such as "DE" or lowercase "it", it returns false and leaves the current language
	 * unchanged.
	 */
	public boolean setLanguage(String language) {
		// The null test comes first so that language.equals is never called on null.
		if (language != null
				&& (language.equals(FR) || language.equals(EN)
						|| language.equals(TR)||language.equals(IT)||language.equals(RU))) {
			_currentLanguage = language;
			return true;
		}

		return false;
	}
}
