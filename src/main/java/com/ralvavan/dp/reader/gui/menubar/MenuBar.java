/*
 * Builds a horizontal menu bar view from a MenuBarDescription. Each item type becomes one of
 * these: an image button, a text button, a text label, a stretching spacer, or a view supplied by
 * the CreateMenuItemListener. Clicks from the buttons and the popup menu go through
 * performOnAction to the MenuBarListener, which receives the item type and its actions. In
 * PHONE_DROPDOWN only types 0, 1, 8 and 9 stay in the row, and the other types become entries of a
 * PopupMenu opened from an anchor image. Type 9 labels are kept in a list so that isAtArticle can
 * rewrite their text from the listener. The constructor stores every field before calling buildUI,
 * because buildUI reads all of them.
 */
package com.ralvavan.dp.reader.gui.menubar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderConstants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.widgets.RemoveableFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

/**
 * Construit le menu suivant une structure
 * composee d'une liste de MenuBarItem, d'une position et d'une taille
 *
 */
@SuppressLint("ViewConstructor")
public class MenuBar extends RemoveableFrameLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Listener pour la barre de menu
     */
    public interface MenuBarListener extends EventListener {
        /**
         * Méthode déclenchée lorsqu'on intéragit avec un bouton
         *
         * @param view : la vue ayant déclenché l'action
         * @param buttonId
         * @param mediasToPlay
         */
        void onMenuAction(View view, int buttonId, Collection<AveActionDescription> mediasToPlay);

        /**
         * Méthode fournissant le label à afficher dans le menu.
         * Si null, le label n'est pas modifié.
         *
         * @return le label à afficher
         */
        String getPageLabelDisplay();
    }

    /**
     * Listener pour la création de la vue à afficher comme bouton de menu
     */
    public interface CreateMenuItemListener extends EventListener {

        /**
         * Créée la vue pour le buttonId passé en paramètre.
         *
         * @param buttonId
         *
         * @return la View ou null pour ne pas ajouter cette vue à la barre de menu
         */
        View createView(int buttonId);
    }

    /**
     * Type de layout du menu
     * default: layout normal du menu
     * phone layout: layout pour téléphone
     * phone dropdown layout: layout pour téléphone + dropdown menu
     */
    public enum LayoutType {
        /**
         * Only two checks use this value: whether it is DEFAULT_LAYOUT (image lookup in
         * createButtonForItem) and whether it is PHONE_DROPDOWN (row filtering and popup in
         * buildUI). PHONE_LAYOUT therefore follows the non-default image rule but shows every item
         * in the row.
         */
        DEFAULT_LAYOUT,
        PHONE_LAYOUT,
        PHONE_DROPDOWN,
    }

    /**
     * Read by buildUI, buildDropDownList, createLayoutParams, getMenuBarHeight,
     * setBackgroundMenuColor and onMenuItemClick.
     */
    private MenuBarDescription _menuBarDescription;

    /**
     * Horizontal padding in pixels for buttons and the popup anchor, converted once from 8 dp.
     */
    private int _paddingItem;

    private MenuBarListener _menuBarListener;
    private CreateMenuItemListener _createMenuItemListener;
    /**
     * Holds the type 9 labels created by buildUI; refreshDisplayedPage rewrites each of them.
     */
    private ArrayList<TextView> _pagelabels;
    /**
     * Created only in PHONE_DROPDOWN by buildDropDownList; it stays null in the other layouts.
     */
    private PopupMenu _menu;
    /**
     * Anchor of the popup; popup entries report this view to performOnAction as the view that was
     * clicked.
     */
    private ImageView _anchorPopupMenu;
    /**
     * Last full ARGB colour applied by setBackgroundMenuColor, alpha included; it stays 0 while
     * that method has not run.
     */
    private int _bgColorTrans;

    /**
     * Receives every touch that reaches the transparent overlay built in buildUI.
     */
    private OnTouchListener _activityListener;

    private LayoutType _currentLayoutType = LayoutType.DEFAULT_LAYOUT;

    /**
     * Construit une barre de menu.
     *
     * @param context
     * @param layoutType
     * @param menuBarDescription
     * @param menuBarListener
     * @param createItemListener
     * @param reverseItemOrder
     */
    public MenuBar(Context context, LayoutType layoutType, MenuBarDescription menuBarDescription,
                   MenuBarListener menuBarListener, CreateMenuItemListener createItemListener, boolean reverseItemOrder) {
        super(context);
        _currentLayoutType = layoutType;
        _paddingItem = Pixels.convertDipsToPixels(8);

        _menuBarDescription = menuBarDescription;
        _menuBarListener = menuBarListener;
        _createMenuItemListener = createItemListener;
        _pagelabels = new ArrayList<TextView>();

        // Must come last, since buildUI reads the layout type, padding, description and listeners
        // stored above.
        buildUI(reverseItemOrder);
    }

    /**
     * Returns an ImageView when a bitmap can be obtained and a text Button otherwise, then adds
     * the click listener, layout params, padding, an optional background and the description as
     * tag.
     */
    private View createButtonForItem(MenuBarItemDescription menuBarItemDescription) {

        Bitmap bm = null;
        boolean useDefaultBackground = true;
        // Equivalent to: always try an image in DEFAULT_LAYOUT; in the other layouts try it only
        // when the item has a fallback resource id other than -1. For example, PHONE_LAYOUT with
        // id -1 leaves bm null and yields a text button.
        if ((menuBarItemDescription.getDefautImageResourceId() != -1 && _currentLayoutType != LayoutType.DEFAULT_LAYOUT)
                || (_currentLayoutType == LayoutType.DEFAULT_LAYOUT)) {
            // An empty image path skips both the file and the fallback resource. The fallback is
            // only decoded when a path is set but decoding it returned null.
            if (!TextUtils.isEmpty(menuBarItemDescription.getImageFilePath())) {
                bm = BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), menuBarItemDescription.getImageFilePath());

                if (bm == null && menuBarItemDescription.getDefautImageResourceId() != -1) {
                    bm = BitmapFactory.decodeResource(getContext().getResources(), menuBarItemDescription.getDefautImageResourceId());
                    // A view drawn from the fallback resource gets no background at all, neither a
                    // custom one nor the default one.
                    useDefaultBackground = false;
                }
            }
        }

        View view;
        if (bm != null) {
            final ImageView imageView = new ImageView(getContext());
            view = imageView;

            // Keeps narrow icons at least 50 dp wide so they remain easy to tap.
            imageView.setMinimumWidth(Pixels.convertDipsToPixels(50));
            imageView.setScaleType(ScaleType.CENTER_INSIDE);
            if (_menuBarListener != null) {
                imageView.setImageBitmap(bm);
            }
        } else {
            // Il n'y a pas d'image pour ce MenuBarItem donc on affiche un texte
            final Button button = new Button(getContext());
            view = button;

            // On parametre les marges du bouton
            button.setGravity(Gravity.CENTER);
            button.setSingleLine(true);
            button.setEllipsize(TruncateAt.END);

            button.setTextColor(menuBarItemDescription.getTextColor());

            // On definit le texte du bouton
            final String buttonLabel;
            // The item title wins when it is non-empty; otherwise the description supplies a
            // default title from the context.
            if (!TextUtils.isEmpty(menuBarItemDescription.getTitle())) {
                buttonLabel = menuBarItemDescription.getTitle();
            } else {
                buttonLabel = menuBarItemDescription.getDefaultTitle(getContext());
            }
            button.setText(buttonLabel);
        }
        // onClick reads the MenuBarItemDescription tag set just before returning, so the tag and
        // this listener work as a pair.
        view.setOnClickListener(this);
        view.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        setParamsForMenuBarItem(view);
        view.setPadding(_paddingItem, 0, _paddingItem, 0);

        // Skipped when the image came from the fallback resource.
        if (useDefaultBackground) {
            // On ajoute un fond au bouton
            if (menuBarItemDescription.getBackgroundFilePath() != null) {

                Bitmap bitmapBg = BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), menuBarItemDescription.getBackgroundFilePath());

                Drawable drawable = null;
                if (bitmapBg != null) {
                    // A path containing ".9." is tried as a nine-patch. If the decoded bitmap
                    // carries no valid chunk, a plain BitmapDrawable is used instead. If decoding
                    // fails, the view keeps no background, not even the default resource.
                    if (menuBarItemDescription.getBackgroundFilePath().contains(".9.")) {
                        final byte[] chunk = bitmapBg.getNinePatchChunk();
                        final boolean result = NinePatch.isNinePatchChunk(chunk);
                        if (result) {
                            drawable = new NinePatchDrawable(getResources(), bitmapBg, chunk, new Rect(), null);
                        } else {
                            drawable = new BitmapDrawable(getResources(), bitmapBg);
                        }
                    } else {
                        drawable = new BitmapDrawable(getResources(), bitmapBg);
                    }

                    AQViewUtils.setBackgroundDrawable(view, drawable);
                }
            } else {
                // With no background path, the stock menu bar button drawable is used.
                view.setBackgroundResource(R.drawable.afdpreader_menu_bar_button);
            }
        }

        // On associe la description au bouton
        view.setTag(menuBarItemDescription);
        return view;
    }

    /**
     * Builds a bold 16 sp single-line label with 3 dp margins and padding, whose text is the item
     * title. For type 9 this text is later replaced by refreshDisplayedPage.
     */
    private TextView createLabelForItem(MenuBarItemDescription menuBarItemDescription) {

        TextView label = new TextView(getContext());
        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        int margin = Pixels.convertDipsToPixels(3);
        layoutParams.leftMargin = layoutParams.rightMargin = layoutParams.topMargin = layoutParams.bottomMargin = margin;
        label.setLayoutParams(layoutParams);

        label.setGravity(Gravity.CENTER);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(menuBarItemDescription.getTextColor());
        label.setTextSize(16);
        label.setSingleLine(true);
        label.setEllipsize(TruncateAt.END);

        int padding = Pixels.convertDipsToPixels(3);
        label.setPadding(padding, 0, padding, 0);

        menuBarItemDescription.getType();
        label.setText(menuBarItemDescription.getTitle());

        return label;
    }

    /**
     * Rafraichit le label à montrer
     */
    private void refreshDisplayedPage() {

        // The listener is asked twice per label, once to test for null and once to set the text.
        // With no listener, or a null answer, the label keeps its current text.
        for (int i = 0; i < _pagelabels.size(); i++) {
            TextView label = _pagelabels.get(i);
            if (_menuBarListener != null && _menuBarListener.getPageLabelDisplay() != null) {
                label.setText(_menuBarListener.getPageLabelDisplay());
            }
        }
    }

    /**
     * Parametrage des parametres d'un bouton de la barre de menu
     *
     * @param value
     */
    private void setParamsForMenuBarItem(View value) {
        // Width wraps the content and height fills the bar, with vertical centering and 3 dp
        // margins on all sides. Used for buttons, the popup anchor and listener-supplied views.
        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        int margin = Pixels.convertDipsToPixels(3);
        layoutParams.leftMargin = layoutParams.rightMargin = layoutParams.topMargin = layoutParams.bottomMargin = margin;
        value.setLayoutParams(layoutParams);
    }

    /**
     * Construction de la dropdown liste
     */
    protected View buildDropDownList() {
        _anchorPopupMenu = new ImageView(getContext());

        LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        _anchorPopupMenu.setLayoutParams(frameLayoutParams);
        _anchorPopupMenu.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        _anchorPopupMenu.setImageResource(R.drawable.afdpreader_menubar_spinner_menu_v2);
        _anchorPopupMenu.setScaleType(ScaleType.FIT_CENTER);
        _anchorPopupMenu.setPadding(_paddingItem, 0, _paddingItem, 0);

        setParamsForMenuBarItem(_anchorPopupMenu);

        // Anchored to the image so the popup opens next to it.
        _menu = new PopupMenu(getContext(), _anchorPopupMenu);
        // Exactly the complement of the row filter in buildUI: types 0, 1, 8 and 9 are skipped
        // here and kept in the row, and every other type becomes a popup entry. Each item
        // therefore appears in exactly one place.
        for (MenuBarItemDescription menuBarItemDescription : _menuBarDescription.getItems()) {
            switch (menuBarItemDescription.getType()) {
                case 0:
                case 1:
                case 8:
                case 9:
                    break;
                default:
                    String buttonLabel;
                    if (!TextUtils.isEmpty(menuBarItemDescription.getTitle())) {
                        buttonLabel = menuBarItemDescription.getTitle();
                    } else {
                        buttonLabel = menuBarItemDescription.getDefaultTitle(getContext());
                    }

                    // An item whose title and default title are both empty gets no entry.
                    if (!TextUtils.isEmpty(buttonLabel)) {
                        // The item id is the item type, which lets onMenuItemClick find the
                        // description again. With order 0 everywhere, entries keep insertion
                        // order.
                        _menu.getMenu().add(0, menuBarItemDescription.getType(), 0, buttonLabel);
                    }
                    break;
            }
        }
        _menu.setOnMenuItemClickListener(this);

        // The anchor only opens the popup; the actions themselves run from onMenuItemClick.
        _anchorPopupMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                _menu.show();
            }
        });

        return _anchorPopupMenu;
    }

    protected void buildUI(boolean reverseItemOrder) {
        // Clears earlier children so a second build does not stack two bars.
        this.removeAllViews();

        // Bar type 2 builds no children and shows only a transparent background.
        // setBackgroundMenuColor is not called, so _bgColorTrans keeps its previous value.
        if (_menuBarDescription.getBarType() == 2) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            final LinearLayout linearInnerLayout;
            LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            FrameLayout transparentLayer = new FrameLayout(getContext());
            transparentLayer.setLayoutParams(frameParams);
            transparentLayer.setBackgroundColor(Color.TRANSPARENT);
            // Returning false consumes nothing, so after _activityListener sees the event, the
            // down event falls through to the buttons beneath the overlay.
            transparentLayer.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (_activityListener != null) {
                        _activityListener.onTouch(view, motionEvent);
                    }
                    return false;
                }
            });
            linearInnerLayout = new LinearLayout(getContext());
            // Shares the same MATCH_PARENT params object with the overlay.
            linearInnerLayout.setLayoutParams(frameParams);
            linearInnerLayout.setOrientation(LinearLayout.HORIZONTAL);

            File fileImageBackground = null;
            if (!TextUtils.isEmpty(_menuBarDescription.getBackgroundImageFilePath())) {
                fileImageBackground = new File(_menuBarDescription.getBackgroundImageFilePath());
            }

            // On ajoute le background
            if (fileImageBackground != null && fileImageBackground.exists() && _menuBarListener != null) {

                String backgroundImageFilePath = _menuBarDescription.getBackgroundImageFilePath();
                Drawable drawable = new BitmapDrawable(BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), backgroundImageFilePath));
                // Met l'image de fond cryptée
                linearInnerLayout.setBackgroundDrawable(drawable);
            } else if (_menuBarDescription.getBarType() != 0) {
                linearInnerLayout.setBackgroundResource(R.drawable.afdpreader_bg_menu_bar_v2);
            }

            List<MenuBarItemDescription> menuBarItems = _menuBarDescription.getItems();
            // Debug mode appends a type -1337 item, which the switch below builds as an ordinary
            // button.
            if (ReaderConstants.DEBUG_BAR) {
                MenuBarItemDescription menuBarItemDescription = new MenuBarItemDescription();
                menuBarItemDescription.setType(-1337);
                menuBarItems.add(menuBarItemDescription);
            }

            if (reverseItemOrder) {
                // Reverses the list in place before the loop, so both the row order and the spacer
                // position are mirrored.
                Collections.reverse(menuBarItems);
            }

            for (MenuBarItemDescription menuBarItemDescription : menuBarItems) {
                // In PHONE_DROPDOWN any type other than 0, 1, 8 or 9 skips the rest of the loop;
                // buildDropDownList shows those types instead.
                if (_currentLayoutType == LayoutType.PHONE_DROPDOWN) {
                    switch (menuBarItemDescription.getType()) {
                        case 0:
                        case 1:
                        case 8:
                        case 9:
                            break;
                        default:
                            continue;
                    }
                }

                View view = null;
                // Types listed first become buttons, 8 and 9 become labels, 0 becomes a spacer,
                // and 11 to 13 come from the listener. Any other type is logged and nothing is
                // added.
                switch (menuBarItemDescription.getType()) {
                    case -1338:
                    case -1337:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                    case 14:
                    case 16:
                    case 19:
                    case 20:
                    case 22:
                    case 23:
                    case 24:
                    case 29:
                    case 30:
                        view = createButtonForItem(menuBarItemDescription);
                        break;
                    case 8:
                        view = createLabelForItem(menuBarItemDescription);
                        break;
                    case 9:
                        view = createLabelForItem(menuBarItemDescription);
                        _pagelabels.add((TextView) view);
                        break;
                    case 0:
                        // With weight 1 in a horizontal row, the spacer absorbs all leftover
                        // width. For example, items [1, 0, 9] put the button at the left edge and
                        // the page label at the right edge.
                        view = new View(getContext());
                        view.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                        break;
                    case 11:
                        // With no listener, or a null view from it, view stays null and nothing is
                        // added.
                        if (_createMenuItemListener != null) {
                            view = _createMenuItemListener.createView(menuBarItemDescription.getType());
                            if (view != null) {
                                setParamsForMenuBarItem(view);
                            }
                        }
                        break;
                    case 12:
                        if (_createMenuItemListener != null) {
                            view = _createMenuItemListener.createView(menuBarItemDescription.getType());
                            if (view != null) {
                                setParamsForMenuBarItem(view);
                            }
                        }
                        break;
                    case 13:
                        if (_createMenuItemListener != null) {
                            view = _createMenuItemListener.createView(menuBarItemDescription.getType());
                            if (view != null) {
                                setParamsForMenuBarItem(view);
                            }
                        }
                        break;
                    default:
                        Log.w("MenuBar", "Unknown menu item type : " + menuBarItemDescription.getType());
                        break;
                }

                // A view that already has a parent is not added again, because addView throws
                // IllegalStateException for such a child.
                if (view != null && view.getParent() == null) {
                    linearInnerLayout.addView(view);
                }

            }
            // The anchor goes at the end of the row. The views for types 12 and 13 are then
            // attached directly to this frame, invisible and right-aligned, below the row in
            // drawing order.
            if (_currentLayoutType == LayoutType.PHONE_DROPDOWN) {
                linearInnerLayout.addView(buildDropDownList());

                View view = _createMenuItemListener.createView(12);
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                    LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.RIGHT;
                    view.setLayoutParams(params);

                    if (view.getParent() == null) {
                        this.addView(view);
                    }

                }

                view = _createMenuItemListener.createView(13);
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                    LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.RIGHT;
                    view.setLayoutParams(params);

                    if (view.getParent() == null) {
                        this.addView(view);
                    }
                }
            }

            // Adding the overlay after the row places it on top in z-order, so it sees touches
            // first and passes them on.
            this.addView(linearInnerLayout);
            this.addView(transparentLayer);

            // Only the RGB channels of the description colour are used; setBackgroundMenuColor
            // sets the alpha from the translucent flag.
            int color = _menuBarDescription.getColor();
            setBackgroundMenuColor(Color.red(color), Color.green(color), Color.blue(color));
        }
    }

    /**
     * Permet de generer automatiquement les layout params pour creer la vue
     *
     * @return les layout params de la barre de menu
     */
    public LayoutParams createLayoutParams() {

        // Full width, with the description height converted from dp to pixels.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                Pixels.convertDipsToPixels(_menuBarDescription.getHeight()));
        // Position 0 anchors the bar to the bottom and 1 to the top; any other value leaves the
        // default gravity.
        if (_menuBarDescription.getPosition() == 0) {
            layoutParams.gravity = Gravity.BOTTOM;

        } else if (_menuBarDescription.getPosition() == 1) {
            layoutParams.gravity = Gravity.TOP;
        }

        return layoutParams;
    }

    /**
     * @return MenuHeightTrans
     */
    public int getBgColorTrans() {
        // Packed ARGB value, alpha included, as applied to the background.
        return _bgColorTrans;
    }

    /**
     * @return MenuHeight
     */
    public int getMenuBarHeight() {
        // Returned in dp, without the conversion used by createLayoutParams.
        return _menuBarDescription.getHeight();
    }

    /**
     * Rafraichit les labels de page
     *
     * @param pageIndex
     */
    public void isAtArticle(int pageIndex) {
        // Refreshes every type 9 label from the listener.
        refreshDisplayedPage();
    }

    @Override
    public void onClick(View view) {
        // Views without a MenuBarItemDescription tag produce no action.
        if ((view.getTag() instanceof MenuBarItemDescription) == false) {
            return;
        }

        MenuBarItemDescription menuBarItemDescription = (MenuBarItemDescription) view.getTag();
        performOnAction(menuBarItemDescription, view);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The first description whose type equals the item id wins. For types 11 to 13 the
        // view from the listener is clicked directly; a null view does nothing.
        for (MenuBarItemDescription menuBarItemDescription : _menuBarDescription.getItems()) {
            if (menuBarItemDescription.getType() == item.getItemId()) {
                switch (menuBarItemDescription.getType()) {
                    case 11:
                    case 12:
                    case 13:
                        if (_createMenuItemListener != null) {
                            View v = _createMenuItemListener.createView(menuBarItemDescription.getType());
                            if (v != null) {
                                v.performClick();
                            }
                        }
                        break;
                    default:
                        // Popup entries report the anchor as the source view. Returning true marks
                        // the entry as handled, and false is returned when no description has that
                        // type.
                        performOnAction(menuBarItemDescription, _anchorPopupMenu);
                        break;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returning true makes the bar consume any touch its children leave, so the touch
        // does not reach views behind the bar.
        super.onTouchEvent(event);
        return true;
    }

    /**
     * Lance les actions définies.
     *
     * @param menuBarItemDescription
     */
    public void performOnAction(MenuBarItemDescription menuBarItemDescription, View view) {
        if (_menuBarListener != null) {
            // Forwards the item type and its actions; with no listener the click is dropped.
            _menuBarListener.onMenuAction(view, menuBarItemDescription.getType(), menuBarItemDescription.getAveActions());
        }
    }

    /**
     * Colore la barre menu avec une color
     *
     * @param r
     * @param g
     * @param b
     */
    public void setBackgroundMenuColor(int r, int g, int b) {

        int color;
        if (_menuBarDescription.isTranslucent()) {
            // Translucent bars use alpha 192 of 255, about 75 %. For example, RGB 0x33, 0x66, 0x99
            // gives 0xC0336699.
            color = Color.argb(192, r, g, b);
        } else {
            color = Color.argb(255, r, g, b);
        }

        _bgColorTrans = color;
        setBackgroundColor(color);
    }

    /**
     * Invoked to assign a
     * {@link CreateMenuItemListener} to this.
     *
     * @param createMenuItemListener The createMenuItemListener to set.
     */
    public void setCreateMenuItemListener(CreateMenuItemListener createMenuItemListener) {
        // buildUI has already run in the constructor, so a listener set here only affects later
        // callbacks; existing views are not rebuilt.
        _createMenuItemListener = createMenuItemListener;
    }

    /**
     * Invoked to assign a
     * {@link MenuBarListener} to this.
     *
     * @param menuBarListener The menuBarListener to set.
     */
    public void setMenuBarListener(MenuBarListener menuBarListener) {
        // Applies to later clicks and label refreshes only; views already built are not recreated.
        _menuBarListener = menuBarListener;
    }

    public void setOnActivityListener(OnTouchListener listener) {
        // Read on each touch of the overlay, so it can be replaced at any time; null stops the
        // forwarding.
        _activityListener = listener;
    }
}
