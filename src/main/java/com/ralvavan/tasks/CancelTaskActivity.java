/*
 * Asks the user to confirm cancelling a task, then closes. A yes/no dialog is shown over an empty
 * layout. On yes, the task id is read from the launching intent's extras, the task is looked up
 * through TasksManagerProxy, and the head of the found task is cancelled. Every dialog outcome
 * ends the activity.
 */
package com.ralvavan.tasks;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.ralvavan.framework.R;
import com.ralvavan.utils.DialogUtils;

/**
 * Activity which allows you to cancel a task
 * You should have a task id in bundle's extras to identify the task you want to cancel.<br>
 * Use it like this<code><pre>
 * Intent intent = new Intent(this, CancelTaskActivity.class);
 * intent.putExtra("TASK_ID", taskId);
 * startActivity(intent);
 * </pre></code>
 *
 */
public class CancelTaskActivity extends Activity {

    /**
     * Empty layout used only as the content view behind the dialog.
     */
    LinearLayout _root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        _root = new LinearLayout(this);

        setContentView(_root);

        DialogUtils.showSimpleQuestionDial(this,
                android.R.drawable.ic_dialog_alert,
                getResources().getString(android.R.string.dialog_alert_title),
                getResources().getString(R.string.confirm_cancel),
                getResources().getString(R.string.yes),
                getResources().getString(R.string.no),
                new DialogUtils.SimpleQuestionListener(){
                    @Override
                    public void dialogResponse(boolean bResponse, Object source) {

                        // On no, nothing is looked up and only finish runs below.
                        if(bResponse == true)
                        {
                            Bundle extras = getIntent().getExtras();

                            // Stays null when the TASK_ID extra is absent, and that null is still
                            // passed to find.
                            Long taskId = null;
                            if(extras.containsKey("TASK_ID"))
                            {
                                taskId = extras.getLong("TASK_ID");
                            }

                            TasksManagerProxy.getInstance(CancelTaskActivity.this).find(taskId, new TasksManagerProxy.SearchTaskRequestListener() {

                                @Override
                                public void onTaskRequestReturned(Task<?, ?, ?> retrievedTask) {
                                    // A lookup that finds nothing leaves all tasks untouched.
                                    if(retrievedTask != null)
                                    {
                                        retrievedTask.head().cancel(false);
                                    }
                                }
                            });
                        }

                        // Reached for both answers, so the activity closes once the dialog is
                        // answered.
                        finish();
                    }

                    @Override
                    public void dialogCancelled(Object source)
                    {
                        // Dismissing the dialog without answering also closes the activity without
                        // cancelling anything.
                        finish();
                    }
                }, "CANCEL_TASK");

        super.onCreate(savedInstanceState);
    }
}
