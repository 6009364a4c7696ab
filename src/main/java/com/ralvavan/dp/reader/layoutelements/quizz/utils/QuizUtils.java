package com.ralvavan.dp.reader.layoutelements.quizz.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;

/**
 * Class with utilitary functions to simplify some actions on Quizzes elements.
 */
public class QuizUtils {

    /**
     * Every stored key is a base key, then the separator, then the user key, so each user's data
     * stays apart under the same element id: user "u1" saves under "quizSaveKey_u1".
     */
    private static final String QUIZ_CLOSE_TIME_KEY = "quizCloseTimeKey";
    private static final String QUIZ_UTILS_ID = "quizUtilsID";
    private static final String QUIZ_SAVE_KEY = "quizSaveKey";
    private static final String QUIZ_ATTEMPTS_KEY = "quizAttemptsKey";
    private static final String QUIZ_AUTO_SAVE_KEY = "quizAutoSaveKey";
    private static final String QUIZ_REMAINING_TRIES_KEY = "quizRemainingTriesKey";
    private static final String QUIZ_AUTO_SAVE_TIME_KEY = "quizAutoSaveTimeKey";
    private static final String QUIZ_SEPARATOR = "_";

    private static QuizUtils _instance;
    private String _userPersistanceKey;
    private Context _context;
    private boolean _hasAlertForMissingLRSInfo = false;

    /**
     * Constructor for class QuizUtils.
     *
     * @param c the context used to show alerts
     */
    private QuizUtils(Context c) {
        super();
        _context = c;
    }

    public static QuizUtils getInstance(Context c) {

        // Only the context from the first call is kept and used for alerts. Later contexts are
        // ignored until releaseInstance clears the instance.
        if (_instance == null) {
            _instance = new QuizUtils(c);
        }

        return _instance;
    }

    /**
     * Utility function to retrieve the current timestamp
     *
     * @return a String containing the current timestamp
     */
    private String getSaveTimestamp() {

        // The time is stored as a decimal string of milliseconds; mustAutoLoadQuiz parses it back
        // with Long.parseLong.
        return Long.toString(System.currentTimeMillis());
    }

    public static void releaseInstance() {

        // The close time is recorded before the instance is dropped, so the next session can
        // compare auto-save times against it. The user key goes with the instance and must be set
        // again.
        if (_instance != null) {
            _instance.saveReaderCloseTime();
            _instance = null;
        }
    }

    /**
     * Add the current time to LEPersistance to allow to auto load the quizzes inside publis.
     */
    private void saveReaderCloseTime() {
        LEPersistance.getInstance().addLEEntry(QUIZ_UTILS_ID, QUIZ_CLOSE_TIME_KEY + QUIZ_SEPARATOR + getUserPersistanceKey(), getSaveTimestamp());
    }

    /**
     * Save current time to the LEPersistance associated to an Identifier.
     * @param elementId         An Element Id.
     */
    public void autoSaveQuiz(String elementId) {

        // This stamp is compared with the last reader close time in mustAutoLoadQuiz.
        LEPersistance.getInstance().
                addLEEntry(elementId,
                        QUIZ_AUTO_SAVE_TIME_KEY + QUIZ_SEPARATOR + getUserPersistanceKey(),
                        getSaveTimestamp());
    }

    /**
     * Retrieves the remaining number of tries saved for this quiz.
     *
     * @param elementId An Element Id
     * @param defValue default value to return if there is no value associated with this key
     * @return the saved value, or defValue if no value was associated with the specified key
     */
    public int getRemainingTries(String elementId, int defValue) {

        return LEPersistance.getInstance().
                getLEEntry(elementId,
                        QUIZ_REMAINING_TRIES_KEY + QUIZ_SEPARATOR + getUserPersistanceKey(),
                        defValue);
    }

    /**
     * Getter for the Persistance Key.
     *
     * @return String of the Persistance Key.
     */
    public String getUserPersistanceKey() {

        // A null or empty key maps to "unknown", so data saved before a user key is set lands
        // under the "_unknown" suffix.
        return TextUtils.isEmpty(_userPersistanceKey) ? "unknown" : _userPersistanceKey;
    }

    /**
     * Retrieves the attempt status of the quiz by the user
     *
     * @param elementId         An Element Id
     * @return the status of the quiz attempt
     */
    public QuizAttemptType loadAttemptType(String elementId) {

        // When nothing is stored, the default of -1 gives UNKNOW.
        return QuizAttemptType.fromInt(
                LEPersistance.getInstance().getLEEntry(elementId,
                        QUIZ_ATTEMPTS_KEY + QUIZ_SEPARATOR + getUserPersistanceKey(),
                        -1));
    }

    /**
     * Retrieves the quiz save depending on the type of loading asked.
     *
     * @param elementId         An Element Id
     * @param touch             if true load quiz that has been touched, otherwise load quiz with autoSave
     * @return the current saved data for the Quiz
     */
    public String loadElementQuiz(String elementId, boolean touch) {

        // touch chooses the explicit-save slot over the auto-save slot; "" is returned when
        // nothing is stored.
        return LEPersistance.
                getInstance().
                getLEEntry(elementId,
                        (touch ? QUIZ_SAVE_KEY : QUIZ_AUTO_SAVE_KEY) + QUIZ_SEPARATOR + getUserPersistanceKey(),
                        "");
    }

    /**
     * Compares the save time of an element quiz with the close time of the last reader session to determine if the quiz should be loaded automatically.
     *
     * @param elementId         An Element Id
     * @return true if the quiz should be loaded automatically, false otherwise.
     */
    public boolean mustAutoLoadQuiz(String elementId) {

        // Missing entries default to -1. Close 1000 and auto-save 1500 gives true. With no
        // auto-save, -1 is never greater than a close time of -1 or more, so the result is false.
        // With no close time but an auto-save stamp present, the result is true.
        long readerCloseTime = Long.parseLong(LEPersistance.getInstance().getLEEntry(QUIZ_UTILS_ID,
                QUIZ_CLOSE_TIME_KEY + QUIZ_SEPARATOR + getUserPersistanceKey(),
                "-1"));
        long quizAutoSaveTime = Long.parseLong(LEPersistance.getInstance().getLEEntry(elementId,
                QUIZ_AUTO_SAVE_TIME_KEY + QUIZ_SEPARATOR + getUserPersistanceKey(),
                "-1"));
        return readerCloseTime < quizAutoSaveTime;
    }

    /**
     * To persist the data of the element
     *
     * @param elementId         An Element Id.
     * @param saveData      Data of the element.
     * @param touch         if true persist data when it has been touched,
     *                      otherwise persist data with autoSave.
     */
    public void saveElementQuiz(String elementId, String saveData, boolean touch) {

        // The auto-save slot is always overwritten, so it holds the latest data. The explicit slot
        // changes only on touched saves.
        if (touch) {
            LEPersistance.getInstance().addLEEntry(elementId,
                    QUIZ_SAVE_KEY + QUIZ_SEPARATOR + getUserPersistanceKey(),
                    saveData);
        }

        LEPersistance.getInstance().addLEEntry(elementId,
                QUIZ_AUTO_SAVE_KEY + QUIZ_SEPARATOR + getUserPersistanceKey(),
                saveData);
    }

    /**
     * Saves the quiz attempt data
     *
     * @param elementId         An Element Id
     * @param attemptType   the status of the quiz attempt
     * @param remainingTries the number of remaining tries
     */
    public void saveQuiz(String elementId, final QuizAttemptType attemptType, final int remainingTries) {

        // The attempt type is stored as its int code, which fromInt reads back.
        LEPersistance.getInstance().
                addLEEntry(elementId,
                        QUIZ_ATTEMPTS_KEY + QUIZ_SEPARATOR + getUserPersistanceKey(),
                        attemptType.getAttemptType());
        LEPersistance.getInstance().
                addLEEntry(elementId,
                        QUIZ_REMAINING_TRIES_KEY + QUIZ_SEPARATOR + getUserPersistanceKey(),
                        remainingTries);
    }

    /**
     * Setter for the Persistance Key.
     * @param key   A user key.
     */
    public void setUserPersistanceKey(String key) {
        _userPersistanceKey = key;
    }

    /**
     * Show an alert to tell to user that there are missing LRS informations.
     * @param quizzData     Tincan JSON connexion data.
     */
    public void showPopupMissingLRSInfo(QuizzConnectionData quizzData) {
        // The alert is shown at most once per instance; the flag is raised before the dialog is
        // built. A null quizzData does not raise the flag.
        if (quizzData != null && !_hasAlertForMissingLRSInfo) {
            _hasAlertForMissingLRSInfo = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            String message;
            String missingInfo = "";

            String endPoint = quizzData.getEndPoint();
            String password = quizzData.getPassword();
            String userName = quizzData.getUserName();
            String actorMail = quizzData.getActorMail();
            String actorName = quizzData.getActorName();

            // Each empty field adds its own line to the list of missing items.
            missingInfo += TextUtils.isEmpty(endPoint) ? "\n - " + _context.getResources().getString(R.string.afdpreaderengine_lequiz_lrs_endpoint) : "";
            missingInfo += TextUtils.isEmpty(userName) ? "\n - " + _context.getResources().getString(R.string.afdpreaderengine_lequiz_lrs_username) : "";
            missingInfo += TextUtils.isEmpty(password) ? "\n - " + _context.getResources().getString(R.string.afdpreaderengine_lequiz_lrs_password) : "";

            missingInfo += TextUtils.isEmpty(actorName) ? "\n - " + _context.getResources().getString(R.string.afdpreaderengine_lequiz_student_name) : "";
            missingInfo += TextUtils.isEmpty(actorMail) ? "\n - " + _context.getResources().getString(R.string.afdpreaderengine_lequiz_student_email) : "";

            if (!TextUtils.isEmpty(missingInfo)) {
                message = _context.getResources().getString(R.string.afdpreaderengine_lequiz_missing_informations) + missingInfo;

                builder.setTitle(_context.getResources().getString(R.string.afdpreaderengine_lequiz_missing_informations_title));
                builder.setMessage(message);
                builder.setPositiveButton(_context.getResources().getString(R.string.playerscreen_dialog_button_ok), null);

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
