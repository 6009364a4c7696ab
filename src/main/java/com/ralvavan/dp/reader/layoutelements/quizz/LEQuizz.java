/*
 * Coordinates a quiz made of child layout elements by relaying named generic actions to every
 * child content ID and reading back the results added through setCheckResult and addScoreToSubmit
 * into lists that are cleared just before each relay. onPreload reads settings from the
 * description and restores the stored attempt state. onStart locks the children when no attempts
 * remain, writes the remaining tries into the attempt boxes and may trigger an auto-load. onUnload
 * and onDestroy auto-save. A check shows a percentage popup. A submit scales child scores to the
 * quiz maximum, updates the attempt counter, reports to a quiz web-server listener, persists the
 * attempt state and runs the end actions.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizAnswerResult;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizAttemptType;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizSubmitResult;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizUtils;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LayoutElement used to perform quizz
 * <p/>
 * Events : <br/>
 * check : Show a popup with the result of all the quizz <br/>
 * save : Save datas of all childrens <br/>
 * autoSave : Save datas of all childrens ONLY if 'autoSave' options is turned on <br/>
 * load : Reload all pages and call load action on all quizz childrens
 * autoLoad : Call autoLoad action on all quizz childrens
 * reset : Reload all pages
 * resetSelection : reset all selection on quizz childrens
 */

public class LEQuizz extends LayoutElement<LEQuizzDescription> implements IGenActionExecutor<Map<String, String>> {

    public static final int DEFAULT_ANIMATION_DURATION = 1000;

    /**
     * Action names compared in the two executeGenAction overloads and forwarded to children;
     * getScore, stopEdition and elementQuizIdentifier are only sent out by this class and are
     * never matched on receipt.
     */
    public static final String    GEN_ACTION_TYPE_SAVE                   = "save";
    public static final String    GEN_ACTION_TYPE_AUTO_SAVE              = "autoSave";
    public static final String    GEN_ACTION_TYPE_SHOW                   = "show";
    public static final String    GEN_ACTION_TYPE_CHECK                  = "check";
    public static final String    GEN_ACTION_TYPE_SUBMIT                 = "submit";
    public static final String    GEN_ACTION_TYPE_RESET                  = "reset";
    public static final String    GEN_ACTION_TYPE_LOAD                   = "load";
    public static final String    GEN_ACTION_TYPE_AUTO_LOAD              = "autoLoad";
    public static final String    GEN_ACTION_TYPE_GETSCORE               = "getScore";
    public static final String    GEN_ACTION_TYPE_RESET_SELECTION        = "resetSelection";
    public static final String    GEN_ACTION_TYPE_STOP_EDITION           = "stopEdition";
    public static final String    GEN_ACTION_TYPE_ELEMENT_QUIZ_IDENTIFIER = "elementQuizIdentifier";

    public int                   _numberOfElements = 0;

    /**
     * Set only when the stored attempt type is NO_MORE; onStart then sends stopEdition to every
     * child before anything else.
     */
    private boolean              _stopEdition = false;
    /**
     * Filled in onPreload; transfertAveAction and setElementChildrenIdentifier iterate it, so they
     * depend on onPreload having run first.
     */
    private List<String> _LEChildIDs;
    private QuizUtils _quizUtils;
    /**
     * Content IDs of elements whose text is replaced with the remaining-tries count by
     * displayNumberOfAttempt.
     */
    private List<String> _attemptBoxes;
    /**
     * Attempt state: INFINITE, FIRST, NOT_FIRST or NO_MORE, restored in
     * loadAttemptAndRemainingTries and advanced on each accepted submit.
     */
    private QuizAttemptType _attemptType;
    /**
     * Copied from the reader settings only when they hold a non-null listener; submissions are
     * reported only if it is a QuizzWebServerControllerListener.
     */
    private WebServerControllerListener _webServerControllerListener;
    private String _quizID;
    private String _activityID;
    private String _activityName;
    private String _activityDescription;
    private String _userMail;
    /**
     * Target to which the summed child maximum scores are scaled on submit.
     */
    private int _maxScore;
    /**
     * Threshold compared with the scaled total score; reaching it counts as success.
     */
    private int _passScore;
    /**
     * Set by load just before the reset button's actions run; the next reset is then not relayed
     * to children and clears the flag, so one reset is absorbed per load.
     */
    boolean _resetForLoad = false;
    /**
     * Used only in the end-of-submission report as the maximum tries value.
     */
    private int _maxAttempts;
    /**
     * Element and action list run on load; it is dereferenced without a null check, so
     * setResetButtonID must be called before any load action.
     */
    private Pair<LayoutElement, List<AveActionDescription>> _resetButtonID;
    /**
     * At most one result popup is kept; it is dismissed before a new one replaces it and on
     * destroy.
     */
    private PopupWindow _checkPopup;
    /**
     * -1 for INFINITE, 0 for NO_MORE, otherwise the count from QuizUtils; decremented once per
     * accepted submit unless INFINITE.
     */
    private int _remainingTries;
    /**
     * 10 dp in pixels; popup text rows use twice this horizontally and once vertically.
     */
    private int _popupMargin = Pixels.convertDipsToPixels(10);
    /**
     * Cleared at the start of each check, then filled by setCheckResult while the check is relayed
     * to children.
     */
    private List<QuizAnswerResult> _answersResult = new ArrayList<>();
    /**
     * Cleared at the start of each submit, then filled by addScoreToSubmit while getScore is
     * relayed.
     */
    private List<QuizSubmitResult> _scoreToSubmit = new ArrayList<>();


    private static final boolean QUIZ_DEBUG = false;
    private static final boolean QUIZ_DEBUG_NO_SEND_TO_TINCAN = false;

    /**
     * Phase of a submission report; getMapToSubmit maps startSubmit to "launched", scoreSubmit to
     * "answered" and endSubmit to "completed".
     */
    public enum QuizzSubmitRequestType {
        startSubmit,
        scoreSubmit,
        endSubmit
    }

    public LEQuizz(Context context) {
        super(context);
        _numberOfElements = 0;
        // QuizUtils is obtained per context and handles persistence of attempts and auto-load
        // flags for every method below.
        _quizUtils = QuizUtils.getInstance(getContext());
    }

    @Override
    public void onPreload() {
        // Must come first: it sets _quizID and the user persistence key that the attempt lookup
        // below relies on.
        initProperties();
        loadAttemptAndRemainingTries();
    }

    @Override
    public void onLoad() {
        // Gives each child its index in the child list.
        setElementChildrenIdentifier();
    }

    @Override
    public void onStart() {
        // Children are locked before the tries display and before the auto-load, when no attempts
        // were left at preload.
        if(_stopEdition) {
            stopChildrenEdition();
        }
        displayNumberOfAttempt();
        // Only when isUseTincan is set does QuizUtils get the chance to show its missing-LRS popup
        // with the connection data.
        if (getLayoutElementDescription().isUseTincan()) {
            _quizUtils.showPopupMissingLRSInfo(getLayoutElementDescription().getReaderSettings().getQuizzConnectionData());
        }
        loadQuiz();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUnload() {
        // Children auto-save before the element is unloaded, and QuizUtils records the quiz as
        // auto-saved.
        saveQuiz();
    }

    @Override
    public void onDestroy() {
        // Same save as on unload; the popup is dismissed so it does not stay on screen after the
        // element is gone.
        saveQuiz();
        if (_checkPopup != null) {
            _checkPopup.dismiss();
        }
    }

    /**
     * Handles the check and submit actions, the others are delegated
     *
     * @param view      View under which the result popup is shown
     * @param aveAction Action to handle
     */
    @Override
    public void executeGenAction(View view, AveGenAction aveAction) {
        // Check path: results are cleared, check is relayed to every child, then the correct and
        // question counts found in _answersResult are summed, with null entries skipped.
        if (aveAction.getActionName().equals(GEN_ACTION_TYPE_CHECK)) {

            _answersResult.clear();

            transfertAveAction(aveAction);
            int correctAnswers = 0;
            int totalAnswers = 0;
            for (QuizAnswerResult element : _answersResult) {
                if (element != null) {
                    correctAnswers += element.getCorrectAnswers();
                    totalAnswers += element.getNbOfQuestions();
                }
            }

            int incorrectAnswers = totalAnswers - correctAnswers;
            // With no results the divisor becomes 1, giving 0 percent instead of a division by
            // zero.
            int totalAnswersToAvoidDivZero = Math.max(totalAnswers, 1);
            // The percentage is truncated, not rounded: 7 correct of 9 gives 77.77… and then 77,
            // with 2 incorrect.
            int result = (int) (((float) correctAnswers / (float) totalAnswersToAvoidDivZero) * 100f);

            if (_checkPopup != null) {
                _checkPopup.dismiss();
            }
            _checkPopup = buildPopupResult(correctAnswers, incorrectAnswers, result);

            // The popup is not laid out yet, so its content is measured unconstrained to learn its
            // width before placing it.
            _checkPopup.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = _checkPopup.getContentView().getMeasuredWidth();
            _checkPopup.getContentView().getMeasuredHeight();
            int viewHeight = view.getHeight();

            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);

            // Placed just under the view and shifted left by a quarter of the popup width: a view
            // at x 400 with a 200 px popup gives x 350.
            _checkPopup.showAtLocation(view, Gravity.NO_GRAVITY, viewLocation[0] - (width / 4), viewLocation[1] + viewHeight);
        } else if (aveAction.getActionName().equals(GEN_ACTION_TYPE_SUBMIT)) {

            // Submit path: the list is cleared, getScore is relayed to every child, and whatever
            // addScoreToSubmit collected during that relay is then scored.
            _scoreToSubmit.clear();

            transfertAveAction(new AveGenAction(GEN_ACTION_TYPE_GETSCORE));
            submitEducationScoreController(_scoreToSubmit);

        } else {
            // Every other name, including unknown ones, goes to the one-argument overload.
            executeGenAction(aveAction);
        }
    }

    /**
     * Builds a wrap-content popup with three black lines: percentage, correct count and incorrect
     * count; only the last line has a bottom margin. It is neither focusable nor touchable, so it
     * does not take input from the page.
     */
    private PopupWindow buildPopupResult(int numberCorrect, int numberIncorrect, int result) {

        PopupWindow popupWindow = new PopupWindow(getContext());
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.afdpreaderengine_popup_background));
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(false);

        LinearLayout popupContainer = new LinearLayout(getContext());
        popupContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams simpleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        simpleLayoutParams.setMargins(_popupMargin * 2, _popupMargin, _popupMargin * 2, 0);

        LinearLayout.LayoutParams layoutParamsWithMarginBottom = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsWithMarginBottom.setMargins(_popupMargin * 2, _popupMargin, _popupMargin * 2, _popupMargin);

        TextView resultPercent = new TextView(getContext());
        resultPercent.setText(getResources().getString(R.string.afdpreaderengine_lequizz_check_percentresult, result));
        resultPercent.setTextColor(Color.BLACK);

        TextView textCorrect = new TextView(getContext());
        textCorrect.setText(getResources().getString(R.string.afdpreaderengine_lequizz_check_correctanswers, numberCorrect));
        textCorrect.setTextColor(Color.BLACK);

        TextView textIncorrect = new TextView(getContext());
        textIncorrect.setText(getResources().getString(R.string.afdpreaderengine_lequizz_check_incorrectanswers, numberIncorrect));
        textIncorrect.setTextColor(Color.BLACK);

        popupContainer.addView(resultPercent, simpleLayoutParams);
        popupContainer.addView(textCorrect, simpleLayoutParams);
        popupContainer.addView(textIncorrect, layoutParamsWithMarginBottom);

        popupWindow.setContentView(popupContainer);

        return popupWindow;
    }

    @Override
    public void executeGenericParserResult(AveGenAction action,
                                           List<Map<String, String>> list) {
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }

    /**
     * Copies the quiz settings from the description into fields and passes the actor mail to
     * QuizUtils as the user persistence key before any attempt state is loaded.
     */
    private void initProperties() {
        _userMail = getLayoutElementDescription().getReaderSettings().getQuizzConnectionData().getActorMail();
        _quizID = getLayoutElementDescription().getID();
        _LEChildIDs = getLayoutElementDescription().getLayoutElementIds();
        _attemptBoxes = (getLayoutElementDescription().getAttemptBoxesList());
        _maxScore = getLayoutElementDescription().getMaxScore();
        _passScore = getLayoutElementDescription().getPassScore();
        _maxAttempts = getLayoutElementDescription().getMaxAttempt();
        _activityID = getLayoutElementDescription().getActivityId();
        _activityName = getLayoutElementDescription().getActivityName();
        _activityDescription = getLayoutElementDescription().getActivityDescription();
        _quizUtils.setUserPersistanceKey(_userMail);
    }

    private void loadQuiz() {
        // Auto-load runs if QuizUtils reports this quiz as needing it or the description is
        // auto-saved.
        boolean isAutoLoad = _quizUtils.mustAutoLoadQuiz(_quizID);
        boolean isAutoSave = _layoutElementDescription.isAutoSaved();
        if (isAutoLoad || isAutoSave) {
            transfertAveAction(new AveGenAction(GEN_ACTION_TYPE_AUTO_LOAD));
        }
    }

    private void saveQuiz() {
        // Children save first, then QuizUtils is told via autoSaveQuiz about this quiz ID, which
        // mustAutoLoadQuiz is asked about on a later start.
        transfertAveAction(new AveGenAction(GEN_ACTION_TYPE_AUTO_SAVE));
        _quizUtils.autoSaveQuiz(_quizID);
    }

    private void stopChildrenEdition(){
        transfertAveAction(new AveGenAction(GEN_ACTION_TYPE_STOP_EDITION));
    }

    private void transfertAveAction(AveGenAction aveAction) {
        // Each child gets its own copy of the action with its content ID set, and all copies go
        // out in one performOnAveActions call; with no children an empty list is sent.
        List<AveActionDescription> tmpList = new ArrayList<>();

        for (String childLayoutElementID : _LEChildIDs) {
            AveActionDescription action = new AveGenAction(aveAction);
            action.setContentId(childLayoutElementID);
            tmpList.add(action);
        }

        performOnAveActions(tmpList);
    }

    @Override
    public void executeGenAction(AveGenAction aveAction) {
        // Save, autoSave, show, resetSelection and autoLoad are relayed unchanged; check, submit
        // and unknown names do nothing here.
        if (aveAction.getActionName().equals(GEN_ACTION_TYPE_SAVE)) {
            transfertAveAction(aveAction);
        } else if (aveAction.getActionName().equals(GEN_ACTION_TYPE_AUTO_SAVE)) {
            transfertAveAction(aveAction);
        } else if (aveAction.getActionName().equals(GEN_ACTION_TYPE_SHOW)) {
            transfertAveAction(aveAction);
        } else if (aveAction.getActionName().equals(GEN_ACTION_TYPE_RESET)){
            // A reset is relayed only when no load has just set _resetForLoad; the flag is cleared
            // either way.
            if (!_resetForLoad) {
                transfertAveAction(aveAction);
            }
            _resetForLoad = false;
        } else if (aveAction.getActionName().equals(GEN_ACTION_TYPE_RESET_SELECTION)) {
            transfertAveAction(aveAction);
        } else if (aveAction.getActionName().equals(GEN_ACTION_TYPE_LOAD)) {
            // The flag is raised before the reset button's actions run, then load is relayed to
            // every child.
            _resetForLoad = true;
            _resetButtonID.first.performOnAveActions(_resetButtonID.second);
            transfertAveAction(aveAction);
        } else if (aveAction.getActionName().equals(GEN_ACTION_TYPE_AUTO_LOAD)) {
            transfertAveAction(aveAction);
        }
    }

    /**
     * Sends each child an elementQuizIdentifier action whose XML carries its index, so the third
     * child in the list gets number "2".
     */
    private void setElementChildrenIdentifier() {
        for (int i = 0; i < _LEChildIDs.size(); i++) {
            String actionXml = "<action typeId=\"" + GEN_ACTION_TYPE_ELEMENT_QUIZ_IDENTIFIER + "\" name=\"" + GEN_ACTION_TYPE_ELEMENT_QUIZ_IDENTIFIER + "\"><actionData number=\"" + i + "\"/></action>";
            AveGenAction aveGenAction = new AveGenAction(GEN_ACTION_TYPE_ELEMENT_QUIZ_IDENTIFIER);
            aveGenAction.setContentId(_LEChildIDs.get(i));
            aveGenAction.setTypeId(GEN_ACTION_TYPE_ELEMENT_QUIZ_IDENTIFIER);
            aveGenAction.setActionXml(actionXml);
            performOnAveAction(aveGenAction);
        }
    }

    private void loadAttemptAndRemainingTries() {
        int remainingTries;
        int maxAttempts = _layoutElementDescription.getMaxAttempt();
        QuizAttemptType attemptType = _quizUtils.loadAttemptType(_quizID);
        // Stored INFINITE, or nothing stored with a maximum of 0 or less, means unlimited tries
        // with -1 as the count.
        if(attemptType == QuizAttemptType.INFINITE || (attemptType == QuizAttemptType.UNKNOW && maxAttempts <= 0) ) {
            _attemptType = QuizAttemptType.INFINITE;
            remainingTries = -1;
        } else if (attemptType == QuizAttemptType.NO_MORE) {
            // Stored NO_MORE leaves 0 tries and marks the children to be locked in onStart.
            _attemptType = QuizAttemptType.NO_MORE;
            remainingTries = 0;
            _stopEdition = true;
        } else {
            // Nothing stored with a positive maximum is the FIRST attempt; any other stored value
            // is NOT_FIRST. With a maximum of 3 both ask QuizUtils for the remaining count.
            _attemptType = attemptType == QuizAttemptType.UNKNOW ? QuizAttemptType.FIRST : QuizAttemptType.NOT_FIRST;
            remainingTries = _quizUtils.getRemainingTries(_quizID, maxAttempts);
        }
        _remainingTries = remainingTries;
    }

    private void displayNumberOfAttempt() {
        for (String id : _attemptBoxes) {
            String attemptNb;
            // Shows the infinite-attempts string unless a non-INFINITE attempt type is known, in
            // which case the remaining count is shown.
            attemptNb = getContext().getResources().getString(R.string.afdpreaderengine_lequiz_infinite_attempts);
            if (_attemptType != null && _attemptType != QuizAttemptType.INFINITE) {
                attemptNb = Integer.toString(_remainingTries);
            }
            // The text is set through a setText action whose XML is built here and addressed to
            // the box content ID.
            String actionXml = "<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + attemptNb + "\"/></action>";
            AveGenAction aveGenAction = new AveGenAction("setText");
            aveGenAction.setTypeId("setText");
            aveGenAction.setActionXml(actionXml);
            aveGenAction.setContentId(id);
            performOnAveAction(aveGenAction);
        }
    }

    /**
     * Adds a child's check result unless the list already contains an equal one, as judged by
     * QuizAnswerResult equality.
     */
    public void setCheckResult(int correctAnswers, int nbOfQuestion) {
        QuizAnswerResult newResult = new QuizAnswerResult(correctAnswers, nbOfQuestion);
        if (!_answersResult.contains(newResult)) {
            _answersResult.add(newResult);
        }
    }

    /**
     * Adds a child's score for the current submit with no duplicate check.
     */
    public void addScoreToSubmit(QuizSubmitResult score) {
        _scoreToSubmit.add(score);
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        super.setLayoutElementDescription(layoutElementDescription);
        // A null listener in the settings leaves any earlier listener in place.
        if (this.getLayoutElementDescription().getReaderSettings().getWebServerControllerListener() != null) {
            this._webServerControllerListener = this.getLayoutElementDescription().getReaderSettings().getWebServerControllerListener();
        }
    }

    /**
     * Stores the element and actions run on load.
     */
    public void setResetButtonID(Pair<LayoutElement, List<AveActionDescription>> resetButtonID) {
        _resetButtonID = resetButtonID;
    }

    /**
     * Scores one submission: child scores that require scoring are scaled to the quiz maximum, the
     * attempt state advances, and the results are reported, saved and followed by end actions.
     */
    public void submitEducationScoreController(List<QuizSubmitResult> childrensOfQuizz) {
        boolean isCompleted = false;
        boolean requireScore = false;
        double totalMinQuizzScore = 0;
        double totalQuizzScore = 0;
        QuizSubmitResult quizzResult = new QuizSubmitResult();

        int quizzMaxScore = _maxScore;

        double coeff = 0;

        // Only children that require a score add their maximum to the scaling base.
        double totalGivenMaxScore = 0;
        for (QuizSubmitResult score : childrensOfQuizz) {
            if (score.requireScore()) {
                totalGivenMaxScore += score.getMaxScore();
            }
        }

        // Scales the children scores to the quiz maximum score
        coeff = quizzMaxScore / totalGivenMaxScore;

        // Example: quiz maximum 20, child maximums 4 and 6 give a coefficient of 2; child scores 3
        // and 5 become 16, so a pass score of 15 succeeds.
        for (QuizSubmitResult score : childrensOfQuizz) {
            if (score.requireScore()) {
                requireScore = true;
                if (score.requireScore()) {
                    totalMinQuizzScore += score.getMinScore() * coeff;
                    totalQuizzScore += score.getScore() * coeff;
                }
            }
        }
        // Keeps the reported minimum at 0 or below: a summed minimum of 5 becomes 0, one of -2
        // stays -2.
        totalMinQuizzScore = Math.min(0, totalMinQuizzScore);

        // The reported maximum is the quiz maximum, floored at 0, not the child sum.
        quizzResult.setMaxScore(Math.max(0, _maxScore));
        quizzResult.setMinScore(totalMinQuizzScore);
        quizzResult.setRequireScore(requireScore);

        // Success compares the scaled total with the pass score, inclusive.
        boolean hasSucess = totalQuizzScore >= _passScore;

        // Once attempts are exhausted, a submit reports, saves and runs nothing.
        if (_attemptType != QuizAttemptType.NO_MORE) {
            // A submit is accepted when it succeeds, tries remain or tries are unlimited; a
            // success is accepted even at 0 tries.
            boolean hasRemainingAttempts = hasSucess || _remainingTries > 0 || _attemptType == QuizAttemptType.INFINITE;
            if (hasRemainingAttempts) {
                if (_attemptType != QuizAttemptType.INFINITE) {
                    // With 1 try left a failure drops it to 0 and ends the attempts; with 3 left
                    // it drops to 2 and becomes NOT_FIRST.
                    _remainingTries--;
                    if(_remainingTries <= 0 || hasSucess) {
                        _attemptType = QuizAttemptType.NO_MORE;
                    } else {
                        _attemptType = QuizAttemptType.NOT_FIRST;
                    }
                }
                // The result is completed on success or when this was the last attempt.
                if (requireScore) {
                    quizzResult.setIsCorrect(hasSucess);
                    quizzResult.setScore(totalQuizzScore);
                    isCompleted = hasSucess || _attemptType == QuizAttemptType.NO_MORE;
                    quizzResult.setIsCompleted(isCompleted);
                } else {
                    // With no scoring children the quiz is reported as correct and completed with
                    // a score of 0.
                    quizzResult.setIsCorrect(true);
                    quizzResult.setScore(0);
                    quizzResult.setIsCompleted(true);
                }
                // Reports in order: a start record without score, one scoreSubmit record per
                // collected child score, then an end record with the quiz result.
                if (_webServerControllerListener != null) {
                    if (_webServerControllerListener instanceof QuizzWebServerControllerListener) {
                        ((QuizzWebServerControllerListener) _webServerControllerListener).onRequestReceived(getMapToSubmit(QuizzSubmitRequestType.startSubmit, null));
                        for (QuizSubmitResult tmpQuizzResult : childrensOfQuizz) {
                            ((QuizzWebServerControllerListener) _webServerControllerListener).onRequestReceived(getMapToSubmit(QuizzSubmitRequestType.scoreSubmit, tmpQuizzResult));
                        }
                        ((QuizzWebServerControllerListener) _webServerControllerListener).onRequestReceived(getMapToSubmit(QuizzSubmitRequestType.endSubmit, quizzResult));
                    }
                }
                // Success also ends unlimited attempts, and the children are locked against
                // further edits.
                if (hasSucess || _attemptType == QuizAttemptType.NO_MORE) {
                    _attemptType = QuizAttemptType.NO_MORE;
                    stopChildrenEdition();
                }
                // The boxes show the new count, QuizUtils persists the type and remaining tries,
                // and the end actions read the updated type.
                displayNumberOfAttempt();
                _quizUtils.saveQuiz(_quizID, _attemptType, _remainingTries);
                performEndActions(hasSucess);
            }
        }
    }

    /**
     * Builds the key-value map for one report phase from the connection data, activity fields and,
     * when given, a child or quiz score.
     */
    public Map<String, Object> getMapToSubmit(QuizzSubmitRequestType type, QuizSubmitResult submitScore) {

        String homePage;
        String name;
        String mail;
        String objectId;
        // The verb is built by appending launched, answered or completed to a fixed prefix, and
        // the same word is used as its display text.
        String requestTypeAsString = type == QuizzSubmitRequestType.startSubmit ? "launched" : type == QuizzSubmitRequestType.scoreSubmit ? "answered" : "completed";
        String requestType = "http://adlnet.gov/expapi/verbs/" + requestTypeAsString;
        QuizzConnectionData quizzConnectionData = getLayoutElementDescription().getReaderSettings().getQuizzConnectionData();
        Map<String, Object> mapToSubmit = new HashMap<>();
        String endpoint = quizzConnectionData.getEndPoint();
        String username = quizzConnectionData.getUserName();
        String password = quizzConnectionData.getPassword();
        homePage = quizzConnectionData.getAccountHomePage();
        name = quizzConnectionData.getAccountName();

        // The endpoint, credentials and account come from the reader connection data and are
        // included in every phase.
        mapToSubmit.put("EDUCATION_DATAMAP_ENDPOINT", endpoint);
        mapToSubmit.put("EDUCATION_DATAMAP_USERNAME", username);
        mapToSubmit.put("EDUCATION_DATAMAP_PASSWORD", password);
        mapToSubmit.put("EDUCATION_DATAMAP_ACCOUNT_HOMEPAGE", homePage);
        mapToSubmit.put("EDUCATION_DATAMAP_ACCOUNT_NAME", name);

        name = quizzConnectionData.getActorName();
        mail = quizzConnectionData.getActorMail();
        mapToSubmit.put("EDUCATION_DATAMAP_ACTOR_NAME", name);
        mapToSubmit.put("EDUCATION_DATAMAP_ACTOR_MBOX", mail);

        mapToSubmit.put("EDUCATION_DATAMAP_GROUPING_ID", "http://grouping.example/app/com.example.kiosk.hd");

        // Child records get the activity ID plus the child object ID, so "act" and "q1" give
        // "act-q1"; scoreSubmit therefore needs a non-null score.
        objectId = type == QuizzSubmitRequestType.startSubmit || type == QuizzSubmitRequestType.endSubmit ? _activityID : _activityID + "-" + submitScore.getObjectId();
        mapToSubmit.put("EDUCATION_DATAMAP_OBJECT_ID", objectId);

        if (type == QuizzSubmitRequestType.scoreSubmit) {
            // Child records point to the activity as parent.
            mapToSubmit.put("EDUCATION_DATAMAP_PARENT_ID", _activityID);
        }

        // Start and end records carry the activity name and description; child records use the
        // child display name and question instead.
        if (type != QuizzSubmitRequestType.scoreSubmit) {
            mapToSubmit.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME", _activityName);
            mapToSubmit.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION", _activityDescription);
            if (type == QuizzSubmitRequestType.endSubmit) {
                String maxTries;
                // Unlimited attempts are reported as "infinite" for both remaining and maximum
                // tries, otherwise as the current counts.
                if(_attemptType == QuizAttemptType.INFINITE) {
                    maxTries = "infinite";
                    mapToSubmit.put("EDUCATION_DATAMAP_OBJECT_REMAINING_TRIES", "infinite");
                } else {
                    mapToSubmit.put("EDUCATION_DATAMAP_OBJECT_REMAINING_TRIES", Integer.toString(_remainingTries));
                    maxTries = Integer.toString(_maxAttempts);
                }
                mapToSubmit.put("EDUCATION_DATAMAP_OBJECT_MAXIMUM_TRIES", maxTries);
            }
        } else if (submitScore != null) {
            mapToSubmit.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME", submitScore.getDisplayName());
            mapToSubmit.put("EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION", submitScore.getQuestion());
        }

        mapToSubmit.put("EDUCATION_DATAMAP_VERB_ID", requestType);
        mapToSubmit.put("EDUCATION_DATAMAP_VERB_DISPLAY", requestTypeAsString);

        // Result fields appear only when a score is given, so a start record has none; score
        // values are included only for scoring results.
        if (submitScore != null) {
            mapToSubmit.put("EDUCATION_DATAMAP_RESULT_SUCESS", submitScore.isCorrect());
            mapToSubmit.put("EDUCATION_DATAMAP_RESULT_REPONSE", submitScore.getResultsNames());
            mapToSubmit.put("EDUCATION_DATAMAP_RESULT_COMPLETION", submitScore.isCompleted());
            if (submitScore.requireScore()) {
                mapToSubmit.put("EDUCATION_DATAMAP_RESULT_SCORE", submitScore.getScore());
                mapToSubmit.put("EDUCATION_DATAMAP_RESULT_SCORE_MIN", submitScore.getMinScore());
                mapToSubmit.put("EDUCATION_DATAMAP_RESULT_SCORE_MAX", submitScore.getMaxScore());
            }
            // Only child records carry the interaction pattern.
            if (type == QuizzSubmitRequestType.scoreSubmit) {
                mapToSubmit.put("EDUCATION_DATAMAP_OBJECT_INTERACTION", submitScore.getInteractionPattern());
            }
        }

        return mapToSubmit;
    }

    /**
     * Chooses which action list to run after a submit: success actions on success, bad-try actions
     * after a failure that still leaves NOT_FIRST or INFINITE, and fail actions once a failure has
     * reached NO_MORE.
     */
    private void performEndActions(boolean result) {
        String sActionArg = "";
        if (result == true) {
            sActionArg = "successActions";

        } else if (_attemptType == QuizAttemptType.NOT_FIRST || _attemptType == QuizAttemptType.INFINITE) {
            sActionArg = "badTryActions";
        } else {
            sActionArg = "failActions";
        }


        if (!TextUtils.isEmpty(sActionArg)) {
            List<AveActionDescription> actions = getLayoutElementDescription().getAveActionDescriptionFromType(sActionArg);
            // Actions run only when the description holds a non-empty list for the chosen type.
            if (actions != null && actions.size() > 0) {
                performOnAveActions(actions);
            }
        }
    }
}
