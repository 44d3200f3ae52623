/*
 * Shows a two-option dialog that either binds the current user to a Google account or a VK id, or
 * signs the user in through one of them, depending on the boolean passed to newInstance. A click,
 * or the result of the Google account picker, builds a bind string such as "vk_<id>" and hands it
 * to startBinding. startBinding sends that string to a PathSubmitTask, together with the device
 * ANDROID_ID and, in bind mode only, a stored code. The task reports back through onResult or
 * onError. The inProgress and pendingBind fields carry state between the request and its result.
 */
package com.elvaza.Stellio.Dialogs;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Helpers.SecurePreferences;
import com.elvaza.Stellio.Helpers.StellioBackupAgent;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.ToastUtils;

import uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class BoundKeyDialog extends DialogFragment implements View.OnClickListener, TaskListener {
    /**
     * Blocks overlapping requests. startBinding sets it, and both onBindResult and onError clear
     * it before the isAdded check, so a detached dialog never stays locked.
     */
    private boolean inProgress;
    /**
     * Holds the "gp_…" or "vk_…" string of the request in flight; it is persisted under "bind"
     * only on sign-in success.
     */
    private String pendingBind;

    @Override
    public void onResult(Object result) {
        // A null result reaches onBindResult and is reported there as a failure.
        onBindResult((Boolean) result);
    }

    public static BoundKeyDialog newInstance(boolean bindElseAlready) {
        BoundKeyDialog d = new BoundKeyDialog();
        Bundle b = new Bundle();
        b.putBoolean("bindElseAlready", bindElseAlready);
        d.setArguments(b);
        return d;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // pullToRefresh is used by startBinding, onBindResult and onError, so any of them running
        // before this view setup would hit a null field.
        attacher = new DialogHeaderTransformer();

        pullToRefresh = new PullToRefreshAttacher(
                getActivity(),
                new Options.Builder()
                        .headerTransformer(attacher)
                        .headerLayout(R.layout.dialog_header)
                        .build(),
                (FrameLayout) view.findViewById(R.id.ptr_container));
        // The progress colour is read from PlaybackFragment.currentColor once, at view creation.
        attacher.setProgressBarColor(PlaybackFragment.currentColor);

    }

    private boolean bindElseAlready;//false - signing in, true - binding to existing user
    private DialogHeaderTransformer attacher;
    private PullToRefreshAttacher pullToRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires creation through newInstance, because getArguments() returns null when no
        // arguments were set.
        bindElseAlready = getArguments().getBoolean("bindElseAlready");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, hence before the
        // view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.dialog_bound_key, container, false);
        View linearGoogle = v.findViewById(R.id.linearGoogle);
        linearGoogle.setOnClickListener(this);

        View linearVk = v.findViewById(R.id.linearVk);
        linearVk.setOnClickListener(this);

        TextView text = (TextView) v.findViewById(R.id.textBound);
        if (bindElseAlready)
            text.setText(getString(R.string.bind_for_sec));
        else
            text.setText(getString(R.string.sign_in_bound));


        return v;
    }

    private void startBinding(String bind) {
        // Repeats onClick's guard, because onActivityResult and bindVk reach here without passing
        // through onClick.
        if (inProgress)
            return;
        inProgress = true;
        pendingBind = bind;
        pullToRefresh.setRefreshing(true);

        final String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // In sign-in mode code stays null, so the task receives null as its first element.
        String code = null;
        if (bindElseAlready) {
            SecurePreferences sp = new SecurePreferences(getActivity());
            code = sp.getString("code");
        }

        PathSubmitTask pathSubmitTask = new PathSubmitTask(getActivity());
        pathSubmitTask.setListener(this);
        // Argument order is code, device id, bind string. THREAD_POOL_EXECUTOR runs the task
        // alongside other AsyncTasks instead of queueing it on the serial default executor.
        pathSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{code, android_id, bind});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored. A chosen account named X becomes
        // the bind string "gp_X".
        if (requestCode == 423 && resultCode == MainActivity.RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            startBinding("gp_" + accountName);
        }
    }

    @Override
    public void onClick(View v) {
        if (inProgress)
            return;
        switch (v.getId()) {
            case R.id.linearGoogle:
                try {
                    // Limits the picker to accounts of type "com.google", with no preselected
                    // account.
                    Intent intent = AccountPicker.newChooseAccountIntent(null,null, new String[]{"com.google"},
                            false, null, null, null, null);
                    // 423 is the request code checked in onActivityResult
                    startActivityForResult(intent, 423);
                } catch (ActivityNotFoundException exc) {
                    // Thrown when no activity can handle the picker intent; no request starts and
                    // inProgress is left unchanged.
                    ToastUtils.showToast(getString(R.string.error) + ": " + exc.getMessage(),
                            getActivity());
                    return;
                }
                break;
            case R.id.linearVk:
                UserSession se = UserSession.getInstance();
                // A logged-in session binds at once, e.g. userId 12345 gives "vk_12345". Otherwise
                // only the VK login is opened, and bindVk is the public entry that starts binding
                // with a user id.
                if (se.isLoggedIn()) {
                    startBinding("vk_" + se.userId);
                } else {
                    ((MainActivity) getActivity()).menuFragment.openVkLogin();
                }
                break;
        }
    }

    public void bindVk(long user_id) {
        startBinding("vk_" + user_id);
    }

    public void onBindResult(Boolean result) {
        inProgress = false;
        // The task can finish after the dialog is gone, so UI work is skipped then.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        pullToRefresh.setRefreshing(false);
        // Null and false both give the same generic message, and the dialog stays open for another
        // try.
        if (result == null || !result) {
            ToastUtils.showToast(getString(R.string.error) + ": Unknown error",
                    getActivity());
        } else {
            if (bindElseAlready) {
                dismissAllowingStateLoss();
                ToastUtils.showToast(getString(R.string.successfully), getActivity());
            } else {//sign in
                // Sign-in success hides the trial block and stores three values before requesting
                // a backup.
                MainActivity activity = (MainActivity) getActivity();
                activity.menuFragment.hideTrialBlock();

                SecurePreferences sp = new SecurePreferences(activity);
                sp.put("promo", "ok");
                sp.put("bind", pendingBind);
                sp.put("from", "purchase");

                // Requested after the preference writes, so the backup request follows the stored
                // values.
                StellioBackupAgent.requestBackup(activity);
                ToastUtils.showToast(R.string.successfully, activity);

                // Set before dismissal; the flag is read elsewhere in the application.
                MyApplication.getInstance().pendingFlag = true;
                dismissAllowingStateLoss();
                // An open PurchaseDialog, found by its tag, gets trialOver cleared and dismissAllowingStateLoss() called.
                PurchaseDialog pd = (PurchaseDialog) activity.getSupportFragmentManager()
                        .findFragmentByTag("PurchaseDialog");
                if (pd != null) {
                    pd.trialOver = false;
                    pd.dismissAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onError(String errorMessage) {
        inProgress = false;
        if (!isAdded() || getActivity() == null) {
            return;
        }

        ToastUtils.showToast(getString(R.string.error) + ": " + errorMessage,
                getActivity());
        // Unlike onBindResult, the message is shown before the progress header is hidden.
        pullToRefresh.setRefreshing(false);
    }

}
