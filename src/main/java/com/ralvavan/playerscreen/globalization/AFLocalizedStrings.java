/*
 * Supplies the user-facing text of the application in French, English, Turkish, Italian and
 * Russian through one lazily created shared instance. The first call to getInstance runs the
 * constructor, which picks a language code from the JVM default locale and then has initialize
 * build one HashMap per language, each keyed by the string constants declared at the top.
 * getString reads the current language code on every call, selects the matching map and returns
 * the entry for the requested key. setLanguage can later replace the code chosen at startup with
 * any of the five accepted codes, and the switch affects every following getString call.
 */
package com.ralvavan.playerscreen.globalization;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Make the internationalization of the application.
 *
 */
public class AFLocalizedStrings {

	// Constant used to get the value of the resources.
	public final static String dialog_button_ok = "dialog_button_ok";
	/**
	 * Each constant is both the key callers pass to getString and the key initialize stores under,
	 * so adding a text means adding a constant here and a put in every language map; a key absent
	 * from the current map makes getString return null.
	 */
	public final static String dialog_button_cancel = "dialog_button_cancel";
	public final static String dialog_instructions_title = "dialog_instructions_title";
	public final static String dialog_settings_title = "dialog_settings_title";
	public final static String dialog_wait_title = "dialog_wait_title";
	public final static String dialog_error_title = "dialog_error_title";
	public final static String mode_pages_title = "mode_pages_title";
	public final static String mode_player_title = "mode_player_title";
	public final static String mode_free_navigation = "mode_free_navigation";
	public final static String mode_guided_navigation = "mode_guided_navigation";
	public final static String instructions_title = "instructions_title";
	public final static String instructions_zone1_title = "instructions_zone1_title";
	public final static String instructions_zone1_content = "instructions_zone1_content";
	public final static String instructions_zone2_title = "instructions_zone2_title";
	public final static String instructions_zone2_content = "instructions_zone2_content";
	public final static String instructions_zone3_title = "instructions_zone3_title";
	public final static String instructions_zone3_content_part1 = "instructions_zone3_content_part1";
	public final static String instructions_zone3_content_part2 = "instructions_zone3_content_part2";
	public final static String instructions_zone3_content_part3 = "instructions_zone3_content_part3";
	public final static String instructions_footer_part1 = "instructions_footer_part1";
	public final static String instructions_footer_part2 = "instructions_footer_part2";
	public final static String instructions_footer_part3 = "instructions_footer_part3";
	public final static String instructions_footer_part4 = "instructions_footer_part4";
	public final static String settings_mask = "settings_mask";
	public final static String settings_keypad = "settings_keypad";
	public final static String loading_player = "loading_player";
	public final static String instructions_startup_content = "instructions_startup_content";
	/**
	 * This key and the two below hold the error texts; the release-directory text ends with a
	 * colon and a space in every language, so it reads as a prefix to which further text is
	 * appended.
	 */
	public final static String error_message_param_missing_dir_comic = "error_message_param_missing_dir_comic";
	public final static String error_message_param_dir_release = "error_message_param_dir_release";
	public final static String error_message_decode_comic = "error_message_decode_comic";
	/**
	 * The stored key is this constant's value, which differs from the field name, so lookups must
	 * go through the constant; passing the literal field name as a string would find no entry and
	 * return null.
	 */
	public final static String error_message_outofmemory = "error_messages_outofmemory";

	// Constant used to specified the current language.
	public static final String FR = "FR";
	/**
	 * These codes are the only values _currentLanguage ever holds and the only ones setLanguage
	 * accepts; they are compared with equals, so case matters and "en" is not the same as EN.
	 */
	public static final String EN = "EN";
	public static final String IT = "IT";
	public static final String TR = "TR";
	public static final String RU = "RU";

	/**
	 * Set once by getInstance and never cleared, so the language detection and map building in the
	 * constructor run a single time per class loader.
	 */
	private static AFLocalizedStrings _instance;
	/**
	 * Never null: every constructor branch assigns one of the five codes, and setLanguage only
	 * assigns a non-null accepted code, so getString can call equals on it without a null check.
	 */
	private String _currentLanguage;
	/**
	 * Filled only by initialize, each map receives a put for every key constant, so any constant
	 * looked up in any language returns a text.
	 */
	private Map<String, String> resourcesFR;
	private Map<String, String> resourcesEN;
	private Map<String, String> resourcesTR;
	private Map<String, String> resourcesIT;
	private Map<String, String> resourcesRU;

	// As it s a singleton, private empty constructor to prevent its instantiation.
	private AFLocalizedStrings() {
		// Fetch the language code of the device.
		if (Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())) {
			// Matched by language alone, so fr_FR, fr_CA, fr_BE and bare fr all get French.
			_currentLanguage = FR;
		} else if (Locale.getDefault().equals(new Locale("tr", "TR"))) {
			// Unlike French, which matches on language alone, Turkish needs the exact tr_TR
			// locale; a default locale of plain tr or tr with another country fails this test and
			// falls through to English.
			_currentLanguage = TR;
		} else if (Locale.getDefault().equals(Locale.ITALY) || Locale.getDefault().equals(Locale.ITALIAN)) {
			// Only it_IT and bare it qualify, so a device set to it_CH does not match and gets
			// English.
			_currentLanguage = IT;
		} else if (Locale.getDefault().equals(new Locale("ru", "RU"))) {
			// Russian also needs the exact ru_RU locale, so ru_UA or plain ru ends in the English
			// branch.
			_currentLanguage = RU;
		} else {
			// Any locale not matched above, including every English variant and every language
			// without a map here, selects English.
			_currentLanguage = EN;
		}


		// Initialize the resource.
		initialize();
	}

	/**
	 * Synchronized on the class so two threads racing on the first call cannot both see null and
	 * build two instances. The default locale is read only on that first call, so a later change
	 * of locale is not picked up unless setLanguage is called.
	 */
	public static synchronized AFLocalizedStrings getInstance() {
		// Lazy creation: the maps are built on first use rather than at class load.
		if (_instance == null) {
			_instance = new AFLocalizedStrings();
		}

		// Every call after the first returns the same instance, so a language set through
		// setLanguage is seen by all callers.
		return _instance;
	}

	/**
	 * Initialize the resources.
	 */
	private void initialize() {
		// French resources.
		resourcesFR = new HashMap<String, String>();
		// The French map; entries are put in the same key order in all five maps, which makes a
		// missing key easy to spot by comparing the blocks.
		resourcesFR.put(dialog_button_ok, "OK");
		resourcesFR.put(dialog_button_cancel, "Annuler");
		resourcesFR.put(dialog_instructions_title, "Instructions");
		resourcesFR.put(instructions_title, "Pendant la lecture, les zones ci-dessous vous permettront différentes actions :");
		resourcesFR.put(instructions_zone1_title, "Zone 1 :");
		// The zone content texts start with a tab and an underscore in every language, giving them
		// an indented bullet-like look when shown under the zone title.
		resourcesFR.put(instructions_zone1_content, "\t_ Un Tap pour accéder à la zone précédente.");
		resourcesFR.put(instructions_zone2_title, "Zone 2 :");
		resourcesFR.put(instructions_zone2_content, "\t_ Un Tap pour accéder à la zone suivante.");
		resourcesFR.put(instructions_zone3_title, "Zone 3 :");
		resourcesFR.put(instructions_zone3_content_part1, "\t_ Double Tap pour accéder au mode pages.");
		resourcesFR.put(instructions_zone3_content_part2, "\t_ Pinch (rapprocher/éloigner deux doigts sur l'écran) permet de régler le niveau zoom et de passer en navigation libre.");
		resourcesFR.put(instructions_zone3_content_part3, "\t_ Drag (glissement d'un doigt sur l'écran) permet de se déplacer manuellement et de passer en navigation libre.");
		resourcesFR.put(instructions_footer_part1, "La navigation libre permet de se déplacer sur la page en cours, et de zoomer sur certains détails.");
		// The footer is split into four keys rather than one text, so each part can be fetched and
		// placed on its own.
		resourcesFR.put(instructions_footer_part2, "Un simple Tap permet de sortir de ce mode pour revenir à la navigation guidée, le niveau de zoom de la navigation libre va devenir le zoom maximum dans la navigation guidée.");
		resourcesFR.put(instructions_footer_part3, "Un drag sur le bord gauche de la page permet d'aller à la page précédente tout en restant en navigation libre.");
		resourcesFR.put(instructions_footer_part4, "Un drag sur le bord droit de la page permet d'aller à la page suivante tout en restant en navigation libre.");
		resourcesFR.put(dialog_settings_title, "Paramètres");
		resourcesFR.put(settings_mask, "Afficher le masque");
		resourcesFR.put(settings_keypad, "Utiliser le keypad");
		resourcesFR.put(dialog_wait_title, "En attente…");
		resourcesFR.put(dialog_error_title, "Erreur");
		resourcesFR.put(mode_pages_title, "Pages");
		resourcesFR.put(mode_player_title, "Player");
		resourcesFR.put(mode_free_navigation, "Navigation libre");
		resourcesFR.put(mode_guided_navigation, "Navigation guidée");
		resourcesFR.put(loading_player, "Chargement…");
		// The startup text is joined from literals at compile time; its only newline separates the
		// gesture summary for guided reading from the part about free navigation.
		resourcesFR.put(instructions_startup_content, "Un \"tap\" à droite pour avancer, un \"tap\" à gauche pour reculer, " + "un \"double tap\" au centre pour afficher le mode page.\n" + "La gestuelle pinch (rapprocher/éloigner deux doigts sur l'écran pour gérer le zoom) ou drag (un glissement de doigt) au centre permet d'entrer en navigation libre. Un simple \"tap\" permet de revenir en navigation guidée.");
		resourcesFR.put(error_message_outofmemory, "Un dépassement de mémoire est survenue lors du chargement de la page. L'application va fermer, votre position dans la BD ne sera pas perdue.");
		resourcesFR.put(error_message_decode_comic, "Une erreur dans le comic est survenue…");
		// Ends with a colon and a space, like the other four translations of this key.
		resourcesFR.put(error_message_param_dir_release, "Le dossier de release du comic n'est pas correct : ");
		resourcesFR.put(error_message_param_missing_dir_comic, "Paramètre manquant : chemin du comics.");

		// English resources.
		resourcesEN = new HashMap<String, String>();
		// The English map is also the else branch of getString, so it serves any _currentLanguage
		// other than FR, TR, IT or RU.
		resourcesEN.put(dialog_button_ok, "OK");
		resourcesEN.put(dialog_button_cancel, "Cancel");
		resourcesEN.put(dialog_instructions_title, "Instructions");
		resourcesEN.put(instructions_title, "While reading, the areas below allow you to perform various actions :");
		resourcesEN.put(instructions_zone1_title, "Area 1 :");
		resourcesEN.put(instructions_zone1_content, "\t_ A Tap to access the previous area.");
		resourcesEN.put(instructions_zone2_title, "Area 2 :");
		resourcesEN.put(instructions_zone2_content, "\t_ A Tap to access the next area.");
		resourcesEN.put(instructions_zone3_title, "Area 3 :");
		resourcesEN.put(instructions_zone3_content_part1, "\t_ Double Tap to access the pages mode.");
		resourcesEN.put(instructions_zone3_content_part2, "\t_ Pinch adjusts the zoom level and switch to free navigation.");
		resourcesEN.put(instructions_zone3_content_part3, "\t_ Drag allows you to manually move and switch to free navigation.");
		resourcesEN.put(instructions_footer_part1, "The free navigation enables to move the current page, and zoom in on certain details.");
		resourcesEN.put(instructions_footer_part2, "A simple tap allows you to exit this mode will return to the guided navigation, the zoom level of free navigation will become the maximum zoom in guided navigation.");
		resourcesEN.put(instructions_footer_part3, "A drag on the page's left border to go to the previous page while remaining free navigation.");
		resourcesEN.put(instructions_footer_part4, "A drag on the page's right border to go to the next page while remaining free navigation.");
		resourcesEN.put(dialog_settings_title, "Settings");
		resourcesEN.put(settings_mask, "Display mask");
		resourcesEN.put(settings_keypad, "Allow to use keypad");
		resourcesEN.put(dialog_wait_title, "Waiting…");
		resourcesEN.put(dialog_error_title, "Error");
		resourcesEN.put(mode_pages_title, "Pages");
		resourcesEN.put(mode_player_title, "Player");
		resourcesEN.put(mode_free_navigation, "Free navigation");
		resourcesEN.put(mode_guided_navigation, "Guided navigation");
		resourcesEN.put(loading_player, "Loading…");
		// Like the French version, one newline splits the startup text into two paragraphs.
		resourcesEN.put(instructions_startup_content, "A right \"tap\" to go next, a left \"tap\" to go back, a center \"double tap\" to display the page mode.\n" + "Center pinch gesture (zoom page) or center drag gesture (move in the page) to enter into free navigation. A simple \"tap\" takes you back in guided navigation.");
		resourcesEN.put(error_message_outofmemory, "A memory overflow occurred while loading the page. The application will close, your position in the comics will not be lost.");
		resourcesEN.put(error_message_decode_comic, "An error occurred in the comic…");
		resourcesEN.put(error_message_param_dir_release, "The comic's release directory isn't correct : ");
		resourcesEN.put(error_message_param_missing_dir_comic, "Missing parameter : comic's path.");

		// Turkish resources.
		resourcesTR = new HashMap<String, String>();
		// The Turkish map, reached when _currentLanguage is TR, either from the tr_TR default
		// locale or from setLanguage.
		resourcesTR.put(dialog_button_ok, "Tamam");
		resourcesTR.put(dialog_button_cancel, "Vazgeç");
		resourcesTR.put(dialog_instructions_title, "Talimatlar");
		resourcesTR.put(instructions_title, "Yayınızı okurken, aşağıdaki alanlar sizin okuma performasınız için bir çok imkan sağlayacaktır :");
		resourcesTR.put(instructions_zone1_title, "Alan - 1:");
		resourcesTR.put(instructions_zone1_content, "\t_Önceki bölüme/sayfaya git");
		resourcesTR.put(instructions_zone2_title, "Alan - 2:");
		resourcesTR.put(instructions_zone2_content, "\t_Sonraki bölüme/sayfaya git");
		resourcesTR.put(instructions_zone3_title, "Alan - 3:");
		resourcesTR.put(instructions_zone3_content_part1, "\t_sayfa görünümü için çift dokunun.");
		resourcesTR.put(instructions_zone3_content_part2, "\t_Yakınlaştırma ve gezinme için parmaklarınız ile sürükleyin.");
		resourcesTR.put(instructions_zone3_content_part3, "\t_Yakınlaştırma ve gezinme için parmaklarınız ile sürükleyin.");
		resourcesTR.put(instructions_footer_part1, "Sayfa içinde serbest gezinme ve yakınlaştırma işlemleri için detaylara bakın.");
		resourcesTR.put(instructions_footer_part2, "Tek tıklama mevcut görünümden çıkış ve güdümlü okuma görünümüne geçişi sağlar, yakınlaştırma seviyesi en yüksek yakınlaştırma konumuna geçişi sağlar.");
		resourcesTR.put(instructions_footer_part3, "Önceki sayfaya geçişi için sayfanın sol tarafında bulunan alana dokunun/sürükleyin");
		resourcesTR.put(instructions_footer_part4, "Sonraki sayfaya geçişi için sayfanın sağ tarafında bulunan alana dokunun/sürükleyin");
		resourcesTR.put(dialog_settings_title, "Ayarlar");
		resourcesTR.put(settings_mask, "Maske");
		resourcesTR.put(settings_keypad, "Klayve kullanımı");
		resourcesTR.put(dialog_wait_title, "Bekleyiniz…");
		resourcesTR.put(dialog_error_title, "Hata");
		resourcesTR.put(mode_pages_title, "Sayfalar");
		resourcesTR.put(mode_player_title, "Okuyucu");
		resourcesTR.put(mode_free_navigation, "Gezinme");
		resourcesTR.put(mode_guided_navigation, "Güdümlü okuma");
		resourcesTR.put(loading_player, "Yükleniyor…");
		// This translation carries two newlines, the second followed by a space, so it shows as
		// three lines rather than the two of the French and English versions.
		resourcesTR.put(instructions_startup_content, "İleri için \"sağa\" dokunun, Geri için \"sola\" dokunun, tam görünüm için ortaya \"çift\" dokunun. \nSayfayı yakınlaştırmak ve sayfa içinde gezinmek için parmaklarınızı kullanınız.\n Tek tıklama sizi güdümlü okuma konumuna geri döndürecektir.");
		resourcesTR.put(error_message_outofmemory, "Sayfa yüklenirken hafıza aşımı oluştu. Uygulama kapatılacaktır, ancak sizin mevcut konum bilginiz kaybolmayacaktır.");
		resourcesTR.put(error_message_decode_comic, "Bir hata oluştu…");
		resourcesTR.put(error_message_param_dir_release, "Yayın bağlantı bilgisi hatalı : ");
		resourcesTR.put(error_message_param_missing_dir_comic, "Hatalı parametre :\u00a0bağlantı bilgisi/yolu.");

		// Italian resources.
		resourcesIT = new HashMap<String, String>();
		// The Italian map, reached from an it_IT or plain it default locale or through
		// setLanguage.
		resourcesIT.put(dialog_button_ok, "OK");
		resourcesIT.put(dialog_button_cancel, "Annulla");
		resourcesIT.put(dialog_instructions_title, "Istruzioni");
		resourcesIT.put(instructions_title, "Durante la lettura, le seguenti zone consentono di eseguire diverse azioni:");
		resourcesIT.put(instructions_zone1_title, "Zona 1:");
		resourcesIT.put(instructions_zone1_content, "\t_ Tocca per accedere alla zona precedente.");
		resourcesIT.put(instructions_zone2_title, "Zona 2:");
		resourcesIT.put(instructions_zone2_content, "\t_ Tocca per accedere alla zona successiva.");
		resourcesIT.put(instructions_zone3_title, "Zona 3:");
		resourcesIT.put(instructions_zone3_content_part1, "\t_ Tocca due volte per accedere alla modalità pagine.");
		resourcesIT.put(instructions_zone3_content_part2, "\t_ Pizzica per cambiare lo zoom e passare alla navigazione libera.");
		resourcesIT.put(instructions_zone3_content_part3, "\t_ Trascinare ti permette di spostarti manualmente e di passare alla navigazione libera.");
		resourcesIT.put(instructions_footer_part1, "La navigazione libera permette di muoversi all'interno della pagina corrente e di ingrandire alcuni dettagli.");
		resourcesIT.put(instructions_footer_part2, "Con un semplice tocco si esce da questa modalità e si torna alla navigazione guidata, il livello di zoom della navigazione libera sarà il massimo zoom nella navigazione guidata.");
		resourcesIT.put(instructions_footer_part3, "Trascinando il bordo sinistro della pagina si passa alla pagina precedente, sempre in navigazione libera.");
		resourcesIT.put(instructions_footer_part4, "Trascinando il bordo destro della pagina si passa alla pagina successiva, sempre in navigazione libera.");
		resourcesIT.put(dialog_settings_title, "Impostazioni");
		resourcesIT.put(settings_mask, "Visualizza la maschera");
		resourcesIT.put(settings_keypad, "Consenti l'uso della tastiera");
		resourcesIT.put(dialog_wait_title, "In attesa…");
		resourcesIT.put(dialog_error_title, "Errore");
		resourcesIT.put(mode_pages_title, "Pagine");
		resourcesIT.put(mode_player_title, "Player");
		resourcesIT.put(mode_free_navigation, "Navigazione libera");
		resourcesIT.put(mode_guided_navigation, "Navigazione guidata");
		resourcesIT.put(loading_player, "Caricamento in corso…");
		// The single newline again splits the startup text into a guided-reading part and a
		// free-navigation part.
		resourcesIT.put(instructions_startup_content, "Tocca a destra per andare avanti. Tocca a sinistra per tornare indietro. Tocca al centro per visualizzare la modalità pagina.\n" + "Pizzica al centro (zoom sulla pagina) o trascina nel centro (spostati nella pagina) per entrare in navigazione libera. Con un semplice \"tocco\" si torna alla navigazione guidata.");
		resourcesIT.put(error_message_outofmemory, "Si è verificato un overflow di memoria durante il caricamento della pagina. L'applicazione verrà chiusa, la posizione nei fumetti non andrà persa.");
		resourcesIT.put(error_message_decode_comic, "Si è verificato un errore nel fumetto…");
		resourcesIT.put(error_message_param_dir_release, "La directory di pubblicazione del fumetto non è corretta: ");
		resourcesIT.put(error_message_param_missing_dir_comic, "Parametro mancante: percorso del fumetto.");

		// Russian resources
		resourcesRU = new HashMap<String, String>();
		// The Russian map, reached from the ru_RU default locale or through setLanguage.
		resourcesRU.put(dialog_button_ok, "Да");
		resourcesRU.put(dialog_button_cancel, "Отмена");
		resourcesRU.put(dialog_instructions_title, "Инструкции");
		resourcesRU.put(instructions_title, "Во время чтения нижние области позволяют выполнять различные действия:");
		resourcesRU.put(instructions_zone1_title, "Область 1:");
		resourcesRU.put(instructions_zone1_content, "\t _ Нажмите для перехода к предыдущей области.");
		resourcesRU.put(instructions_zone2_title, "Область 2:");
		resourcesRU.put(instructions_zone2_content, "\t_\u200b Нажмите для перехода к следующей области.\u200b");
		resourcesRU.put(instructions_zone3_title, "Область 3:");
		resourcesRU.put(instructions_zone3_content_part1, "\t_ Двойное касание открывает доступ к страницам.");
		resourcesRU.put(instructions_zone3_content_part2, "\t_ Регулировка уровня масштабирования и переход к свободной навигации.");
		resourcesRU.put(instructions_zone3_content_part3, "\t_ Перемещение вручную и переход к свободной навигации.");
		resourcesRU.put(instructions_footer_part1, "Свободная навигация позволяет перемещаться внутри текущей страницы и увеличивать некоторые детали.");
		resourcesRU.put(instructions_footer_part2, "Простое касание позволяет выйти из данного режима и вернуться к навигации. Уровень масштабирования в свободной навигации позволяет максимально увеличить изображение.");
		resourcesRU.put(instructions_footer_part3, "Переместитесь на левую границу страницы, чтобы перейти на предыдущую страницу, оставаясь при этом в свободной навигации.");
		// Zero-width spaces after the commas add break points without changing the visible text.
		resourcesRU.put(instructions_footer_part4, "Переместитесь на правую границу страницы,\u200b чтобы перейти на следующую страницу,\u200b оставаясь при этом в свободной навигации.");
		resourcesRU.put(dialog_settings_title, "Настройки");
		resourcesRU.put(settings_mask, "Маскировка дисплея");
		resourcesRU.put(settings_keypad, "Позволяется использовать клавиатуру");
		resourcesRU.put(dialog_wait_title, "Ожидание…");
		resourcesRU.put(dialog_error_title, "Ошибка");
		resourcesRU.put(mode_pages_title, "Страницы");
		resourcesRU.put(mode_player_title, "Проигрыватель");
		resourcesRU.put(mode_free_navigation, "Свободная навигация");
		resourcesRU.put(mode_guided_navigation, "Управляемая навигация");
		resourcesRU.put(loading_player, "Загрузка…");
		resourcesRU.put(instructions_startup_content, "Правое касание - вперёд, левое касание - назад, двойное касание по центру - отображение страницы.\n" + "Центральное увеличение или центральное перемещение - вход в режим свободной навигации. Простое касание вернёт режим управляемой навигации.");
		resourcesRU.put(error_message_outofmemory, "Произошло переполнение памяти при загрузке страницы. Приложение будет закрыто. Ваша позиция в комиксе не будет потеряна.");
		resourcesRU.put(error_message_decode_comic, "Произошла ошибка в комиксе…");
		resourcesRU.put(error_message_param_dir_release, "Каталог комиксов не является правильным: ");
		resourcesRU.put(error_message_param_missing_dir_comic, "Отсутствие параметра: путь комиксов.");

	}

	/**
	 *
	 * @param key
	 *            The key on the ressource to get.
	 * @return A String containing the value of the ressource for the current language.
	 */
	public String getString(final String key) {
		// The null start is replaced in every branch below, so the map is never null by the time
		// get is called.
		Map<String, String> currentResource = null;

		// The same chain of codes as in the constructor, re-run on every call, so a change made by
		// setLanguage applies from the next lookup onward.
		if (_currentLanguage.equals(FR)) {
			currentResource = resourcesFR;
		} else if (_currentLanguage.equals(TR)) {
			currentResource = resourcesTR;
		} else if (_currentLanguage.equals(IT)) {
			currentResource = resourcesIT;
		} else if (_currentLanguage.equals(RU)) {
			currentResource = resourcesRU;
		} else {
			// Reached for EN; since setLanguage accepts only the five codes, this branch
			// effectively serves English only.
			currentResource = resourcesEN;
		}

		// HashMap.get returns null for any key not stored, for example a null key or a misspelled
		// one, so callers get null rather than an exception and must handle it.
		return currentResource.get(key);
	}

	/**
	 * Define the current langague to use.
	 *
	 * @param f_inCurrentLanguage
	 *            the current langague to use.
	 * @return True if the value is FR, EN, TR, IT or RU, false if the value is bad.
	 */
	public boolean setLanguage(final String f_inCurrentLanguage) {
		// Null is tested first so the equals calls never run on null; the match is exact and
		// case-sensitive, so "fr" or "Fr" returns false.
		if (f_inCurrentLanguage != null && (f_inCurrentLanguage.equals(FR) || f_inCurrentLanguage.equals(EN) || f_inCurrentLanguage.equals(TR) || f_inCurrentLanguage.equals(IT) || f_inCurrentLanguage.equals(RU))) {
			// Only the code changes; text already fetched with getString keeps the old language,
			// and the maps stay as initialize built them.
			_currentLanguage = f_inCurrentLanguage;
			return true;
		}

		// A rejected value leaves the previous language in place, so a false result never changes
		// what getString returns.
		return false;
	}
}
