/*
 * Shows a dialog for unlocking the app by payment link, store page or entered key, plus a
 * free-access button in some regions. newInstance packs the trialOver, error and progress flags
 * into the arguments, which onCreate and onCreateView read back. A key from the field or the check
 * button goes through submitKey, which checks its format, shows the pull-to-refresh progress and
 * runs PathSubmitTask with the key and the ANDROID_ID read in onViewCreated. The task's Boolean
 * result reaches handleResult, which stores the key on success. The free button's region comes
 * from the telephony country ISO, or from a FetchDataTask whose string result goes to
 * resultListener; after recreation, onActivityCreated reattaches whichever task the application
 * caches.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.elvaza.Stellio.Activities.CpaGamesActivity;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Helpers.SecurePreferences;
import com.elvaza.Stellio.Helpers.StellioBackupAgent;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.IntentUtils;
import com.elvaza.Stellio.Utils.ToastUtils;

public class PurchaseDialog extends DialogFragment implements View.OnClickListener, TaskListener {
    /**
     * Read from the arguments in onCreate; if it is still true when the dialog is dismissed,
     * onDismiss stops PlayingService and finishes the activity, so handleResult clears it before
     * dismissing on success.
     */
    public boolean trialOver;
    /**
     * The last submitted key, kept so handleResult stores the same text that was sent to the task,
     * not whatever the field holds later.
     */
    private String key;
    private EditText keyInput;
    View freeButton;
    /**
     * Whether the free button is shown; saved in onSaveInstanceState so a recreated dialog shows
     * it again without a new region check.
     */
    boolean showButton;

    /**
     * Used only as a progress indicator; it is created in onCreateView, so showError, submitKey
     * and the result handlers need the view to exist.
     */
    private uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefresh;

    /**
     * Also stores the message under "error", the key that onCreate(Bundle) reads back into error, and
     * stops the progress indicator.
     */
    public void showError(String message) {
        error = message;
        subTitle.setText(message);
        getArguments().putString("error", message);
        pullToRefresh.setRefreshing(false);
    }

    /**
     * Same as the three-argument form with the progress flag false.
     */
    public static PurchaseDialog newInstance(boolean trialOver, String error) {
        return newInstance(trialOver, error, false);
    }

    /**
     * s becomes the "progress" argument, which makes onCreateView start the progress indicator at
     * once.
     */
    public static PurchaseDialog newInstance(boolean trialOver, String error, boolean s) {
        PurchaseDialog frag = new PurchaseDialog();
        Bundle args = new Bundle();
        args.putBoolean("trialOver", trialOver);
        args.putString("error", error);
        args.putBoolean("progress", s);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The cast assumes the host is MainActivity; with no activity attached nothing is stopped.
        if ((getActivity() != null) && (trialOver)) {
            MainActivity activity = (MainActivity) getActivity();
            activity.stopService(new Intent(activity, PlayingService.class));
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trialOver = getArguments().getBoolean("trialOver");
        // Reading error from the arguments lets a message written by showError survive recreation.
        error = getArguments().getString("error");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Kept for submitKey, which sends it as the second task parameter, so keys can only be
        // submitted after the view exists.
        androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Case-insensitive linear search, so "ru" matches "RU"; code must be non-null, since
     * equalsIgnoreCase is called on it.
     */
    private static boolean isCountryCode(String code) {
        for(String c : countryCodes) {
            if (code.equalsIgnoreCase(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Country ISO codes whose match enables the free button, both in detectRegion and in
     * resultListener.
     */
    private static final String[] countryCodes = {"AZ", "AM", "BY", "KZ", "KG", "MD", "RU", "TJ", "TM", "UZ", "UA"};
    /** -1 - exclude, 0 - no info, 1 - include */
    public static int detectRegion(Context context) {
        // The network country wins and the SIM country is the fallback when the network ISO is
        // null or not two characters; e.g. a SIM "ua" gives 1, a SIM "de" gives -1, and neither
        // gives 0.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager.getNetworkCountryIso();
        if(iso == null || iso.length() != 2) {
            iso = manager.getSimCountryIso();
        }
        if(iso != null && iso.length() == 2) {
            return isCountryCode(iso) ? 1 : -1;
        }
        return 0;
    }
    private String androidId, error;
    private TextView subTitle;
    /**
     * True while a PathSubmitTask runs, so submitKey starts only one check; cleared by
     * handleResult and onError, and restored in onActivityCreated.
     */
    private boolean checking;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before any content is added, so this comes before
        // inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.dialog_buy, container, false);
        keyInput= (EditText) v.findViewById(R.id.editNewPlaylist);
        v.findViewById(R.id.buttonOnSite).setOnClickListener(this);
		v.findViewById(R.id.textOnSite).setOnClickListener(this);
        v.findViewById(R.id.buttonGooglePlay).setOnClickListener(this);
        v.findViewById(R.id.buttonCheck).setOnClickListener(this);
        TextView linked = (TextView) v.findViewById(R.id.textLinked);
        linked.setOnClickListener(this);
        linked.setText(Html.fromHtml("<u>" + getString(R.string.bound_keyq)+ "</u>"));
        subTitle = (TextView) v.findViewById(R.id.textSubTitle);
        // A passed error replaces the default subtitle, which otherwise depends on trialOver.
        if (error != null) {
            subTitle.setText(error);
        } else {
            subTitle.setText(trialOver ? R.string.trial_is_expired : R.string.choose_payment);
        }
        freeButton = v.findViewById(R.id.buttonFree);
        uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer header = new uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer();
        pullToRefresh = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(getActivity(),
                new uk.co.senab.actionbarpulltorefresh.library.Options.Builder().headerTransformer(header).headerLayout(R.layout.dialog_header).build(),
                (FrameLayout) v.findViewById(R.id.ptr_container));
        // A color of 0 leaves the header's default progress color.
        int color = PlaybackFragment.currentColor;
        if(color != 0) header.setProgressBarColor(color);
        keyInput.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Done, Go and Next all submit; any other action returns false so the
                // default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    submitKey();
                    return true;
                }
                return false;
            }
        });
        if(getArguments().getBoolean("progress")) {
            pullToRefresh.setRefreshing(true);
			DebugLog.logError("start progress in PurchaseDialog");
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only showButton is saved; checking is rebuilt in onActivityCreated from the cached task
        // instead.
        outState.putBoolean("showButton", showButton);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Recreated: no region check is made; a cached PathSubmitTask means a key check was
        // running, so checking and the progress indicator come back and results reach this dialog,
        // while a FetchDataTask gets resultListener back.
        if(savedInstanceState != null) {
            showButton = savedInstanceState.getBoolean("showButton", false);
            if(showButton) {
                freeButton.setOnClickListener(this);
                freeButton.setVisibility(View.VISIBLE);
            }
            ActivityTask task = MyApplication.getInstance().getCacheTask();
            if(task != null) {
                if(task instanceof PathSubmitTask) {
                    checking = true;
                    task.setListener(this);
                    pullToRefresh.setRefreshing(true);
                } else if(task instanceof FetchDataTask){
                    task.setListener(resultListener);
                }
            }
        } else {
            // First creation: 1 shows the button at once, 0 asks FetchDataTask, and -1 leaves it
            // hidden.
            int region = detectRegion(getActivity());
            if(region == 1) {
                showButton = true;
                freeButton.setOnClickListener(this);
                freeButton.setVisibility(View.VISIBLE);
            } else if(region == 0) {
                FetchDataTask task = new FetchDataTask(getActivity());
                task.setListener(resultListener);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Kept apart from the dialog's own onResult, which casts to Boolean, because the lookup
     * returns a country String.
     */
    private final TaskListener resultListener = new TaskListener() {
        @Override
        public void onResult(Object result) {
            onTrialResult((String) result);
        }

        public void onTrialResult(String result) {
            if(isCountryCode(result)) {
                // Set even when detached so onSaveInstanceState still saves it; the view is
                // touched only while the fragment is attached.
                showButton = true;
                if(isAdded() && getActivity() != null) {
                    freeButton.setOnClickListener(PurchaseDialog.this);
                    freeButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // A failed lookup leaves the free button hidden.
        @Override
        public void onError(String error) {
        }
    };

    final void submitKey() {
        InputMethodManager get = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the checking guard, so it closes even when a check is
        // already running.
        get.hideSoftInputFromWindow(keyInput.getWindowToken(), 0);

        if(checking) return;
        key = keyInput.getText().toString();
        // The task gets its parameters in the order key, androidId.
        if(isValidKey(key)) {
            pullToRefresh.setRefreshing(true);
            checking = true;
            PathSubmitTask task = new PathSubmitTask(getActivity());
            task.setListener(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key, androidId);
        } else {
            ToastUtils.showToast(getString(R.string.error) + ": Key is invalid", getActivity());
        }
    }

    @Override
    public void onResult(Object result) {
        // Only PathSubmitTask reports here; FetchDataTask results go to resultListener.
        handleResult((Boolean) result);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonOnSite:
            case R.id.textOnSite:
                // The tracking values come from preferences, with fixed defaults when unset.
                SharedPreferences prefs = SettingsFragment.getPreferences((Context) getActivity());
                startActivity(IntentUtils.getUrlIntent("http://vendor.example/buy/?utm_source=" + prefs.getString("utm_source", "stellio") + "&utm_medium=" + prefs.getString("utm_medium", "app")));
                break;
            case R.id.buttonGooglePlay:
                startActivity(IntentUtils.getMarketIntent(getActivity(), "com.elvaza.unlocker"));
                break;
            case R.id.textLinked:
                BoundKeyDialog.newInstance(false).show(getActivity().getSupportFragmentManager(), "BoundKeyDialog");
                break;
            case R.id.buttonCheck:
                submitKey();
                break;
            case R.id.buttonFree:
                startActivity(new Intent(getActivity(), CpaGamesActivity.class));
                break;
        }
    }

    /**
     * A 19-character key must split into exactly 4 dash-separated parts, e.g.
     * "ABCD-EFGH-IJKL-MNOP" (4×4 letters + 3 dashes); an 11-character key is accepted with no
     * further check; null and any other length fail.
     */
    private static boolean isValidKey(String key) {
        if(key != null && key.length() == 19) {
            return key.split("-").length == 4;
        } else if (key != null && key.length() == 11){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes three entries to SecurePreferences and then requests a backup so the stored
     * activation is included.
     */
    public static void storePromo(Context context, String key) {
        SecurePreferences p = new SecurePreferences(context);
        p.put("promo", "ok");
        p.put("code", key);
        p.put("from", "purchase");
        StellioBackupAgent.requestBackup(context);

    }

    /**
     * checking is cleared before the attachment test, so a result that arrives while the view is
     * detached still allows a later submit. On success the key is stored before dismissAllowingStateLoss() is called and
     * BoundKeyDialog is shown.
     */
    public void handleResult(Boolean ok) {
        checking = false;
        if(!isAdded() || getActivity() == null) return;
        pullToRefresh.setRefreshing(false);
        if (ok) {
            MainActivity activity = (MainActivity) getActivity();
            // The trial block in the menu is hidden and pendingFlag is raised before the key is
            // stored.
            activity.menuFragment.hideTrialBlock();
            MyApplication.getInstance().pendingFlag = true;
            storePromo(activity, key);
            ToastUtils.showToast(R.string.successfully, activity);
            // Cleared before dismissing so onDismiss does not stop playback and finish the
            // activity.
            trialOver = false;
            dismissAllowingStateLoss();
            // Shown through the activity's manager, since this fragment is being dismissed.
            BoundKeyDialog.newInstance(true).show(activity.getSupportFragmentManager(), "BoundKeyDialog");
        } else {
            ToastUtils.showToast(getString(R.string.error) + ": The key already has been activated or invalid", getActivity());
        }
    }

    @Override
    public void onError(String message) {
		// Mirrors handleResult: checking is cleared before the attachment test so a later submit
		// is possible.
		checking = false;
        if(!isAdded() || getActivity() == null) return;
        pullToRefresh.setRefreshing(false);
        ToastUtils.showToast(getString(R.string.error) + ": " + message, getActivity());
    }
}
