package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.widget.Toolbar;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.OnGlasspaneChangeRequest;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.navigationbars.DetectorBar;
import com.ralvavan.dp.reader.glasspane.navigationbars.NavigationBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.events.glasspane.ShowHideGlasspanebarEvent;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.reflow.ReflowButtonMenuBar;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.sdk.UserInterfaceUtils;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.square.BusProvider;
import com.ralvavan.framework.utils.view.Pixels;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Le glasspane est une superposition pouvant permettre l'affichage de barres de
 * navigation, de boutons, et autres élements ne faisant pas parti du Reader.
 * Chaque vue doit hériter de GlasspaneBar.
 */
@SuppressLint("ViewConstructor")
public class Glasspane extends GlasspaneEffects
        implements OnGlasspaneChangeRequest, ReflowButtonMenuBar.BarManager, UserInterfaceService.Themeable {
    /**
     * Ce tag est utilisé dans les logs en tant que tag de référence pour les
     * différentes opérations appelées dans Glasspane.
     */
    public static final String LOG_TAG = "Glasspane";

    /**
     * Cette variable contient le nom des classes des barres natives du Glasspane par défaut
     */
    public static String[] defaultBars = new String[] {
            // Toolbar
            ToolbarBar.class.getName(),
            // Annotation bar
            AnnotationBar.class.getName(),
            // Thumbnails browser bar
            DocumentThumbnailsBrowserBar.class.getName(),
            // Detector bar
            DetectorBar.class.getName(),
            // Navigation bar
            NavigationBar.class.getName(),
            // Settings bar
            SettingsBar.class.getName(),
            // Help bar
            HelpBar.class.getName(),
            // Side Toolbar Bar
            SideToolbarBar.class.getName(),
    };


    //---------------------------------------------------------------------------------------------
    // Membres
    //---------------------------------------------------------------------------------------------
    /**
     * Cette liste contient toutes les fenêtres (barres, boutons, menus, dialogues, etc.) ajoutées au Glasspane.
     */
    protected List<GlasspaneBar> _currentBars = new ArrayList<>();

    /**
     * Cette variable donne le numéro du groupe courant affiché dans Glasspane.
     * Lors d'une fermeture de Glasspane, cette valeur est fixée à 0.
     * Lors de l'introduction du Glasspane dans le réader, cette variable vaut -1.
     */
    protected int _currentGroupID = -1;

    /**
     * Avant de passer d'un groupe à l'autre ou de fermer le glasspane (donc de basculer), l'animation concernée est lancée.
     * Pour ne pas lancer l'animation de fermeture entre deux affichages de groupes liés, la variable suivante est fixée au
     * numéro du groupe temporaire que l'on va ouvrir par la suite, suite à l'animation de fermeture, de façon à afficher
     * directement le nouveau groupe sans revenir au groupe 0 entre les deux.
     * Dans le cas où il n'a pas besoin d'y avoir de "voyage" de groupe à groupe, alors _tempGroupID vaut -1
     */
    protected int _tempGroupID = -1;
    /**
     * Le groupe auquel on souhaite aller
     */
    protected int _desiredGroupID = -1;
    /**
     * Cette map contient les fenêtres associées à un code de fonctionnalité
     * On la considère valide concernant les résultats retournés sous condition d'avoir vidé le cache (<code>getBarByFeatureID_cache.clear()</code>)
     * après chaque ajout ou suppression d'une fenêtre de fonctionnalité.
     */
    SparseArray<GlasspaneBar> getBarByFeatureID_cache = new SparseArray<>();

    /**
     * Donne le minimum de place à laisser à l'utilisateur dans le sliding panel pour lui permettre
     * de récupérer la vue en fond
     */
    private int _minSlidingPanelSizePx;

    /**
     * Le theme courant du Reader
     */
    private UserInterfaceService.Theme _currentTheme;

    /**
     * Le browse bar utilisé
     */
    public BrowseBarDescription _browseBarDescription;
    /**
     * Le menu bar associé
     */
    public MenuBarDescription _menuBarDescription;

//---------------------------------------------------------------------------------------------
// Constructeurs
//---------------------------------------------------------------------------------------------
    /**
     * Ce constructeur va initialiser toutes les fenêtres de glasspane.
     * @param context le contexte
     * @param uuid l'uuid du document
     * @param document le document
     * @param readers les readers utilisés
     * @param readerView le view du reader
     * @param clsArray les noms des classes contenant les barres à afficher
     * @param theme le theme du Reader
     */
    public Glasspane(@NonNull Context context, @NonNull String uuid, @NonNull AVEDocument document, @Nullable List<Reader> readers,
                     @NonNull ReaderView readerView, @NonNull String[] clsArray, @NonNull UserInterfaceService.Theme theme)
    {
        super(context);
        _browseBarDescription = document.getBestLayout(context).getBrowseBar();
        _menuBarDescription = document.getMenuBar();
        _minSlidingPanelSizePx = Pixels.convertDipsToPixels(getResources().getDimensionPixelSize(R.dimen.min_sliding_panel_size_px));
        _currentTheme = theme;

        // On commence par créer les barres :
        // Cette liste mémorise les identifiants de barres déjà créés, de façon à
        // éviter d'en créer deux fois.
        List<Integer> barsCreatedFeatureCodes = new ArrayList<>();

        String barClspath;
        // Each name must designate a GlasspaneBar subclass with a public constructor that takes a
        // single Glasspane. Any failure is printed and that entry is skipped, and the remaining
        // bars are still built. Failures include an unknown class, a missing constructor, the
        // wrong type or an exception in initView. Array order sets the order of _currentBars. That
        // order decides which bar keeps a duplicated feature code and which bar later counts as
        // the first activated one.
        for (String clsPathObj : clsArray) {
            barClspath = clsPathObj;
            try {
                // on crée la classe avec le nom du class-path
                Class<?> cls = Class.forName(barClspath);
                // on créé une instance avec le bon constructeur
                Constructor<?> ctr = cls.getConstructor(Glasspane.class);
                GlasspaneBar bar = (GlasspaneBar) ctr.newInstance(this);
                // création de la vue associée à la fenêtre :
                View barView = bar.initView(context, uuid, document, readers, readerView);
                // ajout de la fenêtre à la liste :
                if (!barsCreatedFeatureCodes.contains(bar.getFeatureCode())) {
                    // si la fenêtre est nouvelles, on l'ajout à la liste
                    _currentBars.add(bar);
                    // et on ajoute la vue associée à la vue courante
                    addConfiguredView(barView);
                    // on remplie la liste des identifiants déjà ajoutés
                    barsCreatedFeatureCodes.add(bar.getFeatureCode());
                } else {
                    // A bar whose feature code was already seen is dropped. Its view was already
                    // created by initView but is never added, so its resources are released here.
                    // Every bar built with the one-argument constructor has feature code 0, so
                    // only the first of them survives.
                    bar.cleanUp();
                }
            } catch (Exception e) {
                // afficher les erreurs si nécessaires
                e.printStackTrace();
            }
        }

        // ensuite, on ajoute le listener de ce glasspane pour les changement d'état (visible/invisible)
        DispatchListenersManager.getInstance().addListener(OnGlasspaneChangeRequest.class, this);

        // passage à l'état initial
        setCurrentGroup(document.getSideToolbarDescription() != null ? 20 : 0);
        // The initial group set just above always differs from the starting -1, so every bar gets
        // its visibility assigned. That group is 20 when the document has a side toolbar
        // description and 0 otherwise. hideAllFeatures then sends a -1 request with no state
        // change, so no service or bus notification goes out. Every bar with a nonzero feature
        // code gets setFeatureState(false). The fade animations are only created by onBarsReady,
        // which runs after this, so none of these steps may start an animation.
        hideAllFeatures();

        // finalement, on met en place les barres
        onBarsReady();
    }


//---------------------------------------------------------------------------------------------
// Méthodes internes
//---------------------------------------------------------------------------------------------

    /**
     * Cette méthode donne la liste des identifiants de groupe des fonctionnalités activées
     * @return les groupes des fonctionnalités activées
     */
    @NonNull
    private List<Integer> getActivatedFeatures() {
        List<Integer> activatedFeatures = new ArrayList<>();
        for (GlasspaneBar glasspaneBar : _currentBars) {
            Boolean activated = glasspaneBar._featureActivated;
            if (activated != null && activated)
                activatedFeatures.add(glasspaneBar._groupCode);
        }

        return activatedFeatures;
    }

    /**
     * Cette méthode permet de récupérer l'état visible / invisible d'une barre donnée.
     * @param featureID l'identifiant de fonctionnalité de la fenêtre
     */
    private boolean getFeatureBarState(int featureID) {
        // A feature that no bar hosts is reported as visible.
        GlasspaneBar bar = getBarByFeatureID(featureID);
        if (bar != null)
            return bar.getBarState();
        return true;
    }

    /**
     * Cette méthode permet de recentrer tous les écrans de la hiérarchie une fois les animations terminées.
     */
    private void refitWindows() {
        // This triggers onApplyWindowInsets again, which pads only in group 0, so the padding
        // follows the group after a change or an animation.
        requestApplyInsets();
    }

    /**
     * Cette méthode va s'occuper de restaurer le groupe temporaire (dans la variable _tempGroupID),
     * s'il existe, suite à la fin d'une animation s'occupant de faire disparaître le Glasspane.
     */
    private void restoreTempGroup() {
        // A -1 target is stored as group 0 by setCurrentGroup.
        setCurrentGroup(_tempGroupID);

        // s'il s'agissait de l'animation d'ouverture le glasspane
        if (_tempGroupID != -1 && getVisibility() != View.VISIBLE) {
            // This runs at the end of a fade-out, when the view is already GONE, so a recorded
            // target group is shown with a new fade-in.
            setVisibilityWithAnimation(true);
        }

        // The reset makes the next fade-out without a target end at group 0.
        _tempGroupID = -1;
    }

    /**
     * Cette méthode va changer le groupe courant, c'est à dire changer le groupe de fenêtres affiché dans le Glasspane.
     * Cette méthode va changer _currentGroupID et mettre la bonne visibilité à chaque fenêtre (barre, bouton, menu, etc.)
     * @param newGroupID le nouveau groupe à passer et à afficher
     */
    private void setCurrentGroup(int newGroupID) {
        // si on est effectivement amenés à changer de groupe:
        if (_currentGroupID != newGroupID)
        {
            // on modifie d'abord la bonne variable
            _currentGroupID = (newGroupID == -1) ? 0 : newGroupID;

            // puis on change la visibilité des barres en conséquence
            Boolean activated;
            for (GlasspaneBar glasspaneBar : _currentBars) {
                // A bar shows when the new group is its primary group and its activation is unset
                // or true, or when the new group is one of its supplementary groups and its
                // activation is explicitly true. An unset bar therefore appears in its primary
                // group but never through a supplementary group. The assignments inside the test
                // only read _featureActivated into a local for the comparison.
                if ((glasspaneBar._groupCode == newGroupID && ((activated = glasspaneBar._featureActivated) == null || activated)) ||
                        (glasspaneBar._groupCodesSup != null && glasspaneBar._groupCodesSup.contains(newGroupID) && (activated = glasspaneBar._featureActivated) != null && activated)) {
                    glasspaneBar.getView().setVisibility(View.VISIBLE);
                }
                // sinon
                else {
                    glasspaneBar.getView().setVisibility(View.GONE);
                }

                // The supplementary test comes first, so a bar that lists the same group as
                // primary and as supplementary gets onChangeFeature(false). Primary-group bars are
                // told with true whatever their activation state.
                if ((glasspaneBar._groupCodesSup != null && glasspaneBar._groupCodesSup.contains(newGroupID)
                        && (activated = glasspaneBar._featureActivated) != null && activated)) {
                    glasspaneBar.onChangeFeature(false);
                }
                else if (glasspaneBar._groupCode == newGroupID) {
                    glasspaneBar.onChangeFeature(true);
                }
            }
        }
        // sinon on réaffiche simplement toutes les fonctionnalités actives
        else {
            // When the group is unchanged, only bars whose activation is set are re-synced, and no
            // onChangeFeature call is made.
            setVisibilityToActivatedFeatures();
        }
    }

    /**
     * Cette méthode rend visibles toutes les fenêtres actives et invisibles, et
     * rend invisibles toutes les fenêtres initialisées mais inactives.
     * Les fenêtres dont l'état n'a pas été initialisé sont laissées telles quelles.
     */
    private void setVisibilityToActivatedFeatures() {
        for (GlasspaneBar glasspaneBar : _currentBars) {
            // si elle a été initialisée
            Boolean activated = glasspaneBar._featureActivated;
            // Bars whose activation is unset keep their current visibility.
            if (activated != null) {
                // si elle a été activée et qu'elle est invisible
                if (activated && glasspaneBar.getView().getVisibility() != View.VISIBLE) {
                    // on la rend visible
                    glasspaneBar.getView().setVisibility(View.VISIBLE);
                }
                // sinon, si elle n'a pas l'état activé et qu'elle est visible
                else if (!glasspaneBar._featureActivated && glasspaneBar.getView().getVisibility() != View.GONE) {
                    // on la rend invisible
                    glasspaneBar.getView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Cette méthode va changer le groupe courant, mais avec l'animation de décroissement du Glasspane au préalable.
     * L'effet une fois cette méthode appelée n'est pas forcément immédiat : on attend la fin de l'animation, s'il y a lieu.
     * @param newGroupID le groupe à afficher
     */
    private void startGroupAnimation(int newGroupID) {
        // si le groupe courant et visible
        if (getVisibility() == VISIBLE)
        {
            // on mémorise le groupe vers où on veut aller
            _tempGroupID = newGroupID;
            // puis on lance l'animation de disparition
            setVisibilityWithAnimation(false);
        }
        // sinon si le groupe courant est invisible
        else
        {
            // on change directement le groupe
            setCurrentGroup(newGroupID);
            // et on lance l'animation d'apparition
            setVisibilityWithAnimation(true);
            // A hidden glasspane switches group at once and fades in. Padding depends on
            // _currentGroupID, so the insets are reapplied for the new group. A visible glasspane
            // waits for the fade-out to end, and onAnimationEnd then calls restoreTempGroup, which
            // fades back in.
            refitWindows();
        }
    }


//---------------------------------------------------------------------------------------------
// Méthodes publiques intéressantes
//---------------------------------------------------------------------------------------------
    /**
     * Cette méthode désactive toutes les fonctionnalités du glasspane qui sont actives.
     */
    public void disableAllFeatures() {
        Boolean activated;
        for (GlasspaneBar glasspaneBar : _currentBars) {
            // Only explicitly activated bars are disabled. Unset ones are skipped.
            if ((activated = glasspaneBar._featureActivated) != null && activated) {
                glasspaneBar.disableFeature();
            }
        }
    }

    /**
     * Cette méthode permet de désactiver plusieurs fonctionnalités du Glasspane, passées dans la liste
     * @param featureIDs la liste des identifiants des fonctionnalités à désactiver
     */
    public void disableFeatures(List<Integer> featureIDs) {
        for (GlasspaneBar glasspaneBar : _currentBars) {
            // Every bar whose _featureCode is listed is disabled, whatever its current activation.
            if(featureIDs.contains(glasspaneBar._featureCode)) {
                glasspaneBar.disableFeature();
            }
        }
    }

    /**
     * Cette méthode applique le theme aux fenêtres.
     * @param theme le theme à appliquer
     * @param featureID L'id de la feature à laquelle appliquer le nouveau theme.
     *                  -1 veut dire qu'il faut l'appliquer à toutes les features
     */
    public void dispatchApplyTheme(UserInterfaceService.Theme theme, int featureID) {
        for (GlasspaneBar glasspaneBar : _currentBars) {
            // -1 applies the theme to every bar. Otherwise only bars whose getFeatureCode()
            // matches get it.
            if (featureID != -1 && featureID != glasspaneBar.getFeatureCode())
                continue;

            glasspaneBar.onApplyTheme(theme);
        }
    }

    /**
     * Cette méthode notifie toutes les barres de leur nettoyage.
     */
    public void dispatchCleanUp() {
        for (GlasspaneBar glasspaneBar : _currentBars) {
            // dispatch du nettoyage
            glasspaneBar.cleanUp();
        }
    }

    /**
     * Cette méthode permet d'indiquer aux fenêtres présentes dans le Glasspane s'il faut de la place autour d'elles pour pouvoir afficher
     * par exemple un clavier.
     * @param extraSpace true s'il y a besoin de place superflue, false sinon
     */
    public void dispatchExtraSpaceRequest(boolean extraSpace) {
        for (GlasspaneBar glasspaneBar : _currentBars) {
            glasspaneBar.onExtraSpaceRequest(extraSpace);
        }
    }

    /**
     * Cette méthode notifie toutes les barres du début ou de la fin de l'animation d'apparition.
     * @param started true au début de l'animation, false à la fin
     */
    @Override
    public void dispatchFadeIn(boolean started) {
        super.dispatchFadeIn(started);

        for (GlasspaneBar glasspaneBar : _currentBars) {
            glasspaneBar.onFadeIn(started);
        }

        // The system bars are shown only while group 0 is current, at both the start and the end
        // of the fade-in. Other groups keep the mode already set.
        if (_currentGroupID == 0) {
            requestSystemUIVisibility(true);
        }
    }

    /**
     * Cette méthode notifie toutes les barres du début ou de la fin de l'animation de disparition.
     * @param started true au début de l'animation, false à la fin
     */
    @Override
    public void dispatchFadeOut(boolean started) {
        // The parent passes zero reader insets at the end of the fade-out, before the bars are
        // told.
        super.dispatchFadeOut(started);

        for (GlasspaneBar glasspaneBar : _currentBars) {
            glasspaneBar.onFadeOut(started);
        }

        // Immersive mode is requested at both the start and the end of the fade-out.
        requestSystemUIVisibility(false);
    }

    /**
     * Cette méthode va avertir de la réquête d'un featureID distribué à toutes ses fenêtres associées.
     * @param featureID l'identifiant de fenêtre appelée
     * @param isFocused si la fonctionnalité appelée est active
     * @param giveFocus si la fonctionnalité sera active à la fin de la requête
     * @param animate si l'état de la fonctionnalité doit évoluer avec une animation
     * @param extraParams les paramètres relatifs à la fonctionnalité à afficher
     * <code>
     *     if (featureID == -1), on notifie toutes les vues.
     * </code>
     */
    public void dispatchFeatureRequest(int featureID, boolean isFocused, boolean giveFocus, boolean animate, @Nullable Object extraParams) {
        // The public service and the bus are told only when the state really changes. Broadcasts
        // such as hideAllFeatures pass equal values and stay silent.
        if (isFocused != giveFocus) {
            // The context must be an AVEReaderContext, or this cast throws.
            UserInterfaceService uiService = (UserInterfaceService) ((AVEReaderContext)getContext()).getReaderService(9);
            if (uiService != null) {
                // Ajout du support de l'interface publique en informant les listeners
                uiService.dispatchFeatureStateChanged(UserInterfaceUtils.mapFeatureCodeFromInternalToSDK(featureID), giveFocus);
            }

            // Only positive feature codes are posted on the bus, so neither the -1 broadcast nor
            // feature 0 ever is. The event carries null when no bar hosts the feature.
            if (featureID > 0){
                // Dispatch de l'evenement sur le bus.
                BusProvider.getInstance().post(new ShowHideGlasspanebarEvent(getBarByFeatureID(featureID), giveFocus));
            }
        }

        // Every bar receives the request and filters it by its own feature code in
        // onFeatureRequest. The bars get giveFocus as their new state.
        for (GlasspaneBar glasspaneBar : _currentBars) {
            glasspaneBar.onFeatureRequest(featureID, giveFocus, animate, extraParams);
        }
    }

    /**
     * Cette méthode notifie toutes les vues qu'un changement de position vient de se passer (et donne ses informations).
     * @param location la position courante dans l'item
     * @param itemCount le nombre d'items dans le document
     * @param currentItemIndex l'index de l'item courant
     */
    public void dispatchNewDocumentPosition(int location, int itemCount, int currentItemIndex) {
        for (GlasspaneBar glasspaneBar : _currentBars) {
            glasspaneBar.onNewDocumentPosition(location, itemCount, currentItemIndex);
        }
    }


    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Returning true consumes the insets, so they are not passed on to child views.
        super.fitSystemWindows(insets);
        // les insets sont consommés ici et ne sont pas transmis plus loin.
        return true;
    }

    /**
     * Cette méthode permet de récupérer la vue de la classe "GlasspaneBar" associée à une fonctionnalité donnée.
     * /!\ ATTENTION : si _currentBars change, il doit y avoir un mécanisme supprimant l'index associé avec la
     * vue sous peine d'avoir des résultats non cohérents,
     * @param featureID l'identifiant de fenêtre
     * @return la barre associée, si elle existe. Sinon "NULL"
     */
    @Nullable
    public GlasspaneBar getBarByFeatureID(int featureID)
    {
        // teste si le résultat existe dans le cache
        int i = getBarByFeatureID_cache.indexOfKey(featureID);
        if (i > 0){
            // le résultat existe : on le retourne
            return getBarByFeatureID_cache.valueAt(i);
        }

        // sinon, on le regarde dans la liste des vues créées
        for(GlasspaneBar bar : _currentBars){
            // The first match in list order is cached and returned. A missing feature is not
            // cached, so every lookup for it scans the whole list.
            if(bar._featureCode == featureID){
                // le résultat existe : on garde le résultat dans une table d'association, puis on le retourne
                getBarByFeatureID_cache.append(featureID, bar);
                return bar;
            }
        }

        // aucun résultat n'a été trouvé pour la requête featureID
        return null;
    }

    @Nullable
    public BrowseBarDescription getBrowseBarDescription() {
        return this._browseBarDescription;
    }

    /**
     * Cette méthode permet de récupérer le groupe de fonctionnalité actuel
     * @return le groupe courant
     */
    public int getCurrentGroup(){
        return _currentGroupID;
    }

    /**
     * Retourne le groupe de glasspane vers lequel on va vers amené à retourner suite à un click sur le bouton correspondant.
     */
    public int getDesiredGroupID() {
        return _desiredGroupID;
    }

    public MenuBarDescription getMenuBarDescription() {
        return _menuBarDescription;
    }

    @Override
    public int getMenuBarHeight() {
        return getBarByFeatureID(1).getView().getHeight();
    }

    /**
     * Donne le minimum de place à laisser à l'utilisateur dans le sliding panel pour lui permettre
     * de récupérer la vue en fond
     * @return la taille minimale en pixels
     */
    public int getMinSlidingPanelSize() {
        return _minSlidingPanelSizePx;
    }

    /**
     * @return Le theme utilisé actuellement dans le document
     */
    @NonNull
    public UserInterfaceService.Theme getReaderTheme() {
        return _currentTheme;
    }

    /**
     * Cette méthode permet de récupérer la supportToolbar associée à la Toolbar du Reader.
     * Si la Toolbar n'est pas accessible, ou si la Toolbar n'existe pas, cette méthode
     * retournera "NULL".
     * @return la supportToolbar si elle existe, "NULL" sinon
     */
    @Nullable
    public Toolbar getSupportToolbar() {
        ToolbarController toolbarController = getToolbarController();
        return (toolbarController == null) ? null : toolbarController.getToolbar();
    }

    /**
     * Cette méthode cherche à récupérer le ToolbarController associée à la fenêtre courante.
     * @return le ToolbarController associé, s'il existe. Sinon "NULL".
     */
    @Nullable
    public ToolbarController getToolbarController() {
        // ToolbarController registers under feature code 1 in its constructor. This lookup returns
        // a controller only if the bar holding code 1 is of that type.
        GlasspaneBar bar = getBarByFeatureID(1);
        return (bar instanceof ToolbarController) ? (ToolbarController)bar : null;
    }

    /**
     * Retourne true si une barre du glasspane héberge la fonctionnalité passée
     * @param featureID l'identifiant de fonctionnalité
     * @return true si la fonctionnalité est présente
     */
    public boolean hasFeature(int featureID){
        return getBarByFeatureID(featureID) != null;
    }

    /**
     * Cette méthode demande à toutes les barres de désactiver leur fonctionnalité.
     */
    public void hideAllFeatures() {
        // on lance la requête suivante au Glasspane pour toutes les fonctionnalités
        dispatchFeatureRequest(-1, false, false, true, null);
    }

    /**
     * Cette méthode est appelée lorsque l'une ou l'autre des animations est terminée.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // The parent runs first. On a fade-out it hides the view, disables it and sends the
        // fade-out end before the group is restored.
        super.onAnimationEnd(animation);

        if(animation == _fadeOut) {
            // The parent handler has already run by now: the view is GONE and disabled. A recorded
            // target group, or a fade-out from group 0, goes through restoreTempGroup, which fades
            // back in only when a target was recorded. Otherwise the glasspane ends hidden at
            // group 0.
            if (_tempGroupID != -1 || _currentGroupID == 0) {
                restoreTempGroup();
            } else {
                setCurrentGroup(0);
            }
        }

        // The insets are reapplied after either fade, since the group may have changed.
        refitWindows();
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
        // The theme is stored before the dispatch, so bars that call getReaderTheme() inside
        // onApplyTheme see the new theme.
        _currentTheme = theme;
        dispatchApplyTheme(theme, -1);
    }

    /**
     * Cette méthode applique les insets du système en padding lorsque le groupe 0 est affiché, et les consomme.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Only group 0 takes the system insets as padding. Every other group gets no padding and
        // draws under the system bars.
        if (_currentGroupID == 0) {
            setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        } else {
            setPadding(0, 0, 0, 0);
        }
        return insets.consumeSystemWindowInsets();
    }

    /**
     * Appelée lorsque la configuration du Reader change. C'est le cas lors d'une rotation d'écran
     * par exemple.
     * @param newConfig la nouvelle configuration
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        for (GlasspaneBar glasspaneBar : _currentBars) {
            // dispatch du changement de configuration
            glasspaneBar.configurationChanged(newConfig);
        }
    }

    @Override
    public void requestDesiredGroup(int groupID) {
        setDesiredGroup(groupID);
    }

    @Override
    public void requestFeatureVisibility(int featureID, boolean visible, boolean animate, @Nullable Object extraParams) {
        // This is read before anything changes and passed on as the previous state, so
        // notifications fire only on a real change.
        boolean featureBarCurrentVisibility = getFeatureBarState(featureID);

        // on demande d'afficher la barre :
        if (visible && getVisibility() != View.VISIBLE) {
            // Without animation no fade callback runs, so the system bars are set directly on this
            // path.
            if (!animate) {
                setVisibility(View.VISIBLE);
                requestSystemUIVisibility(true);
            }
            else {
                toggleVisibilityWithAnimation();
            }
        }
        // et on demande de faire disparaître la barre :
        else if (featureID == 0 && getVisibility() == View.VISIBLE && _currentGroupID != 10
                && _currentGroupID != 11) {
            // Any feature may open the glasspane above, but closing needs feature 0, a visible
            // glasspane and a current group other than 10 or 11.
            if (!animate) {
                setVisibility(View.GONE);
                requestSystemUIVisibility(false);
            }
            else {
                toggleVisibilityWithAnimation();
            }
        }

        // The feature request is dispatched in every case, even when the glasspane visibility did
        // not change.
        dispatchFeatureRequest(featureID, featureBarCurrentVisibility, visible, animate, extraParams);
    }

    /**
     * The context must be an Activity. Both states keep LAYOUT_STABLE, LAYOUT_HIDE_NAVIGATION and
     * LAYOUT_FULLSCREEN, so the content stays laid out behind the system bars and does not move
     * when they appear or disappear. Hiding adds HIDE_NAVIGATION, FULLSCREEN and IMMERSIVE.
     */
    public void requestSystemUIVisibility(boolean visible){
        ((Activity)getContext()).getWindow().getDecorView().setSystemUiVisibility(
                visible ?
                        // si la barre apparait, afficher les barres système par-dessus le contenu
                        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) :
                        // si la barre disparaît, masquer les barres système (mode immersif)
                        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE));
    }

    /**
     * Cette méthode permet de basculer la visibilité d'une fonctionnalité dans le glasspane courant.
     * @param featureID le code de fonctionnalité à basculer
     * @param extraParams les paramètres relatifs à la fonctionnalité à afficher
     */
    @Override
    public void requestToggleFeatureWithAnimation(int featureID, @Nullable Object extraParams) {
        // The state is read before hideAllFeatures changes the bars, so the toggle is based on the
        // state before this call. A feature that no bar hosts counts as visible, so toggling it
        // always asks to turn it off.
        boolean featureBarCurrentVisibility = getFeatureBarState(featureID);

        // Every feature is switched off first, so the requested feature is the only one this call
        // turns on.
        hideAllFeatures();
        // This path only ever opens the glasspane. Turning a feature off here leaves the glasspane
        // visibility as it is.
        if (!featureBarCurrentVisibility) {
            if (getVisibility() != View.VISIBLE) {
                toggleVisibilityWithAnimation();
            }
        }

        // Passing the old state and its inverse makes isFocused differ from giveFocus, so the
        // service and bus notifications always fire.
        dispatchFeatureRequest(featureID, featureBarCurrentVisibility, !featureBarCurrentVisibility, true, extraParams);
    }

    public void setDesiredGroup(int newGroupID) {
        // A request equal to the stored target only re-shows activated bars. Group 0 is stored as
        // -1, meaning no desired group.
        if (_desiredGroupID != newGroupID){
            // le groupe désiré est mémorisé comme groupe désiré
            if (newGroupID == 0)
                _desiredGroupID = -1;
            else
                _desiredGroupID = newGroupID;

            // With -1, a visible glasspane fades out and stays hidden at group 0, and a hidden one
            // switches to group 0 and fades in.
            startGroupAnimation(_desiredGroupID);

            // Any group other than 0 switches to immersive mode at once. Group 0 leaves the system
            // bars to the fade callbacks.
            if (newGroupID != 0)
                requestSystemUIVisibility(false);
        }
        else {
            // toutes les fonctionnalités actives dans la mémoire interne doivent
            // réapparaître de nouveau.
            setVisibilityToActivatedFeatures();
        }
    }

    /**
     * Si aucun groupe n'est désiré, sélectionne le groupe de la première fonctionnalité activée.
     */
    public void setDesiredGroupActivatedInsteadOfNoneGroup() {
        // This acts only when no group is desired. The first activated bar in list order supplies
        // the group.
        if (_desiredGroupID == -1)
        {
            int activatedGroup = -1;
            for (GlasspaneBar bar : _currentBars) {
                Boolean activated = bar._featureActivated;
                if (activated != null && activated)
                {
                    activatedGroup = bar._groupCode;
                    break;
                }
            }

            // When no bar is activated, nothing changes.
            if (activatedGroup != -1)
                setDesiredGroup(activatedGroup);
        }
    }

    /**
     * Sélectionne le groupe de la première fonctionnalité activée, ou aucun groupe sinon
     */
    public void setDesiredGroupActivatedOrNoneGroup() {
        int activatedGroup = -1;

        for (GlasspaneBar bar : _currentBars) {
            Boolean activated = bar._featureActivated;
            if (activated != null && activated)
            {
                // réactivation de l'ancien group actif
                activatedGroup = bar._groupCode;
                break;
            }
        }

        // When no bar is activated, -1 is passed and stored as is, which means no desired group.
        setDesiredGroup(activatedGroup);
    }

    @Override
    public void setReaderUIVisibility(boolean visible) {
        // With a desired group the argument is ignored, and the glasspane flips between that group
        // and group 0.
        if(_desiredGroupID != -1) {
            startGroupAnimation((_currentGroupID == _desiredGroupID) ? 0 : _desiredGroupID);
        } else {
            // Without a desired group, it animates only when the requested state differs from the
            // current one.
            if(visible != (getVisibility() == VISIBLE)){
                setVisibilityWithAnimation(visible);
            }
        }
    }

    /**
     * Cette méthode permet de cacher ou d'afficher des fonctionnalités en fonction de leur code et d'un état.
     * @param featureIDs les fonctionnalités concernées
     * @param visible la nouvelle visibilité des fonctionnalités
     */
    public void setVisibilityOfFeatures(List<Integer> featureIDs, boolean visible) {
        for (GlasspaneBar glasspaneBar : _currentBars) {
            if(featureIDs.contains(glasspaneBar._featureCode)) {
                glasspaneBar.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Cette méthode va rendre VISIBLE le groupe de la première fonctionnalité activée, s'il n'est pas déjà le groupe courant.
     */
    public void toggleActivatedFeaturesVisibility() {
        int activatedGroup = 0;

        for (GlasspaneBar bar : _currentBars) {
            Boolean activated = bar._featureActivated;
            if (activated != null && activated)
            {
                // réactivation de l'ancien group actif
                activatedGroup = bar._groupCode;
                break;
            }
        }

        // 0 means no activated bar was found. A group of -1, or the group already shown, triggers
        // no change.
        if (activatedGroup != 0 && activatedGroup != -1 && activatedGroup != _currentGroupID)
        {
            setDesiredGroup(activatedGroup);
        }
    }

    /**
     * Cette méthode permet d'afficher ou de masquer le Glasspane si aucun groupe n'est désiré,
     * sinon de basculer vers le groupe désiré.
     */
    @Override
    public void toggleVisibilityWithAnimation() {
        // When the menu bar is always visible, toggling does nothing.
        if(getMenuBarDescription().isAlwaysVisible()) {
            // la barre de menu reste toujours visible : rien à faire
            return;
        }

        // si la valeur n'a jamais été modifiée ou remise à la valeur par défaut
        if (_desiredGroupID == -1)
        {
            // toutes les fonctionnalités actives dans la mémoire interne doivent
            // réapparaître de nouveau.
            for (GlasspaneBar glasspaneBar : _currentBars) {
                // fonctionnalités dont la fonctionnalité est accessible depuis le menu
                if (((glasspaneBar._groupCode == 0) || (( glasspaneBar._groupCodesSup != null &&
                        glasspaneBar._groupCodesSup.contains(0)) &&
                        glasspaneBar._featureActivated != null &&
                        glasspaneBar._featureActivated))) {
                    // si la fonctionnalité est invisible
                    if (glasspaneBar.getView().getVisibility() != View.VISIBLE) {
                        // on l'affiche
                        glasspaneBar.getView().setVisibility(View.VISIBLE);
                        // A bar just made visible skips the hide check below. Group 0 bars are
                        // shown whatever their activation. Bars that reach group 0 only through a
                        // supplementary group are shown only when activated.
                        continue;
                    }
                }
                // fonctionnalités qui ont été mémorisées désactivées
                if (glasspaneBar._featureActivated != null && !glasspaneBar._featureActivated) {
                    // si la fonctionnalité n'est pas déjà masquée
                    if (glasspaneBar.getView().getVisibility() != View.GONE) {
                        // on cache de nouveau les fonctionnalités concernées
                        glasspaneBar.getView().setVisibility(View.GONE);
                    }
                }
            }

            // puis on lance l'animation
            super.toggleVisibilityWithAnimation();
        }
        else
        {
            // This flips between the desired group and group 0.
            startGroupAnimation((_currentGroupID == _desiredGroupID) ? 0 : _desiredGroupID);
        }
    }


//---------------------------------------------------------------------------------------------
// Classes internes
//---------------------------------------------------------------------------------------------
    /**
     * Cette classe correspond à une partie de l'interface visuelle du Glasspane. C'est-à-dire
     * n'importe quel bouton, "seekBar", un bandeau de navigation, une liste,
     * ou même une barre ou vue typique.
     */
    public abstract static class GlasspaneBar implements UserInterfaceService.Themeable
    {
        //----------------------------
        // Propriétés intéressantes
        //----------------------------
        /**
         * Le Glasspane associé à cette fenêtre
         */
        protected Glasspane _associatedGlasspane;
        /**
         * Le code de fonctionnalité associé à cette barre
         */
        protected int _featureCode;
        /**
         * Le groupe de fonctionnalités associé à la fenetre courante
         */
        protected int _groupCode;
        /**
         * Les groupes supplémentaires où la barre apparaît aussi lorsque sa fonctionnalité est activée,
         * ou <code>null</code>
         */
        protected List<Integer> _groupCodesSup = null;
        /**
         * Si la valeur est à <code>null</code>, alors l'état de la fonctionnalité <em>n'a pas été initialisé</em>.
         * Sinon, indique si la fonctionnalité est activée.
         */
        protected Boolean _featureActivated = null;

        //----------------------------
        // Constructeur
        //----------------------------
        /**
         * Ce constructeur initialise simplement le Glasspane associé à la nouvelle fenêtre.
         * @param glasspane le Glasspane associé à cette fenêtre
         */
        public GlasspaneBar(@NonNull Glasspane glasspane) {
            // Feature code 0 and group 0. Bars with code 0 never get setFeatureState from
            // onFeatureRequest, and only the first of them survives the Glasspane constructor.
            this(glasspane, 0, 0);
        }

        /**
         * Ce constructeur initialise le Glasspane, le code de fonctionnalité et le groupe de la fenêtre courante.
         * Ce constructeur doit être utilisé si l'on ne veut avoir qu'un seul groupe, et/ou qu'une seule fonctionnalité par barre.
         * @param glasspane le Glasspane associé à cette fenêtre
         * @param featureCode le code de fonctionnalité associé à la barre.
         * @param groupCode le groupe pour le Glasspane où la barre apparaîtra, si elle apparaît.
         */
        public GlasspaneBar(@NonNull Glasspane glasspane, int featureCode, int groupCode) {
            _associatedGlasspane = glasspane;
            _featureCode = featureCode;
            _groupCode = groupCode;
            // null means the bar has no supplementary groups.
            _groupCodesSup = null;
        }

        /**
         * Ce constructeur initialise simplement le Glasspane associé à la fenêtre.
         * Ici, en plus de choisir le groupe auquel l'on souhaite apposer la fonctionnalité,
         * on peut choisir un autre groupe où la fonctionnalité apparaîtra aussi.
         * @param glasspane le Glasspane associé à cette fenêtre
         * @param featureCode le code de fonctionnalité associé à la barre.
         * @param groupCode le groupe pour le Glasspane où la barre apparaîtra, si elle apparaît.
         * @param groupCodeSup un groupe supplémentaire, où apparaîtra également la fonctionnalité activée.
         */
        public GlasspaneBar(@NonNull Glasspane glasspane, int featureCode, int groupCode, int groupCodeSup) {
            _associatedGlasspane = glasspane;
            _featureCode = featureCode;
            _groupCode = groupCode;
            _groupCodesSup = new ArrayList<>();
            _groupCodesSup.add(groupCodeSup);
        }

        /**
         * Ce constructeur initialise simplement le Glasspane associée à la fenêtre courante.
         * Ici, en plus d'un groupe primaire, la barre apparaîtra aussi dans les groupes
         * secondaires lorsque sa fonctionnalité est activée.
         * @param glasspane le Glasspane associé à cette fenêtre
         * @param featureCode le code de fonctionnalité associé à cette fenêtre.
         * @param groupCode le groupe primaire où la barre apparaîtra.
         * @param groupCodesSup les groupes secondaires où cette même barre apparaîtra également.
         */
        public GlasspaneBar(@NonNull Glasspane glasspane, int featureCode, int groupCode, List<Integer> groupCodesSup) {
            _associatedGlasspane = glasspane;
            _featureCode = featureCode;
            _groupCode = groupCode;
            // The list is kept as passed, not copied, so later changes to it change where the bar
            // appears. null means none.
            _groupCodesSup = groupCodesSup;
        }

        //----------------------------
        // Callback "LifeCycle"
        //----------------------------
        /**
         * Cette méthode est appelée lorsque la barre doit libérer ses ressources.
         */
        public void cleanUp() {
            // implémentation par défaut : aucune
        }

        /**
         * Cette méthode est appelée lorsque la configuration change, par exemple lors d'un changement d'orientation.
         * @param newConfig la nouvelle configuration
         */
        public void configurationChanged(Configuration newConfig) {
            // implémentation par défaut : aucune
        }

        //----------------------------
        // Méthodes utilitaires
        //----------------------------
        /**
         * Renvoie <code>true</code> si la barre est visible, <code>false</code> sinon.
         * @return l'état de la barre
         */
        public boolean getBarState() {
            // The default is true, so a toggle on a bar that does not override this always asks to
            // switch it off.
            return true;
        }

        /**
         * Ce fonction getter renvoie le code de fonctionnalité associé à cette barre.
         * @return le code de fonctionnalité associé à cette barre
         */
        public int getFeatureCode() {
            return _featureCode;
        }

        /**
         * Renvoie le Glasspane associé à cette fenêtre.
         */
        @NonNull
        public Glasspane getGlasspane() {
            return _associatedGlasspane;
        }

        /**
         * Ce fonction getter renvoie la vue associée à cette barre.
         * @return la vue associée à cette barre
         */
        @NonNull
        public abstract View getView();



        //----------------------------
        // Callback "Listener"
        //----------------------------
        /**
         * Cette méthode crée la vue associée à cette barre, avec les paramètres passés en entrée de l'appel.
         * @param ctx le contexte courant
         * @param uuid l'identifiant du document
         * @param document le document ouvert
         * @param readers les readers utilisés
         * @param readerView le view du Reader
         * @return la vue à ajouter au Glasspane
         */
        @NonNull
        public abstract View initView(@NonNull Context ctx, @Nullable String uuid, @NonNull AVEDocument document,
                                         @Nullable List<Reader> readers, @NonNull ReaderView readerView);

        /**
         * Cette méthode prévient la barre lorsque le groupe courant change vers un groupe où elle apparaît.
         * @param isFocused <code>true</code> si la barre appartient au groupe principal affiché,
         *                  <code>false</code> si elle apparaît via un groupe supplémentaire
         */
        public void onChangeFeature(boolean isFocused) {
            // implémentation par défaut : aucune
        }

        /**
         * Cette méthode indique aux composants enfants s'il faut prendre de la place pour certains composants UI extérieurs au Reader (tels que la clavier en est un).
         * @param giveFocus <code>true</code> s'il faut de la place supplémentaire
         */
        public void onExtraSpaceRequest(boolean giveFocus) {
            // implémentation par défaut : aucune
        }

        /**
         * Cette méthode avertit la barre du début ou de la fin de l'animation entrante.
         * @param started l'animation entrante a démarré si la valeur est à  <code>true</code> ; sinon, cela veut dire que l'animation est terminée.
         */
        public void onFadeIn(boolean started) {
            // implémentation par défaut : aucune
        }

        /**
         * Cette méthode avertit la barre du début ou de la fin de l'animation sortante.
         * @param started l'animation sortante a démarré si la valeur est à  <code>true</code> ; sinon, cela veut dire que l'animation est terminée.
         */
        public void onFadeOut(boolean started) {
            // implémentation par défaut : aucune
        }

        /**
         * Cette méthode informe la barre d'une requête de fonctionnalité. Si la requête la concerne
         * (même code de fonctionnalité, ou -1 pour toutes), {@link #setFeatureState} est appelée.
         * @param featureCode le code de fonctionnalité demandé
         * @param isFocused si la fonctionnalité doit être active
         * @param animate si l'action doit se faire en mode animé ou instantané
         * @param extraParams les paramètres relatifs à la fonctionnalité à afficher.
         */
        public void onFeatureRequest(int featureCode, boolean isFocused, boolean animate, @Nullable Object extraParams) {
            // si le code de fonctionnalité dispatché fait partie de la gestion de la classe
            if (_featureCode != 0 && (_featureCode == featureCode || featureCode == -1)) {
                // Feature code 0 is never targeted. A -1 request reaches every bar with a nonzero
                // code.
                setFeatureState(isFocused, animate, extraParams);
            }
        }

        /**
         * Cette méthode permet de modifier le nombre de page total et la position actuelle dans le document
         * @param location la position courante dans l'item
         * @param numberOfItems le nombre d'items dans le document
         * @param currentItemIndex l'index de l'item courant
         */
        public void onNewDocumentPosition(int location, int numberOfItems, int currentItemIndex) {
            // implémentation par défaut : aucune
        }



        //----------------------------
        // Callback "Internal Listeners"
        //----------------------------
        /**
         * Désactive la fonctionnalité de la barre.
         */
        public void disableFeature() {
            // implémentation par défaut : aucune
        }

        /**
         * Cette méthode informe la vue que sa fonctionnalité a été appelée (ou arrêtée).
         * @param isFocused si la fonctionnalité doit être active
         * @param animate si l'action doit se faire en mode animé ou instantané
         * @param extraParams les paramètres relatifs à la fonctionnalité
         */
        public void setFeatureState(boolean isFocused, boolean animate, @Nullable Object extraParams) {
            // implémentation par défaut : aucune
        }
    }

    /**
     * Cette classe contrôle la {@link Toolbar} du Reader.
     */
    public static abstract class ToolbarController extends GlasspaneBar {
        /**
         * Initialise la toolbar dans un contexte donné.
         * @param glasspane le Glasspane associée
         */
        public ToolbarController(@NonNull Glasspane glasspane) {
            // Feature 1, group 0. getToolbarController and getMenuBarHeight find the toolbar by
            // this code.
            super(glasspane, 1, 0);
        }

        /**
         * Cette méthode permet de donner la toolbar associée à un reader.
         * @return la Toolbar gérée par cette Glasspane
         */
        public Toolbar getToolbar(){
            // Returning null makes getSupportToolbar return null.
            return null;
        }

        /**
         * Cette méthode est directement appelée par l'activité de réference.
         * Elle se charge de dispatché la méthode <code>onOptionsItemSelected(MenuItem item)</code>
         * @param item le menu sélectioné
         * @return <code>true</code> si la méthode <code>onOptionsItemSelected(MenuItem item)</code> du référent c'est bien éxécuté
         */
        public boolean onActivityOptionsItemSelected(@NonNull MenuItem item) {
            // false means the item was not handled here.
            return false;
        }

        /**
         * Cette méthode est directement appelée par l'activité de réference.
         * Elle se charge de dispatché la méthode <code>onPrepareOptionsMenu(Menu menu)</code>
         * @param menu le menu à préparer
         * @return <code>true</code> si la méthode <code>onPrepareOptionsMenu(Menu menu) du référent c'est bien éxécuté</code>
         */
        public boolean onActivityPrepareOptionsMenu(@NonNull Menu menu) {
            // false means the menu was not prepared here.
            return false;
        }
    }
}
