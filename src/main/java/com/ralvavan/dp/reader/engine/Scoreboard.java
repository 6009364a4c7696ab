/*
 * Shows a game's high scores in an AlertDialog, with a footer row where the player types a name
 * beside the new score. The constructor loads the stored scores for the game id, sorts them and
 * builds the views. show() must run before any submit, because submitting reads the dialog's Save
 * button. A submit, from Save or from the keyboard's editor action, persists the score, adds it to
 * the shown list, re-sorts, removes the form and hides the keyboard. Closing or cancelling the
 * dialog calls the listener's sendDidSaveScore.
 */
package com.ralvavan.dp.reader.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Highscore;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.Collections;
import java.util.List;

public class Scoreboard {
    private AlertDialog _dialog;
    private LinearLayout _contents;
    private LinearLayout _scoreForm;
    private EditText _nameView;
    private TextView _scoreView;
    private ListView _listView;
    private Context _context;
    private List<Highscore> _list;
    private AFGenAdapter<Highscore> _adapter;
    private InputMethodManager _inputManager;
    private long _score;
    private ScoreboardListener _scoreboardListener;
    private String _gameId;
    /**
     * Set by the first submit and never cleared, so later Save taps or editor actions return early
     * and the score is stored once per instance.
     */
    private boolean _submitted;

    public Scoreboard(Context context, String gameId, ScoreboardListener scoreboardListener, long score) {
        this._context = context;
        this._gameId = gameId;
        this._scoreboardListener = scoreboardListener;
        this._score = score;
        this._inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This list backs the adapter, and addScore and sort change it in place, so the adapter
        // shows new rows without the list being reloaded.
        this._list = ReaderPersistance.getInstance().getHighscores(this._gameId);
        // Ordered by Highscore's natural ordering, the same order sort() restores after each
        // submit.
        Collections.sort(this._list);
        this._adapter = new AFGenAdapter<Highscore>(this._context, this._list, HighscoreItem.class);
        this.buildUI();
    }

    private void buildUI() {

        // Create and seting up the listView
        this._listView = new ListView(this._context);
        // Set layoutParams
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        this._listView.setLayoutParams(params);

        // Setting up the container for alertDialogContent
        this._contents = new LinearLayout(this._context);
        this._contents.setOrientation(LinearLayout.VERTICAL);
        this._contents.addView(this._listView);
        LinearLayout.LayoutParams paramsContents = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this._contents.setLayoutParams(paramsContents);

        /*****************************************************/
        // Setting up the score form
        this._scoreForm = new LinearLayout(this._context);

        this._nameView = new EditText(this._context);

        LinearLayout.LayoutParams paramsForMargin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        paramsForMargin.setMargins(0, 0, 25, 0);
        LinearLayout.LayoutParams paramsEditText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        this._nameView.setLayoutParams(paramsEditText);

        // set up nameView
        this._nameView.setSingleLine();
        this._nameView.setHint(R.string.afdpreaderengine_name_request);

        this._nameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        this._nameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, including Enter, submits the score; returning true consumes
                // the event.
                performSubmitScore();
                return true;
            }
        });

        // set up scoreView
        this._scoreView = new TextView(this._context);
        LinearLayout.LayoutParams paramsScoreTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsScoreTextView.setMargins(0, 0, Pixels.convertDipsToPixels(10), 0);
        this._scoreView.setLayoutParams(paramsScoreTextView);
        this._scoreView.setGravity(Gravity.RIGHT);
        this._scoreView.setTextSize(18.0f);

        // Add nameView and scoreView to the scoreForm
        this._scoreForm.addView(this._nameView);
        this._scoreForm.addView(this._scoreView);

        // Seting up this score to textView
        this._scoreView.setText(String.valueOf(this._score));

        // Add the score form to the footer of the listView
        this._listView.addFooterView(this._scoreForm);

        // Focus starts in the name field, so the player can type right away.
        this._nameView.requestFocus();

    }

    /**
     * Relies on _dialog, which is set in show(). The _submitted flag, removing the footer and
     * disabling Save stop the same score from being submitted again.
     */
    private void performSubmitScore() {
        if (this._submitted) {
            return;
        }
        this._submitted = true;
        // remove the footer
        this._listView.removeFooterView(this._scoreForm);
        // disable button save
        final Button button = this._dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (button != null) {
            button.setEnabled(false);
        }

        // save the highscores
        ReaderPersistance.getInstance().addHighcore(this._gameId, new Highscore(this._nameView.getText().toString(), this._score));
        // The score is written to persistence and added to the in-memory list as two separate
        // steps, so the dialog updates without reading scores back.
        this.addScore(this._nameView.getText().toString(), this._score);
        // Sorting also calls notifyDataSetChanged, so the new row appears in its ranked place.
        this.sort();
        // The keyboard is hidden using the name field's window token, because the form that held
        // the focus has just been removed.
        this._inputManager.hideSoftInputFromWindow(this._nameView.getWindowToken(), 0);
    }

    private void scrollToBottom() {
        this._listView.post(new Runnable() {

            @Override
            public void run() {
                // Posted so it runs after the list has laid out with its adapter. _adapter counts
                // only score rows, so this selects the last score, not the footer form.
                Scoreboard.this._listView.setSelection(Scoreboard.this._adapter.getCount() - 1);

            }
        });
    }

    /**
     * <p>
     * addScore.
     * </p>
     * 
     * @param name
     *            a {@link java.lang.String} object.
     * @param score
     *            a long.
     */
    public void addScore(String name, long score) {
        // Adds the score without notifying the adapter; call sort() afterwards to refresh the
        // view.
        this._list.add(new Highscore(name, score));
    }

    /**
     * <p>
     * show.
     * </p>
     */
    public void show() {
        // buildUI added the footer before this setAdapter call, the order ListView needs on older
        // platform levels.
        this._listView.setAdapter(this._adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this._context);
        builder.setView(Scoreboard.this._contents).setTitle(R.string.afdpreaderengine_scores).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Scoreboard.this._scoreboardListener.sendDidSaveScore();
            }
        }).setNegativeButton(R.string.afdpreaderengine_dialog_btn_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Scoreboard.this._scoreboardListener.sendDidSaveScore();
            }
        }).setNeutralButton("Save", null);

        this._dialog = builder.create();
        this._dialog.show();
        Window window = this._dialog.getWindow();
        // Clearing these flags lets the name field inside the dialog open the soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The click listener is attached after show(), replacing the builder's null one, so
        // tapping Save submits without closing the dialog.
        this._dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Scoreboard.this.performSubmitScore();
            }
        });
        this.scrollToBottom();

    }

    /**
     * <p>
     * sort.
     * </p>
     */
    public void sort() {
        // Re-sorts after addScore has appended out of order, then tells the adapter to redraw.
        Collections.sort(this._list);
        this._adapter.notifyDataSetChanged();
    }

    public interface ScoreboardListener {
        void sendDidSaveScore();
    }
}
