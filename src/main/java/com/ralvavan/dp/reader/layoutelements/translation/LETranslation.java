package com.ralvavan.dp.reader.layoutelements.translation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementUtils;
import com.ralvavan.dp.reader.layoutelements.translation.oldrenderonewebviewpertranslation.HtmlRenderer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.layoutelements.LETranslationDescription;
import com.ralvavan.utils.SafeHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays a translation bubble whose text is rendered from HTML into an image view.
 */
public class LETranslation extends LayoutElement<LETranslationDescription>
{
    private static final String LOG_TAG = LETranslation.class.getSimpleName();

    /** Default translation string */
    private static final String DEFAULT_STRING = "No\ntranslation";

    /** String indicating an invalid translation */
    private static final String INVALID_STRING = "Invalid\ntranslation";

    /** Default text size */
    private static final int DEFAULT_TEXT_SIZE = 20;

    /** Default text color */
    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;

    private static final int DEFAULT_TEXT_GRAVITY = Gravity.CENTER;

    private static final float X_SHADOW_OFFSET = 5.0f;

    private static final float Y_SHADOW_OFFSET = 5.0f;

    private static final float SHADOW_RADIUS = 10.0f;

    private static final int SHADOW_COLOR = Color.BLACK;

    private static final float HTML_TO_VIEW_RATIO = 0.5f;

    private HtmlRenderer _htmlRenderer;

    /**
     * Describes the original text size that was set at the creation of the model.
     */
    private float _modelTextSize;

    private ImageView _imageView;

    /**
     * The bubble build is posted through this handler rather than run inline from onPreload or
     * softRefresh.
     */
    private Handler _translationInitializeHandler = SafeHandler.getInstance().createHandler();

    public LETranslation(Context context, LETranslationDescription description)
    {
        super(context, description);
        // Both constructors must run initialize, since the posted build uses the renderer and the
        // image view it creates.
        initialize(context);
    }

    public LETranslation(Context context)
    {
        super(context);
        initialize(context);
    }

    // ========================= LAYOUT ELEMENT METHODS ================================== //

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener()
    {
        // This element registers no gesture listener.
        return null;
    }

    @Override
    public void onPreload()
    {
        // Initialize from the description
        initializeFromDescription();
    }

    @Override
    public void onLoad()
    {

    }

    @Override
    public void onStart()
    {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onUnload()
    {

    }

    @Override
    public void onDestroy()
    {

    }

    @Override
    public void softRefresh()
    {
        // This renders from the description exactly as preload does, and each call posts one more
        // build.
        initializeFromDescription();
    }

    @Override
    public void setFactorScale(double factorScale)
    {
        super.setFactorScale(factorScale);
    }

    public void setModelTextSize(float modelTextSize)
    {
        _modelTextSize = modelTextSize;
        updateTextScale();
    }

    // ========================= PRIVATE METHODS ================================= //

    private void initialize(Context context)
    {
        _htmlRenderer = new HtmlRenderer(getContext());
        // The listener reads _imageView only when a render completes, and initialize sets it
        // before any render can be requested.
        _htmlRenderer.addRenderedListener(new HtmlRenderer.RenderedListener()
        {
            @Override
            public void onRendered(Bitmap b)
            {
                _imageView.setImageBitmap(b);
            }
        });
        _imageView = new ImageView(getContext());

        // The image view is the only child added here, and it shows every rendered bitmap.
        addView(_imageView);
    }

    /**
     * Initialize the layout element from its description
     */
    private void initializeFromDescription()
    {
        // Any exception from the build is printed and not rethrown, so the caller of preload or
        // refresh never sees it.
        _translationInitializeHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Build the translation bubble right now
                    buildTranslationBubble();

                    // Invalidate to make it appear
                    invalidate();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the translation bubble
     */
    private boolean buildTranslationBubble()
    {
        // Get the layout element description
        LETranslationDescription description = getLayoutElementDescription();

        // Render the translation string if there is one
        if (description != null && description.hasTranslation())
        {
            // Without a description or a translation nothing is rendered, and the image view keeps
            // its current bitmap.
            buildTranslationString(description.getTranslation());
        }

        // The result is always true.
        return true;
    }

    /**
     * Set the appropriate text string that matches the translation bubble description
     *
     * @param translation
     */
    private void buildTranslationString(String translation)
    {

        TextStyle textStyle = new TextStyle();
        // The current layout scale is used to convert the description bounds into render size.
        float _currentLayoutScale = (float)getLayoutContainerParent().getCurrentLayoutScale();

        // Get the text style from the layout element description
        LETranslationDescription description = getLayoutElementDescription();

        // Is there any description to build the translation string?
        if (description != null && description.hasTranslation())
        {
            // Get the bubble style
            LETranslationDescription.TranslationBubbleStyle bubbleStyle = description.getBubbleStyle();

            // Get the text style
            LETranslationDescription.TranslationTextStyle letStyle = description.getTextStyle();

            // The font family serves both as the style name and as the file name under
            // android_asset/fonts/. For example, family "X" loads "android_asset/fonts/X".
            String fontName = letStyle.getFontFamily();
            textStyle.setName(fontName);
            textStyle.setTextSize(letStyle.getFontSize());
            textStyle.setHorizontalTextAlignment(letStyle.getHorizontalAlign());
            textStyle.setVerticalTextAlignment(letStyle.getVerticalAlign());
            textStyle.setTextFont(fontName,"android_asset/fonts/"+letStyle.getFontFamily());
            // The text color is taken from the bubble style, not the text style.
            textStyle.setTextColor(bubbleStyle.getTextColor());

        }

        Constants.Size size = LayoutElementUtils.getOriginalBounds(description,_currentLayoutScale).size;

        // The size is truncated to whole pixels, so 120.7 x 80.2 renders at 120 x 80.
        int width = (int) size.width;
        int height = (int) size.height;
        // The image view always fills the element, whatever the size of the rendered bitmap.
        _imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _htmlRenderer.renderData(width, height,translation, textStyle);

    }

    private void updateTextScale()
    {
    }

    /**
     * Tells whether or not the provided translation string is valid or not. The rule is that the string should contain
     * at least one word character.
     *
     * @param translationString
     * @return
     */
    private boolean isValidTranslation(String translationString)
    {
        boolean isValid = false;

        // Prepare the pattern: translation should be of the form:
        // whatever, zero or many, characters until there is at least one of those actual characters and then, whatever again.
        Pattern pattern = Pattern.compile("[.|\\s]*\\w[.|\\s]*");
        // Inside brackets '.' and '|' are literal, and find() searches anywhere in the string. The
        // result is therefore true exactly when the string holds a word character: "  a " passes
        // and " .|. " fails.
        Matcher matcher = pattern.matcher(translationString);

        // Look up the translation text
        if (translationString != null && matcher.find())
        {
            // The translation text is full of something
            isValid = true;
        }

        return isValid;
    }

    /**
     * Builds a bubble style description into our views
     *
     * @param bubbleStyle
     */
    private void buildTranslationBubbleStyle(LETranslationDescription.TranslationBubbleStyle bubbleStyle)
    {

    }

    /**
     * Builds a text style description into our views
     *
     * @param textStyle
     */
    private void buildTranslationTextStyle(LETranslationDescription.TranslationTextStyle textStyle)
    {

    }

    /**
     * Build the shadow around the layout element bubble
     *
     * @param bubbleStyle
     */
    private void buildShadow(LETranslationDescription.TranslationBubbleStyle bubbleStyle)
    {

    }

    /**
     * Returns the android gravity reference from the text style description. Defaults to Gravity.CENTER
     * if no particular value is set in the description.
     *
     * @param textStyle
     * @return
     */
    private int getGravityFromTextStyle(LETranslationDescription.TranslationTextStyle textStyle)
    {
        // A null style gives CENTER. A null or unrecognised alignment keeps that axis centred, and
        // matching is case-sensitive, so "Left" stays centred.
        int gravity = DEFAULT_TEXT_GRAVITY;

        if (textStyle != null)
        {
            int horizontal = Gravity.CENTER_HORIZONTAL;
            int vertical = Gravity.CENTER_VERTICAL;

            if (textStyle.getHorizontalAlign() != null)
            {
                switch (textStyle.getHorizontalAlign())
                {
                    case "left":
                        horizontal = Gravity.START;
                        break;
                    case "right":
                        horizontal = Gravity.END;
                        break;
                }
            }

            if (textStyle.getVerticalAlign() != null)
            {
                switch (textStyle.getVerticalAlign())
                {
                    case "top":
                        vertical = Gravity.TOP;
                        break;
                    case "bottom":
                        vertical = Gravity.BOTTOM;
                        break;
                }
            }

            // For example, "right" and "top" give END | TOP.
            gravity = horizontal | vertical;
        }

        return gravity;
    }

    /**
     * Resets the layout element
     */
    private void reset()
    {
        // Reset the shadow already
        resetShadow();
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
    }

    /**
     * Remove all layers that could simulate a drop shadow.
     */
    private void resetShadow()
    {
    }

    /**
     * Update the view itself with a blank bitmap of the element size
     */
    private void updateView()
    {
        // Size of the bubble
        Constants.Size size = _bounds.size;

        // The bitmap size is truncated to int. A zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap((int)size.width, (int)size.height, Bitmap.Config.ARGB_8888); // this creates a MUTABLE bitmap
        new Canvas(bitmap);

        _imageView.setImageBitmap(bitmap);
    }
}
