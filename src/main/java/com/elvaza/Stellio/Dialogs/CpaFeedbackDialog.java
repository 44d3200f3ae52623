/*
 * Collects an email and a message, checks them, saves the email to preferences and sends both
 * through a background LoginTask while the pull-to-refresh header shows progress. The sending flag
 * is set when a task starts. onResult or onError clears it, and both report back through
 * TaskListener. After the dialog is recreated, onActivityCreated reattaches to the task cached on
 * the application object and restores the progress state.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.ToastUtils;

import uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class CpaFeedbackDialog extends DialogFragment implements View.OnClickListener, TaskListener {

    private EditText emailEdit;
    private EditText messageEdit;
    private PullToRefreshAttacher pullToRefresh;
    /**
     * True from task start until onResult or onError; while set, onClick ignores taps so a second
     * task cannot start.
     */
    private boolean sending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // request a window without the title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_cpa_feedback, container, false);
        emailEdit = (EditText) view.findViewById(R.id.editEmail);
        messageEdit = (EditText) view.findViewById(R.id.editMessage);
        view.findViewById(R.id.buttonDelete).setOnClickListener(this);
        DialogHeaderTransformer headerTransformer = new DialogHeaderTransformer();
        // In this code the attacher only serves as a progress indicator, toggled through
        // setRefreshing on the ptr_container frame.
        pullToRefresh = new PullToRefreshAttacher(getActivity(),
                new Options.Builder().headerTransformer(headerTransformer).headerLayout(R.layout.dialog_header).build(),
                (FrameLayout) view.findViewById(R.id.ptr_container));
        // A currentColor of 0 is skipped, so the header keeps the transformer's default color.
        if (PlaybackFragment.currentColor != 0)
            headerTransformer.setProgressBarColor(PlaybackFragment.currentColor);

        // Pre-fills the email saved by onClick; empty on first use.
        String savedEmail = SettingsFragment.getPreferences((Context) getActivity()).getString("cpa_email", "");
        emailEdit.setText(savedEmail);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A cached task is looked up only when state is restored; a cached task of any other type
        // is ignored.
        if (savedInstanceState != null) {
            // reattach to a feedback task that is still running
            ActivityTask task = MyApplication.getInstance().getCacheTask();
            if (task != null && task instanceof LoginTask) {
                sending = true;
                pullToRefresh.setRefreshing(true);
                task.setListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (sending)
            return;
        String email = emailEdit.getText().toString();
        String message = messageEdit.getText().toString();
        if (email.length() < 4 || !email.contains("@") || !email.contains(".")) {
            ToastUtils.showToast("Пожалуйста проверьте введенный email", getActivity());
            return;
        }
        if (message.length() < 10) {
            ToastUtils.showToast("Пожалуйста заполните поле сообщение", getActivity());
            return;
        }
        // commit writes synchronously, so the email is kept even if sending later fails.
        SettingsFragment.getPreferences((Context) getActivity()).edit()
                .putString("cpa_email", email)
                .commit();

        LoginTask task = new LoginTask(getActivity());
        task.setListener(this);
        // The thread pool executor lets this run alongside other AsyncTasks; the task receives
        // email first, then message.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{email, message});

        sending = true;
        pullToRefresh.setRefreshing(true);
    }

    /**
     * A null or false result counts as failure; the dialog stays open so the user can retry.
     */
    public void showResult(Boolean result) {
        sending = false;
        // sending is reset before this check, so a detached dialog still leaves a clean state; UI
        // calls need an attached activity.
        if (getActivity() == null || !isAdded())
            return;

        pullToRefresh.setRefreshing(false);
        if (result != null && result) {
            ToastUtils.showToast(R.string.successfully, getActivity());
            dismissAllowingStateLoss();
        } else {
            ToastUtils.showToast(getString(R.string.error) + ": Unknown", getActivity());
        }
    }

    @Override
    public void onError(String error) {
        sending = false;
        if (getActivity() == null || !isAdded())
            return;

        pullToRefresh.setRefreshing(false);
        ToastUtils.showToast(getString(R.string.error) + ": " + error, getActivity());
    }

    @Override
    public void onResult(Object obj) {
        // Assumes the task delivers a Boolean; any other type fails the cast.
        showResult((Boolean) obj);
    }

}
