/*
 * Holds one quiz element on a reader page and passes almost all of its work to a child
 * ILEElementQuiz that LEElementQuizFactory picks by element type. The child only exists after
 * onPreload posts buildUI to the handler, so every delegating method checks it for null and does
 * nothing before then. Generic actions arrive by name: check and score actions need the source
 * view, and save, load, show, reset and stop actions go to the child. The element's number comes
 * from an asynchronous GenActionDataParser run. setTextViewStyle gives the child's text views a
 * shared style taken from the description's TextStyle.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.layoutelements.GenActionDataParser;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.quizz.elementquiz.ILEElementQuiz;
import com.ralvavan.dp.reader.layoutelements.quizz.elementquiz.LEElementQuizFactory;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;

import java.util.List;
import java.util.Map;

/**
 * Layout Element : Quizz
 *
 */
public class LEElementQuizz extends LayoutElement<LEElementQuizzDescription> implements AdapterView.OnItemClickListener, IGenActionExecutor<Map<String,String>> {

    /**
     * Created in buildUI and stays null until onPreload's posted work has run.
     */
    private ILEElementQuiz _LEElementQuizChild;
    
    private LEElementQuizzEventWellListener _gestureDetector;
    
    /**
     * Stays null until the "elementQuizIdentifier" action has been parsed.
     */
    private Integer _elementNumber;
    
    private String _elementQuizId;
    
    /**
     * True after an explicit "save" action, but not after "autoSave". Callers can reset it with
     * setSaveTouch.
     */
    private boolean _saveTouch;
    
    /**
     * True after an explicit "load" action, but not after "autoLoad". Callers can reset it with
     * setLoadTouch.
     */
    private boolean _loadTouch;

    /**
     * Constructor
     * @param context View's context
     */
    public LEElementQuizz(Context context) {
        super(context);
        
        // Both constructors create the event-well listener right away, so getEventWellListener
        // never returns null after construction.
        createInternalComponents();
        
        _saveTouch = false;
        _loadTouch = false;
    }

    /**
     * Constructor
     * @param context View's context
     * @param layoutElementDescription See {@link LEElementQuizzDescription}
     */
    public LEElementQuizz(Context context, LEElementQuizzDescription layoutElementDescription) {
        super(context, layoutElementDescription);
        
        createInternalComponents();
        
        _saveTouch = false;
        _loadTouch = false;
    }
    
    
    private void buildUI() {
        setBackgroundColor(_layoutElementDescription
                .getBackgroundColor());
        // The factory chooses the child implementation from the description's element type. When
        // no child is returned, the element keeps its background only.
        _LEElementQuizChild = LEElementQuizFactory.getInstance().createLEElementQuiz(getLayoutElementDescription().getElementType(), getContext(), this);
        _elementQuizId = getLayoutElementDescription().getElementQuizId();
        
        ((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if(_LEElementQuizChild != null) {
            _LEElementQuizChild.buildUI();
        }
    }
    
    public String createElementIdentifier() {
        // String concatenation gives "null" while the element number has not been parsed yet.
        return "" + _elementNumber;
    }
    
    /**
     * Create gesture detector
     */
    public void createInternalComponents() {
        _gestureDetector = new LEElementQuizzEventWellListener(this);
    }

    
    @Override
    public void executeGenAction(View view, final AveGenAction genericAction) {
        // "check" grades the answer, then sends the result only when the source view is an
        // LEQuizz. "getScore" sends the score only when the source view is an LEQuizz.
        if(genericAction.getActionName().equals("check")){
            if(_LEElementQuizChild !=null){
                _LEElementQuizChild.checkAnswer();
                if(view instanceof LEQuizz){
                    _LEElementQuizChild.sendCheckResult((LEQuizz)view);
                }
            }
        } else if (genericAction.getActionName().equals("getScore")) {
            if(_LEElementQuizChild !=null){
                if(view instanceof LEQuizz){
                    _LEElementQuizChild.sendScoreToSubmit((LEQuizz)view);
                }
            }
        }
        // Every name except "elementQuizIdentifier" also falls through to the single-argument
        // overload. "check" and "getScore" match nothing there, so they have no further effect.
        if(genericAction.getActionName().equals("elementQuizIdentifier")){
            Runnable runnable = new Runnable() {
                
                @Override
                public void run() {
                    GenActionDataParser genericActionDataParser = new GenActionDataParser(genericAction);
                    genericActionDataParser.setIGenActionExecutor(LEElementQuizz.this);
                    genericActionDataParser.execute();
                }
            };
            // The parse runs on a posted Runnable, and its result comes back in
            // executeGenericParserResult.
            _handler.post(runnable);
        }else{
            this.executeGenAction(genericAction);
        }
    }

    @Override
    public void executeGenAction(final AveGenAction genericAction) {
        if (_LEElementQuizChild != null) {
            // Unknown names are ignored, and so is every name when no child exists. The plain
            // "save" and "load" also set the touch flags.
            if(genericAction.getActionName().equals("save")){
                _saveTouch = true;
                _LEElementQuizChild.saveState();
            }else if(genericAction.getActionName().equals("autoSave")){
                _LEElementQuizChild.saveState();
            }else if(genericAction.getActionName().equals("show")){
                _LEElementQuizChild.showAnswer();
            }else if(genericAction.getActionName().equals("reset")){
                _LEElementQuizChild.resetState();
            }else if(genericAction.getActionName().equals("load")){
                _loadTouch = true;
                _LEElementQuizChild.restoreState();
            }else if(genericAction.getActionName().equals("autoLoad")){
                _LEElementQuizChild.restoreState();
            }else if(genericAction.getActionName().equals("stopEdition")){
                _LEElementQuizChild.stopEdition();
            }
        }
        
    }
    
    @Override
    public void executeGenericParserResult(AveGenAction genericAction,
            List<Map<String, String>> results) {
        // Only the first result map is read, and only its "number" key. The value must be decimal
        // integer text for Integer.valueOf to accept it.
        if(genericAction.getActionName().equals("elementQuizIdentifier") && results != null && results.size() >0){
            final Map<String,String> element = results.get(0);
            if(element != null && element.size() >0 && element.get("number")!=null){
                _elementNumber = Integer.valueOf(element.get("number"));
            }
        }
        
    }

    /**
     * @return element ID who is include in this layoutElement
     */
    public String getElementQuizId() {
        return _elementQuizId;
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _gestureDetector;
    }
    /**
     * 
     * @return quizz element component
     */
    public ILEElementQuiz getLEElementQuiz() {
        return _LEElementQuizChild;
    }

    /**
     * 
     * @param defaultTextSize Text size of the default device
     * @return Layout element text size
     */
    public float getTextSize(float defaultTextSize) {
        TextStyle textStyle = getLayoutElementDescription().getTextStyle();
        // Returns the default only when no text style is set. Otherwise it returns the style's
        // size.
        if (textStyle == null || Float.valueOf(textStyle.getTextSize()) == null) {
            return defaultTextSize;
        } else {
            return getLayoutElementDescription().getTextStyle().getTextSize();
        }
    }

    /**
     * return if load have been touch
     *
     * @return true if load have been touch
     */
    public boolean isLoadTouch() {
        return _loadTouch;
    }

    /**
     * return if save have been touch
     *
     * @return true if save have been touch
     */
    public boolean isSaveTouch() {
        return _saveTouch;
    }

    /**
     * 
     * @return true if a textStyle for this element exist
     */
    public boolean isTextStyleExists() {
        return getLayoutElementDescription().getTextStyle() != null;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id) {
        if (_LEElementQuizChild != null) {
            _LEElementQuizChild.onItemClick(position);
        }
    }

    /**
     * Calls when you click on the layoutElement (can be use to set a background different).
     */
    public void onLayoutElementClick() {
        if (_LEElementQuizChild != null) {
            _LEElementQuizChild.onLayoutElementClick();
        }
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onPreload() {
        // Building waits until the posted Runnable runs, so the child does not exist until then
        // and calls made earlier skip it.
        _handler.post(new Runnable() {

            @Override
            public void run() {
                buildUI();
                if (_LEElementQuizChild != null) {
                    _LEElementQuizChild.onPreload();
                }
            }
        });

    }

    @Override
    protected void onRestoreLEState() {
        super.onRestoreLEState();
        // State is kept only for descriptions marked persistent.
        if(_layoutElementDescription.isPersistent()){
            if (_LEElementQuizChild != null) {
                _LEElementQuizChild.restoreState();
            }
        }
    }

    @Override
    protected boolean onSaveLEState() {
        if(_layoutElementDescription.isPersistent()){
            if (_LEElementQuizChild != null) {
                // The child saves its state before the base class does.
                _LEElementQuizChild.saveState();
            }
        }
        return super.onSaveLEState();
    }

    @Override
    public void onStart() {
        if (_LEElementQuizChild != null) {
            // The child starts first, then runs its own pending generic actions.
            _LEElementQuizChild.onStart();
            _LEElementQuizChild.executeGenAction();
        }

    }

    @Override
    public void onUnload() {

    }

    /**
     * Set element ID who is include in this layoutElement
     * @param elementQuizId ID
     */
    public void setElementQuizId(String elementQuizId) {
        this._elementQuizId = elementQuizId;
    }

    @Override
    public void setFactorScale(double factorScale) {
        super.setFactorScale(factorScale); 
        if(_LEElementQuizChild != null) {
            // The handler is passed along so the child can post its rescaling work.
            _LEElementQuizChild.setFactorScale(_handler, factorScale);  
        }
    }

    /**
     * define that load button have been touch
     *
     * @param loadTouch
     */
    public void setLoadTouch(boolean loadTouch) {
        this._loadTouch = loadTouch;
    }

    /**
     * define that save button have been touch
     *
     * @param saveTouch
     */
    public void setSaveTouch(boolean saveTouch) {
        this._saveTouch = saveTouch;
    }

    /**
     * Set TextView text style
     * @param textView TextView to set
     * @param textAlignment Text alignment
     * @param defaultTextSize Text size if no text style found
     * @param elementType type of element
     */
    public void setTextViewStyle(TextView textView, int textAlignment, float defaultTextSize, String elementType) {
        // Non-dropdown views fill their parent with no margins. Non-freetext views are centred
        // vertically.
        textView.setHintTextColor(Color.parseColor("#B2B2B2"));

        if(!elementType.equals("dropdown")) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            textView.setLayoutParams(params);
        }
        
        if(!elementType.equals("freetext")) {
            textView.setGravity(Gravity.CENTER_VERTICAL);
        }
        TextStyle textStyle = getLayoutElementDescription().getTextStyle();
        // With no style or no font path, the text is black, uses the caller's alignment plus
        // vertical centring, and the default size in sp.
        if (textStyle == null || TextUtils.isEmpty(textStyle.getFontPath())) {
            textView.setTextColor(Color.BLACK);
            textView.setGravity(textAlignment|Gravity.CENTER_VERTICAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultTextSize);
        } else {
            textView.setTypeface(Typeface.createFromFile(textStyle.getFontPath()));
            textView.setIncludeFontPadding(true);
            int gravity;
            float height = (float) getBounds().size.height;

            float textSize;
            // The style size is doubled and applied in pixels. For example, bounds 40 px high and
            // a style size of 18 give 36, which is above 40 × 0.75 = 30, so the size is 30 px. A
            // freetext view keeps 36, because it is never capped.
            Float textSizeLayoutElement = textStyle.getTextSize() * 2;
            if (textSizeLayoutElement != null && textSizeLayoutElement > height*0.75 && !elementType.equals("freetext")){
                textSize = (float)(height*0.75);
            } else if (textSizeLayoutElement != null) {
                textSize = textSizeLayoutElement;
            } else {
                textSize = (float)(height*0.75);
            }

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
            textView.setTextColor(textStyle.getIntTextColor());
            if (Float.valueOf(textStyle.getLineSpacing()) != null){
                textView.setLineSpacing(textStyle.getLineSpacing(),1);
            }

            // "right" and "center" map to those gravities, and any other value falls back to left.
            // Freetext views get no vertical centring.
            if (!TextUtils.isEmpty(textStyle.getTextAlignment())) {
                if (textStyle.getTextAlignment().equals("right")) {
                    gravity = Gravity.RIGHT;
                } else if (textStyle.getTextAlignment().equals("center")) {
                    gravity = Gravity.CENTER_HORIZONTAL;
                } else {
                    gravity = Gravity.LEFT;
                }

                if (!elementType.equals("freetext")) {
                    textView.setGravity(gravity|Gravity.CENTER_VERTICAL);
                } else {
                    textView.setGravity(gravity);
                }
            } else {
                // With no alignment in the style, the caller's alignment is used alone, which
                // replaces any vertical centring set above.
                textView.setGravity(textAlignment);
            }
        }
    }
}
