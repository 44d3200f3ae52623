/*
 * Shows one offer from a parcelled CpaGameData and runs the action its method string selects:
 * emailing an account ("mail"), opening a URL ("browser", "install"), posting a repost ("repost")
 * or joining a group ("vk_group"). The background tasks report back through TaskListener objects,
 * which stop the pull-to-refresh header that serves as the progress indicator and then show a
 * toast. Each action that starts work calls startCpaCheck, which saves the "need_check_cpa" flag
 * and may schedule a repeating alarm to PlayingService. The static schedule and cancel helpers and
 * scheduleRepostCheck all build the same PendingIntent, so they replace or cancel one shared
 * alarm.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.Stellio.Activities.CpaGamesActivity;
import com.elvaza.Stellio.Activities.LoginActivity;
import com.elvaza.Stellio.Datas.CpaGameData;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.ObjectRunnable;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.GeneralUtils;
import com.elvaza.Stellio.Utils.IntentUtils;
import com.elvaza.Stellio.Utils.ScreenUtils;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.vk.AdApi;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * The dialog is its own click handler, and onClick branches on gameData's method string in the
 * same order that onCreateView uses to label the button.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class CpaGameDialog extends DialogFragment implements View.OnClickListener
{
    /**
     * Runs only after a successful repost or a successful group join, and only after the dialog
     * has been dismissed.
     */
    Runnable onDoneListener;

    private CpaGameData gameData;
    private EditText editTextAccount;
    /**
     * Created in onCreateView and used only as a busy indicator, so every listener that touches it
     * needs the view to exist first.
     */
    uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefresh;
    /**
     * Receives a Boolean from AccountTask; null or false counts as failure and leaves the dialog
     * open so the user can send again.
     */
    private final TaskListener mailTaskListener=new TaskListener()
    {
        @Override
        public void onResult(Object result)
        {
            handleMailResult((Boolean)result);
        }

        public void handleMailResult(Boolean result)
        {
            // The task can finish after the dialog is gone, so the result is dropped rather than
            // touching a missing activity.
            if (getActivity()==null || isDetached())
                return;
            CpaGameDialog.this.pullToRefresh.setRefreshing(false);
			if (result!=null && result)
            {
                ToastUtils.showToast("Сообщение успешно отправлено", getActivity());
                CpaGameDialog.this.dismissAllowingStateLoss();
            }
            else
            {
                ToastUtils.showToast("Неизвестная ошибка, попробуйте отправить заного", getActivity());
            }
        }

        @Override
        public void onError(String err)
        {
            if (getActivity()==null || isDetached())
				return;
            ToastUtils.showToast("Ошибка: "+err, getActivity());
            CpaGameDialog.this.pullToRefresh.setRefreshing(false);

        }
    };

    /**
     * Receives an Integer from CountTask; null or -1 means failure, and any other value is kept as
     * the id of the repost to check later.
     */
    private final TaskListener repostTaskListener=new TaskListener()
    {
        @Override
        public void onResult(Object result)
        {
            handleRepostResult((Integer)result);
        }

        public void handleRepostResult(final Integer result)
        {
            if (getActivity()==null || isDetached())
				return;
            pullToRefresh.setRefreshing(false);
			if (result!=null && result!=-1)
            {
                // Saving count 0 marks the repost as done, because onClick rejects a second repost
                // whenever "count_check_repost" is 0 or more. Storing the time and setting
                // "need_check_repost" lets later checks pick it up.
                SettingsFragment.getPreferences((Context) getActivity()).edit()
                        .putInt("id_check_repost", result)
                        .putInt("count_check_repost", 0)
                        .putLong("time_check_repost", System.currentTimeMillis())
                        .putBoolean("need_check_repost", true)
                        .commit();

                ToastUtils.showToast("Репост прошел успешно ", getActivity());
                CpaGameDialog.this.dismissAllowingStateLoss();
                if (onDoneListener!=null)
                    onDoneListener.run();
            }
            else
            {
                ToastUtils.showToast("Неизвестная ошибка, попробуйте заного", getActivity());
            }
        }

        @Override
        public void onError(String err)
        {
            if (getActivity()==null || isDetached())
                return;
			pullToRefresh.setRefreshing(false);
            // The error string "permission" is handled on its own and restarts authorization; any
            // other error only shows a toast.
            if (err.equals("permission"))
            {
                ToastUtils.showToast("Для доступа к этой функции нужно авторизоваться заного", getActivity());
                startVkAuth();
            }
			else
            {
                ToastUtils.showToast("Ошибка: "+err, getActivity());
            }

        }
    };

    public void setOnDoneListener(Runnable listener)
    {
        this.onDoneListener=listener;
    }
    /**
     * Reads the flag that startCpaCheck sets; if it was never stored, the result is false.
     */
    public static boolean isCpaCheckNeeded(Context con)
    {
        SharedPreferences prefs=SettingsFragment.getPreferences(con);
        return prefs.getBoolean("need_check_cpa", false);
    }
    /**
     * Does nothing unless the flag is set. The first run comes 1500 ms from now and then repeats
     * every 1200*1000 = 1,200,000 ms, which is 20 minutes. AlarmManager.RTC does not wake a
     * sleeping device.
     */
    public static void scheduleCpaCheck()
    {
        Context con=MyApplication.getInstance();
        if (isCpaCheckNeeded(con))
        {
            AlarmManager alarmMgr = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);

            //время которое пройдет до запуска + интервалы между повт. включением
            long delayToStartFirst=1500;
            long secondInterval=1200*1000;
            // The action, the component and request code 0 must stay the same as in cancelCpaCheck
            // and scheduleRepostCheck. Equal PendingIntents let setRepeating replace the earlier
            // alarm and let cancel find it.
            Intent i=new Intent("ACTION_CHECK_CPA");
            i.setComponent(new ComponentName(con.getPackageName(), PlayingService.class.getName()));
            PendingIntent alarmIntent = PendingIntent.getService(con, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            alarmMgr.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + delayToStartFirst,
                    secondInterval,
                    alarmIntent);

        }
    }
    /**
     * Builds a PendingIntent equal to the scheduling one, because AlarmManager cancels by matching
     * the intent and not by holding a reference to it.
     */
    public static void cancelCpaCheck()
    {
        Context con=MyApplication.getInstance();
        AlarmManager alarmMgr = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);

        Intent i=new Intent("ACTION_CHECK_CPA");
        i.setComponent(new ComponentName(con.getPackageName(), PlayingService.class.getName()));
        PendingIntent alarmIntent = PendingIntent.getService(con, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        alarmMgr.cancel(alarmIntent);
    }

    /**
     * The game travels in the arguments Bundle, so it survives fragment recreation; onCreate reads
     * it back under the same "cpa_game" key.
     */
    public static CpaGameDialog newInstance(CpaGameData data)
    {
        CpaGameDialog d=new CpaGameDialog();
        Bundle args=new Bundle();
        args.putParcelable("cpa_game", data);
        d.setArguments(args);
		return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Parsed in onCreate because onCreateView and onClick both read gameData and expect it to
		// be set.
		gameData=(CpaGameData) getArguments().getParcelable("cpa_game");
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dialog_cpa_game, container, false);
		// Window features must be requested before the dialog's content is shown, so this is done
		// while the view is being built.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);


        TextView textTitle=(TextView) v.findViewById(R.id.textTitle);
        TextView textCheck=(TextView) v.findViewById(R.id.textGetKey);
        TextView textDescription=(TextView) v.findViewById(R.id.textDescription);
        editTextAccount = (EditText) v.findViewById(R.id.editNewPlaylist);
        ImageView imageGame=(ImageView) v.findViewById(R.id.imageGame);
        final LinearLayout linearActionsContainter=(LinearLayout) v.findViewById(R.id.linearActionsContainer);
        final Button buttonOk=(Button) v.findViewById(R.id.buttonCheck);
        buttonOk.setOnClickListener(this);

        // The mail branch is the only one that keeps the email field visible. It refills the field
        // with the last address saved by onClick, and done, search, next or go on the keyboard act
        // like pressing the button.
        if (gameData.getMethod().equals("mail"))
        {
            buttonOk.setText("Выслать");
            String last_cpa_account= SettingsFragment.getPreferences((Context) getActivity()).getString("cpa_email", "");
            editTextAccount.setText(last_cpa_account);
            editTextAccount.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId==EditorInfo.IME_ACTION_SEARCH
                        ||actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO)
                    {
                        onClick(buttonOk);
                        return true;
                    }
                    return false;
                }
            });
        }
        else if (gameData.getMethod().equals("browser"))
        {
            v.findViewById(R.id.textEnterEmail).setVisibility(View.GONE);
            editTextAccount.setVisibility(View.GONE);
            buttonOk.setText("Открыть");
        }
        else if (gameData.getMethod().equals("install"))
        {
            v.findViewById(R.id.textEnterEmail).setVisibility(View.GONE);
            editTextAccount.setVisibility(View.GONE);
            buttonOk.setText("Установить");
        }
        else if (gameData.getMethod().equals("repost"))
        {
            v.findViewById(R.id.textEnterEmail).setVisibility(View.GONE);
            editTextAccount.setVisibility(View.GONE);
            buttonOk.setText("Репост");
        }
        else if (gameData.getMethod().equals("vk_group"))
        {
            v.findViewById(R.id.textEnterEmail).setVisibility(View.GONE);
            editTextAccount.setVisibility(View.GONE);
            buttonOk.setText("Вступить");
        }
        else
        {
            ToastUtils.showToast("Unknown method", getActivity());
            // A method string outside the five known ones shows a toast and then throws from
            // onCreateView, so the dialog never displays.
            throw new IllegalArgumentException("Unknown method");
        }

        com.nostra13.universalimageloader.core.ImageLoader loader=MainActivity.getImageLoader(getActivity());
        textTitle.setText(gameData.getTitle());
        textDescription.setText(Html.fromHtml(gameData.getDescription()));
        loader.displayImage(gameData.getImageUrl(), imageGame);
        textCheck.setText(Html.fromHtml(gameData.getKeyText()));
        // Each line of the tasks text becomes one row. The part after the first ": " holds a
        // count, and counts add up so that each row is judged against the running total.
        String[] tasks=gameData.getTasks().split("\n");
        int sum=0;
        for (String task : tasks)
        {
            String[] tv=task.split(": ");
            sum+=parseCount(tv[1]);
            int pas=gameData.getPassed();
            int need=gameData.getNeeded();
            // A row is done when passed reaches the running sum as a share of needed. Example:
            // needed 200 and running sum 50 gives 50*100/200 = 25, so passed must be at least 25.
            // Integer division rounds the threshold down.
            boolean done=(pas >= sum*100/need);
            View child=buildInfoRow(task, done);
            linearActionsContainter.addView(child);
        }

        uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer dialogSettings = new uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer();
        // The library attaches its header to the ptr_container frame and uses the dialog header
        // layout, so setRefreshing toggles a progress bar inside the dialog.
        pullToRefresh=new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(
                getActivity(), new uk.co.senab.actionbarpulltorefresh.library.Options.Builder()
                .headerTransformer(dialogSettings)
                .headerLayout(R.layout.dialog_header)
                .build(),
                (FrameLayout) v.findViewById(R.id.ptr_container));

        // Tints the progress bar with the colour PlaybackFragment currently holds, read once when
        // the view is built.
        dialogSettings.setProgressBarColor(PlaybackFragment.currentColor);

        return v;
    }

    /**
     * Builds one horizontal row. The label has width 0 and weight 1, so it takes the leftover
     * space and scrolls as a marquee, while the value keeps its natural width. Done rows are
     * struck through in green; the rest are yellow.
     */
    private View buildInfoRow(String txt, boolean done)
    {
        LinearLayout ll=new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        TextView textView=new TextView(getActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        int dp3=ScreenUtils.dipToPixels(getResources(),3);
        textView.setPadding(0,0,dp3,0);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight=1.0f;
        textView.setLayoutParams(params);
        String[] tv=txt.split(": ");
        // Shows only the text before ": " and adds the colon back, because the split removed it.
        textView.setText(tv[0]+":");
        TextView textView2=new TextView(getActivity());
        if (done)
        {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textView.setTextColor(getResources().getColor(R.color.cpa_green));
            textView2.setTextColor(getResources().getColor(R.color.cpa_green));
        }
        else
        {
            textView.setTextColor(getResources().getColor(R.color.cpa_yellow));
            textView2.setTextColor(getResources().getColor(R.color.cpa_yellow));
        }
        textView2.setSingleLine();
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        textView2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // Drops the first and last character of the value part, so a value of n characters shows
        // characters 1 to n-2.
        textView2.setText(tv[1].substring(1,tv[1].length()-1));
        ll.addView(textView, params);
        ll.addView(textView2);
        return ll;
    }

    /**
     * Drops the first two and last two characters and parses what is left. Non-numeric content
     * returns 0, so that row adds nothing to the running sum. Only NumberFormatException is
     * caught.
     */
    private int parseCount(String line)
    {
        int i = 0;
        try
        {
            i = Integer.parseInt(line.substring(2, line.length() - 2));
        }
        catch (NumberFormatException ignored)
        {
        }
        return i;
    }

    /**
     * A saved state here means the dialog was recreated, for example after rotation. The task kept
     * by MyApplication.getCacheTask() gets the new instance's listener, chosen by its type, so its
     * result reaches the live dialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState!=null)//переворот экрана
        {
            ActivityTask t=MyApplication.getInstance().getCacheTask();
            if (t!=null)
            {
                if(t instanceof AccountTask)
                    t.setListener(mailTaskListener);
                else if (t instanceof CountTask)
                    t.setListener(repostTaskListener);
                // Turns the indicator back on because the recreated view starts without it, while
                // a cached task still counts as running.
                pullToRefresh.setRefreshing(true);
            }
        }
    }

    /**
     * Schedules only when pendingFlag is explicitly false (null skips it) and the CPA flag is not
     * yet saved. The first run and each repeat are 15*60*1000 = 900,000 ms, which is 15 minutes.
     * The PendingIntent matches scheduleCpaCheck, so the two share one alarm.
     */
    private void scheduleRepostCheck()
    {
        Boolean foreground= MyApplication.getInstance().pendingFlag;
        Context con=MyApplication.getInstance();
        boolean needSchedule=foreground!=null && !foreground && !isCpaCheckNeeded(con);
        if (needSchedule)
        {
            AlarmManager alarmMgr = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);

            //время которое пройдет до запуска + интервалы между повт. включением
            long delayToStartFirst=15*60*1000;
            long secondInterval=15*60*1000;
            Intent i=new Intent("ACTION_CHECK_CPA");
            i.setComponent(new ComponentName(con.getPackageName(), PlayingService.class.getName()));
            PendingIntent alarmIntent = PendingIntent.getService(con, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            alarmMgr.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + delayToStartFirst,
                    secondInterval,
                    alarmIntent);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Each branch checks its own preconditions first and starts startCpaCheck only after work
        // has really begun.
        if (gameData.getMethod().equals("mail"))
        {
            String account=editTextAccount.getText().toString();
            if (account.length()<4 || !account.contains("@") || !account.contains("."))
            {
                ToastUtils.showToast("Пожалуйста проверьте введенный email", getActivity());
                return;
            }

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextAccount.getWindowToken(), 0);

            // AccountTask gets four string parameters in order: the device ANDROID_ID, the email,
            // the game id and the raw tasks text.
            String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            AccountTask at=new AccountTask(getActivity());
            at.setListener(mailTaskListener);
            at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, android_id, account, String.valueOf(gameData.getId()), gameData.getTasks());
            pullToRefresh.setRefreshing(true);

            startCpaCheck();

            // The address is saved only after the task starts, so an invalid entry is never stored
            // to refill the field next time.
            SettingsFragment.getPreferences((Context) getActivity()).edit().putString("cpa_email", account).commit();
        }
        else if (gameData.getMethod().equals("repost"))
        {
            // -1 is the default when no repost was ever recorded. Any value of 0 or more was
            // written by repostTaskListener, so a second repost is refused.
            int countCheck=SettingsFragment.getPreferences((Context) getActivity()).getInt("count_check_repost", -1);
            if (countCheck>=0)
            {
                ToastUtils.showToast("Вы уже разместили запись на стене, теперь набирайте репосты от друзей", getActivity());
                return;
            }

            // Without a session it starts authorization instead of the task. The user has to press
            // the button again after signing in.
            boolean isLoggedIn= UserSession.getInstance().isLoggedIn();
            if (isLoggedIn)
            {
                CountTask reposts=new CountTask(getActivity());
                reposts.setListener(repostTaskListener);
                reposts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameData.getUrl());
                pullToRefresh.setRefreshing(true);
                startCpaCheck();
            }
            else
            {
                startVkAuth();
                ToastUtils.showToast("Для этой функций нужно авторизоваться Вконтакте. Кликните на Вконтакте в боковом меню плеера", getActivity());
            }

        }
        else if (gameData.getMethod().equals("vk_group"))
        {
            startVkGroupCheck();
        }
        else
        {
            // "browser" and "install" share this branch. Both record the check and then open the
            // game URL with an intent.
            startCpaCheck();
            Intent intent=IntentUtils.getUrlIntent(gameData.getUrl());
            startActivity(intent);
        }

    }

    /**
     * Runs two checks in a chain. SessionCheckTask first reports whether the user is already
     * subscribed, and StatusTask is started only when that answer is false. Null from either step
     * is shown as an unknown error.
     */
    private void startVkGroupCheck()
    {
        pullToRefresh.setRefreshing(true);
        SessionCheckTask task=new SessionCheckTask(getActivity());
        task.setListener(new TaskListener()
        {
            @Override
            public void onResult(Object objres)
            {
                onGroupCheck((Boolean)objres);
            }

            public void onGroupCheck(final Boolean subscribed)
            {
                if (getActivity()==null || !isAdded())
                    return;
                pullToRefresh.setRefreshing(false);
                if (subscribed==null)
                {
                    ToastUtils.showToast(getString(R.string.error)+": Unknown", getActivity());
                }
                else if (subscribed)
                {
                    ToastUtils.showToast("Вы уже подписаны на группу!", getActivity());
                }
                else
                {
                    StatusTask task=new StatusTask(getActivity());
                    task.setListener(new TaskListener()
                    {
                        @Override
                        public void onResult(Object objres)
                        {
                            onSignResult((Boolean)objres);
                        }

                        public void onSignResult(Boolean status)
                        {
                            if (getActivity()==null || !isAdded())
								return;
                            pullToRefresh.setRefreshing(false);
							if (status!=null && status)
                            {
                                // Records the subscription and its time and sets
                                // "need_check_group", so a later check can confirm it. The done
                                // listener runs after dismissal, just as in the repost path.
                                SettingsFragment.getPreferences((Context) getActivity()).edit()
                                        .putBoolean("signed_group", true)
                                        .putLong("time_check_group", System.currentTimeMillis())
                                        .putBoolean("need_check_group", true)
                                        .commit();

                                ToastUtils.showToast("Вы успешно подписались на группу! ", getActivity());
                                dismissAllowingStateLoss();
                                if (onDoneListener !=null)
                                    onDoneListener.run();
                            }
                            else
                            {
                                ToastUtils.showToast(getString(R.string.error)+": Unknown", getActivity());
                            }
                        }

                        @Override
                        public void onError(String err)
                        {
							showError(err);
                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onError(String err)
            {
                showError(err);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Sends the click report on a plain thread alongside the group check. ObjectRunnable
		// carries the game id as target, and IO or JSON failures are ignored, so the report never
		// affects the dialog.
		new Thread(new ObjectRunnable(Integer.valueOf(gameData.getId()))
        {
            @Override
            public void run()
            {
                try
                {
                    AdApi.sendClick(String.valueOf(target), CpaGamesActivity.cachePath);
                }
                catch (IOException ignored)
                {
                }
                catch (JSONException ignored)
                {
                }
            }
        }).start();
    }

    /**
     * Shared by both group-check listeners. It drops errors once the fragment is no longer added
     * and otherwise stops the indicator and shows the message.
     */
    private void showError(String err)
    {
        if (getActivity()==null || !isAdded())
            return;
		pullToRefresh.setRefreshing(false);
        ToastUtils.showToast(getString(R.string.error)+": "+err, getActivity());
    }

    /**
     * Request 888 comes from LoginActivity and 999 from the VK app's SDK action. Any result other
     * than RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==Activity.RESULT_OK)
			if (requestCode == 888)
            {
                onAuthSuccess(data.getLongExtra("user_id", 666),
                        data.getStringExtra("token"));
            }
			else if (requestCode == 999)
            {
                // The VK app can return a query string under "extra-token-data" with the action
                // "com.vk.auth-token". It is parsed into a map, and user_id and access_token are
                // read from there.
                if ("com.vk.auth-token".equals(data.getAction()) && data.hasExtra("extra-token-data"))
                {
                    Map<String, String> credentials = GeneralUtils.parseQuery(data.getStringExtra("extra-token-data"));
                    onAuthSuccess(Long.parseLong(credentials.get("user_id")),
                            credentials.get("access_token"));
                }
                else if (data.getExtras() != null)
                    onAuthSuccess(data.getIntExtra("user_id", 666),
                            data.getStringExtra("access_token"));
            }
    }

	/**
	 * Uses the VK app only when it is installed, handles the SDK_AUTH action and its first signing
	 * certificate equals the fixed value. Otherwise it falls back to LoginActivity. The request
	 * code tells onActivityResult which reply format to expect.
	 */
	public void startVkAuth()
    {
        android.support.v4.app.FragmentActivity con=getActivity();
        String signs[]= GeneralUtils.getAppSignatures(con, "com.vkontakte.android");
        if (GeneralUtils.isPackageInstalled(con, "com.vkontakte.android")
                && IntentUtils.isActionAvailable(con, "com.vkontakte.android.action.SDK_AUTH")
                && signs[0].equals("48761EEF50EE53AFC4CC9C5F10E6BDE7F8F5B82F"))
        {
            Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH")
                    .putExtra("version", "5.5")
					.putExtra("client_id", Integer.parseInt("0000000"))
                    .putExtra("scope", "friends,audio,status,groups,offline,wall");
            startActivityForResult(intent, 999);
        }
        else
        {
            Intent i=new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(i, 888);
        }
    }

	/**
	 * Saves the session through UserSession. The action the user tried first is not retried here.
	 */
	private void onAuthSuccess(long user_id, String token)
    {
        UserSession.getInstance().saveCredentials(getActivity(), user_id, token);
        ToastUtils.showToast(R.string.auth_success, getActivity());
    }

    /**
     * scheduleRepostCheck must run before the flag is written, because it skips scheduling once
     * isCpaCheckNeeded is true; swapping the order would mean it never schedules. The click report
     * then goes out on its own thread, and its failures are ignored.
     */
    private void startCpaCheck()
    {
        scheduleRepostCheck();
        SharedPreferences prefs = SettingsFragment.getPreferences((Context) getActivity());
        prefs.edit().putBoolean("need_check_cpa", true).commit();
		new Thread(new ObjectRunnable(Integer.valueOf(gameData.getId()))
        {
            @Override
            public void run()
            {
                try
                {
                    AdApi.sendClick(String.valueOf(target), CpaGamesActivity.cachePath);
                }
                catch (IOException ignored)
                {
                }
                catch (JSONException ignored)
                {
                }
            }
        }).start();
    }
}
