/*
 * Shows a screen of games grouped into phone, computer and browser sections, each a collapsible
 * grid, under an overall unlock percentage. Data comes from CpaFullGamesTask, whose listener
 * callbacks onResult and onError lead to showGames or the error view; a pull-to-refresh or a
 * finished CpaGameDialog starts a new load. showGames rebuilds all three grids and numbers game
 * views in one running sequence, which onClick maps back through collectGames; it also records
 * each grid's height shortly afterwards so the header buttons can expand and collapse it. When the
 * reported percentage reaches 100 with a usable code, it stores the code, shows CpaCompletedDialog
 * and makes Back return to MainActivity.
 */
package com.elvaza.Stellio.Activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvaza.Stellio.Datas.CpaFullGamesData;
import com.elvaza.Stellio.Datas.CpaGameData;
import com.elvaza.Stellio.Dialogs.CpaCompletedDialog;
import com.elvaza.Stellio.Dialogs.CpaFeedbackDialog;
import com.elvaza.Stellio.Dialogs.CpaGameDialog;
import com.elvaza.Stellio.Fragments.MenuFragment;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.ObjectRunnable;
import com.elvaza.Stellio.Helpers.SecurePreferences;
import com.elvaza.Stellio.Helpers.StellioBackupAgent;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.GeneralUtils;
import com.elvaza.Stellio.Utils.ScreenUtils;
import com.elvaza.Stellio.Views.ErrorStateView;
import com.elvaza.Stellio.vk.AdApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class CpaGamesActivity extends FragmentActivity implements View.OnClickListener, TaskListener,
    uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener
{

    /**
     * Holds the value returned by GeneralUtils.getAppVersion, computed once when the class loads;
     * it is sent with each game view report in onClick.
     */
    public static final String cachePath = GeneralUtils.getAppVersion(MyApplication.getInstance());
    private ErrorStateView stateView;
    private PullToRefreshLayout pullToRefreshLayout;
    private CpaFullGamesData fullGamesData;
    /**
     * Measured heights of the three grids, taken 50 ms after showGames fills them and passed to
     * the expand methods as the target height. They are written to the saved state but not read
     * back from it.
     */
    int phoneHeight;
    int computerHeight;
    int browserHeight;
    /**
     * True while a section's grid is open; the hide and collapse methods clear it and showGames
     * sets it again for each section that has games.
     */
    private boolean phoneExpanded;
    private boolean computerExpanded;
    private boolean browserExpanded;
    private ImageLoader imageLoader;
    /**
     * Set once a completed code has been stored; it makes Back open MainActivity instead of only
     * finishing, and it is kept across recreation through the saved state.
     */
    private boolean recreateAfterFinish;
    private TextView titleView;
    private ProgressBar progressBar;
    private View phoneArrow;
    private View computerArrow;
    private View browserArrow;
    GridLayout phoneGrid;
    GridLayout computerGrid;
    GridLayout browserGrid;
    private View phoneButton;
    private View computerButton;
    private View browserButton;
    PullToRefreshAttacher pullToRefreshAttacher;

    @Override
    public void onResult(Object result)
    {
        // The task delivers a CpaFullGamesData here; a null result is handled by showGames as an
        // error.
        showGames((CpaFullGamesData) result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpa_games);
        // Replaces the thread policy with one that permits every operation, so StrictMode does not
        // flag disk or network work on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        imageLoader = MainActivity.getImageLoader(this);
        ActionBar actionBar = getActionBar();
        actionBar.setIcon(R.drawable.icon_trial);
        actionBar.setTitle("Получить бесплатно");
        actionBar.setDisplayHomeAsUpEnabled(true);

        titleView = (TextView) findViewById(R.id.textTitle);
        progressBar = (ProgressBar) findViewById(R.id.seekTrack);
        phoneButton = findViewById(R.id.linearPhone);
        phoneButton.setOnClickListener(this);
        computerButton = findViewById(R.id.linearComputer);
        computerButton.setOnClickListener(this);
        browserButton = findViewById(R.id.linearBrowser);
        browserButton.setOnClickListener(this);

        phoneArrow = findViewById(R.id.imageArrawPhone);
        browserArrow = findViewById(R.id.imageArrawBrowser);
        computerArrow = findViewById(R.id.imageArrawComputer);

        phoneGrid = (GridLayout) findViewById(R.id.gridPhoneContainer);
        computerGrid = (GridLayout) findViewById(R.id.gridComputerContainer);
        browserGrid = (GridLayout) findViewById(R.id.gridBrowserContainer);
        // Large landscape screens get 4 columns, small portrait screens 2, and every other case 3;
        // showGames uses the same split for item width, so each row fills the screen width.
        int columnCount;
        if (ScreenUtils.isLargeScreen(getResources()) && ScreenUtils.isLandscape(getResources()))
        {
            columnCount = 4;
        }
        else
        {
            if (!ScreenUtils.isLandscape(getResources()) && !ScreenUtils.isLargeScreen(getResources()))
            {
                columnCount = 2;
            }
            else
            {
                columnCount = 3;
            }
        }
        phoneGrid.setColumnCount(columnCount);
        computerGrid.setColumnCount(columnCount);
        browserGrid.setColumnCount(columnCount);

        findViewById(R.id.linearFeedback).setOnClickListener(this);

        DefaultHeaderTransformer options = new DefaultHeaderTransformer();
        options.setVisibilityCallback(new uk.co.senab.actionbarpulltorefresh.library.HeaderVisibilityCallback()
        {
            @Override
            public void onHeaderHidden()
            {
                // Shows the action bar again when the pull-to-refresh header is hidden.
                CpaGamesActivity.this.getActionBar().show();
            }

        });
        pullToRefreshAttacher = new PullToRefreshAttacher(this,
            new Options.Builder().headerTransformer(options).headerLayout(R.layout.default_header).build(),
            (FrameLayout) findViewById(R.id.ptr_container));
        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefreshAttacher.setOnRefreshListener(this);
        pullToRefreshLayout.setPullToRefreshAttacher(pullToRefreshAttacher);
        pullToRefreshLayout.addAllChildrenAsPullable();

        // Tints the section buttons and the progress layers with the colour currently set in
        // PlaybackFragment, so this screen matches the player's theme.
        phoneButton.getBackground().setColorFilter(PlaybackFragment.currentColorFilter);
        computerButton.getBackground().setColorFilter(PlaybackFragment.currentColorFilter);
        browserButton.getBackground().setColorFilter(PlaybackFragment.currentColorFilter);
        options.setProgressBarColor(PlaybackFragment.currentColor);
        ((LayerDrawable) progressBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress)
            .setColorFilter(PlaybackFragment.currentColorFilter);
        stateView = new ErrorStateView(this, findViewById(R.id.scrollView));
        stateView.setNothingFoundText(getString(R.string.error));
        // The hide calls below reset these flags to false, so every section starts hidden until
        // showGames finds games for it.
        phoneExpanded = true;
        browserExpanded = true;
        computerExpanded = true;
        recreateAfterFinish = savedInstanceState != null && savedInstanceState.getBoolean("recreateAfterFinish");
        hidePhoneSection();
        hideBrowserSection();
        hideComputerSection();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // A fresh start loads at once. A recreation first tries the parcelled data, and then a
        // task that is still running from the previous instance.
        if (savedInstanceState == null)
        {
            pullToRefreshAttacher.setRefreshing(true);
            loadGames(-2);
        }
        else
        {
            fullGamesData = savedInstanceState.getParcelable("CpaFullGamesData");
            if (fullGamesData == null)
            {
                // MyApplication keeps the running task across recreation; setting this activity as
                // its listener makes its result reach the new instance.
                ActivityTask task = MyApplication.getInstance().getCacheTask();
                if (task != null && task instanceof CpaFullGamesTask)
                {
                    pullToRefreshAttacher.setRefreshing(true);
                    task.setListener(this);
                }
                else
                {
                    showError("Unknown error");
                }
            }
            else
            {
                showGames(fullGamesData);
            }
            // A CpaGameDialog restored by the fragment manager gets its done listener set again,
            // so finishing it reloads this activity's list.
            CpaGameDialog dialog =
                (CpaGameDialog) getSupportFragmentManager()
                    .findFragmentByTag("CpaGameDialog");
            if (dialog != null)
            {
                dialog.setOnDoneListener(new Runnable()
                {

                    public void run()
                    {
                        pullToRefreshAttacher.setRefreshing(true);
                        loadGames(0);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // After a completed code, Back opens MainActivity with ACTION_CHECK_CPA and the extra
        // flag, then closes this screen.
        if (recreateAfterFinish)
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("CpaCompletedDialogFALSE", true);
            intent.setAction("ACTION_CHECK_CPA");
            startActivity(intent);
            finish();
        }
        else
        {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The data is saved only after a load has finished; with nothing saved, onPostCreate falls
        // back to the cached task.
        if (fullGamesData != null)
        {
            outState.putParcelable("CpaFullGamesData", fullGamesData);
        }
        outState.putInt("phoneHeight", phoneHeight);
        outState.putInt("computerHeight", computerHeight);
        outState.putInt("browserHeight", browserHeight);
        outState.putBoolean("recreateAfterFinish", recreateAfterFinish);

    }

    private void showError(String error)
    {

        // The error view replaces the content; pull-to-refresh is then attached again so the user
        // can pull from the error state to retry.
        stateView.setWarningText(error);
        stateView.showError();

        pullToRefreshAttacher.setOnRefreshListener(this);
        pullToRefreshLayout.setPullToRefreshAttacher(pullToRefreshAttacher);
        pullToRefreshLayout.addAllChildrenAsPullable();
        // This delegate reports every LinearLayout as ready for a pull, so a pull anywhere on the
        // error layout starts a refresh.
        pullToRefreshAttacher.useViewDelegate(LinearLayout.class, new uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate()
        {

            @Override
            public boolean isReadyForPull(View view, float x, float y)
            {
                return true;
            }

        });
    }

    private void loadGames(int currentCpaStatus)
    {
        // Runs on the thread pool executor so it does not wait behind other AsyncTasks; the status
        // value goes to the task as its only argument.
        CpaFullGamesTask task = new CpaFullGamesTask(this);
        task.setListener(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentCpaStatus);
    }

    /**
     * Hides both the header button and the grid and marks the section as collapsed, so showGames
     * opens it fully if games return.
     */
    private void hidePhoneSection()
    {
        phoneGrid.setVisibility(View.GONE);
        phoneButton.setVisibility(View.GONE);
        phoneExpanded = false;
    }

    private void hideBrowserSection()
    {
        browserGrid.setVisibility(View.GONE);
        browserButton.setVisibility(View.GONE);
        browserExpanded = false;
    }

    private void hideComputerSection()
    {
        computerGrid.setVisibility(View.GONE);
        computerButton.setVisibility(View.GONE);
        computerExpanded = false;
    }

    public void showGames(final CpaFullGamesData fullGamesData)
    {
        // Results that arrive after the activity has started finishing are dropped, because its
        // views are going away.
        if (isFinishing())
        {
            return;
        }
        pullToRefreshAttacher.setRefreshing(false);
        // Grids are cleared before the null check, so a failed reload never leaves old items on
        // screen.
        phoneGrid.removeAllViews();
        computerGrid.removeAllViews();
        browserGrid.removeAllViews();
        if (fullGamesData == null)
        {
            hidePhoneSection();
            hideBrowserSection();
            hideComputerSection();
            showError("Unknown error");
            return;
        }
        SharedPreferences settings = SettingsFragment.getPreferences((Context) this);
        // Stores the data's total count in the settings under this key on every successful load.
        settings.edit().putInt("source_id_check_repost", fullGamesData.total).commit();

        // The completion branch needs a percentage of at least 100 and a code longer than 10
        // characters after trimming. It also needs pendingFlag to be exactly false, and no
        // CpaCompletedDialog already showing.
        if (fullGamesData.sectionId >= 100 && fullGamesData.title != null && fullGamesData.title.trim().length() > 10)
        {
            Boolean pendingFlag = MyApplication.getInstance().pendingFlag;
            if (pendingFlag != null && !pendingFlag
                && getSupportFragmentManager().findFragmentByTag("CpaCompletedDialog") == null)
            {
                SecurePreferences sp2 = new SecurePreferences(this);
                sp2.put("promo", "ok");
                sp2.put("code", fullGamesData.title);
                sp2.put("from", "cpa");
                StellioBackupAgent.requestBackup(this);
                CpaCompletedDialog.newInstance(fullGamesData.title).show(getSupportFragmentManager(),
                    "CpaCompletedDialog");
                // Setting the shared flag to true keeps later loads from storing the code and
                // showing the dialog a second time.
                MyApplication.getInstance().pendingFlag = true;
                CpaGameDialog.cancelCpaCheck();

                recreateAfterFinish = true;
            }
        }
        stateView.detach();
        this.fullGamesData = fullGamesData;
        // sectionId serves as the unlock percentage for both the title and the progress bar.
        titleView.setText("Разблокировано на " + this.fullGamesData.sectionId + "%");
        progressBar.setProgress(this.fullGamesData.sectionId);

        Map map = fullGamesData.gamesByKey;
        // Item width follows the column rule in onCreate. On a 1080 px portrait phone this gives
        // 1080 / 2 = 540 px; in the three-column case, 1080 / 3 - 1 = 359 px.
        final int width;
        if (ScreenUtils.isLargeScreen(getResources()) && ScreenUtils.isLandscape(getResources()))
        {
            width = getScreenWidth() / 4;
        }
        else
        {
            if (!ScreenUtils.isLandscape(getResources()) && !ScreenUtils.isLargeScreen(getResources()) )
            {
                width = getScreenWidth() / 2;
            }
            else
            {
                width = getScreenWidth() / 3 - 1;
            }
        }
        com.elvaza.Stellio.Helpers.DebugLog.logError("width = "+ width);
        // n runs across all three sections in key order 1, 2, 3 and becomes each view's id. With 2
        // phone and 3 computer games, computer views get ids 2, 3 and 4; id 3 then matches index 3
        // of collectGames, the second computer game.
        int n = 0;
        if (map.containsKey(1))
        {
            phoneGrid.setVisibility(View.VISIBLE);
            phoneButton.setVisibility(View.VISIBLE);
            // A section that was hidden or collapsed is reopened here: the arrow rotation is reset
            // and the height goes back to WRAP_CONTENT, so the new items show in full.
            if (!phoneExpanded)
            {
                phoneExpanded = true;
                phoneArrow.setRotation(0);
                ViewGroup.LayoutParams layoutParams = phoneGrid.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                phoneGrid.setLayoutParams(layoutParams);
            }
            for (CpaGameData data : (List<CpaGameData>) map.get(1))
            {
                android.widget.GridLayout.LayoutParams params = (GridLayout.LayoutParams) phoneGrid.generateLayoutParams(null);
                params.width = width;
                params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                com.elvaza.Stellio.Helpers.DebugLog.logError("phoneAdded "+data.getTitle() );
                View view = createGameView(data, n, params);
                phoneGrid.addView(view, params);
                n++;
            }
        }
        else
        {
            n = 0;
            hidePhoneSection();
        }

        if (map.containsKey(2))
        {
            computerGrid.setVisibility(View.VISIBLE);
            computerButton.setVisibility(View.VISIBLE);
            if (!computerExpanded)
            {
                computerExpanded = true;
                computerArrow.setRotation(0);
                ViewGroup.LayoutParams layoutParams = computerGrid.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                computerGrid.setLayoutParams(layoutParams);
            }
            for (CpaGameData data : (List<CpaGameData>) map.get(2))
            {
                android.widget.GridLayout.LayoutParams params = (GridLayout.LayoutParams) computerGrid.generateLayoutParams(null);
                params.width = width;
                params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                com.elvaza.Stellio.Helpers.DebugLog.logError("phoneComputer "+data.getTitle() );
                View view = createGameView(data, n, params);
                computerGrid.addView(view, params);
                n++;
            }
        }
        else
        {
            hideComputerSection();
        }
        if (map.containsKey(3))
        {
            browserGrid.setVisibility(View.VISIBLE);
            browserButton.setVisibility(View.VISIBLE);
            if (!browserExpanded)
            {
                browserExpanded = true;
                browserArrow.setRotation(0);
                ViewGroup.LayoutParams layoutParams = browserGrid.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                browserGrid.setLayoutParams(layoutParams);
            }
            for (CpaGameData data : (List<CpaGameData>) map.get(3))
            {
                android.widget.GridLayout.LayoutParams params = (GridLayout.LayoutParams) browserGrid.generateLayoutParams(null);
                params.width = width;
                params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                View view = createGameView(data, n, params);
                browserGrid.addView(view, params);
                n++;
            }
        }
        else
        {
            hideBrowserSection();
        }

        // Heights are read after a 50 ms delay because the grids have not been laid out with their
        // new children yet; reading them at once would give stale sizes.
        new Handler().postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                phoneHeight = phoneGrid.getHeight();
                browserHeight = browserGrid.getHeight();
                computerHeight = computerGrid.getHeight();
            }
        }, 50);
    }

    private int getScreenWidth()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x;
    }

    /**
     * Flattens the sections in the same key order 1, 2, 3 that showGames uses for numbering, so a
     * list index equals a game view's id. A missing key adds nothing.
     */
    private static List collectGames(Map map)
    {
        List list = new ArrayList();
        if (map.containsKey(1))
        {
            for (CpaGameData data : (List<CpaGameData>) map.get(1))
            {
                list.add(data);
            }
        }
        if (map.containsKey(2))
        {
            for (CpaGameData data : (List<CpaGameData>) map.get(2))
            {
                list.add(data);
            }
        }
        if (map.containsKey(3))
        {
            for (CpaGameData data : (List<CpaGameData>) map.get(3))
            {
                list.add(data);
            }
        }

        return list;
    }

    @Override
    public void onError(String error)
    {
        if (isFinishing())
        {
            return;
        }
        // On failure every section is hidden, so only the error view is left.
        pullToRefreshAttacher.setRefreshing(false);
        hidePhoneSection();
        hideBrowserSection();
        hideComputerSection();
        showError(error);
    }

    @Override
    public void onRefreshStarted(View view)
    {
        // Uses the same status value as the first load in onPostCreate.
        loadGames(-2);

    }

    private View createGameView(final CpaGameData data, int n, ViewGroup.LayoutParams params)
    {
        LayoutInflater inflater =
            LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.item_cpa_game, null);
        final Resources resources = getResources();
        // The running index is the view id, which onClick uses to find the game again; the view
        // also shares this activity's click handler.
        view.setId(n);
        view.setOnClickListener(this);
        view.setLayoutParams(params);
        // A game counts as complete at progress 100 or more. Its view is then drawn as selected
        // and shows the check mark, with the right padding widened from 6 to 20 dp.
        boolean isFull = data.getProgress() >= 100;
        ImageView imageGame = (ImageView) view.findViewById(R.id.imageGame);
        view.setSelected(isFull);
        imageLoader.displayImage(data.getImageUrl(), imageGame);

        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textProgress = (TextView) view.findViewById(R.id.textProgress);
        textTitle.setText(data.getTitle());
        View imageOk = view.findViewById(R.id.imageOk);
        if (isFull)
        {
            imageOk.setVisibility(View.VISIBLE);
            textProgress.setPadding(ScreenUtils.dipToPixels(resources, 6), 0,
                ScreenUtils.dipToPixels(resources, 20), ScreenUtils.dipToPixels(resources, 3));
        }
        else
        {
            imageOk.setVisibility(View.GONE);
            textProgress.setPadding(ScreenUtils.dipToPixels(resources, 6), 0,
                ScreenUtils.dipToPixels(resources, 6), ScreenUtils.dipToPixels(resources, 3));
        }
        // The partial-progress indicator is selected only for progress above 0 and below 100.
        view.findViewById(R.id.viewSemiProgress)
            .setSelected(data.getProgress() > 0 && !isFull);
        // The span covers the plus sign and the percent text. An unlock percent of 15 gives "15%",
        // which has length 3, so the span covers 4 characters, "+15%". It is green only when the
        // unlock percent is exactly 100, and yellow otherwise.
        final String percent = String.valueOf(data.getUnlockPercent()) + "%";
        Spannable text = new SpannableString("+" + percent + " к разблокировке");
        text.setSpan(new ForegroundColorSpan(
            data.getUnlockPercent() == 100 ? resources.getColor(R.color.cpa_green) : resources.getColor(R.color.cpa_yellow)), 0, percent.length() + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textProgress.setText(text);

        return view;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.linearPhone:
                if (phoneExpanded)
                {
                    collapsePhone();
                }
                else
                {
                    expandPhone();
                }

                break;
            case R.id.linearComputer:

                if (computerExpanded)
                {
                    collapseComputer();
                }
                else
                {
                    expandComputer();
                }
                break;
            case R.id.linearBrowser:
                if (browserExpanded)
                {
                    collapseBrowser();
                }
                else
                {
                    expandBrowser();
                }
                break;
            case R.id.linearFeedback:
                new CpaFeedbackDialog().show(getSupportFragmentManager(), "CpaFeedbackDialog");
                break;
            // Every id other than the four header buttons belongs to a game view. Its id is an
            // index into collectGames, built from the data kept by the last successful showGames.
            default:
                final CpaGameData data = (CpaGameData) collectGames(fullGamesData.gamesByKey).get(id);
                // The view report runs on its own thread so the network call stays off the main
                // thread; IO and JSON failures are dropped.
                new Thread(new ObjectRunnable(data.getId())
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            AdApi.sendView(String.valueOf(target), cachePath);
                        }
                        catch (IOException | JSONException e)
                        {
                            //nop
                        }
                    }
                }).start();
                final CpaGameDialog cpaGameDialog = CpaGameDialog.newInstance(data);
                // When the dialog reports it is done, the list reloads with status 0 so changed
                // progress appears.
                cpaGameDialog.setOnDoneListener(new Runnable()
                {

                    public void run()
                    {
                        pullToRefreshAttacher.setRefreshing(true);
                        loadGames(0);
                    }
                });
                cpaGameDialog.show(getSupportFragmentManager(), "CpaGameDialog");
                break;
        }

    }

    private void collapsePhone()
    {
        MenuFragment.collapseView(phoneGrid, phoneArrow);
        phoneExpanded = false;

    }

    private void expandPhone()
    {
        // Expands to the height measured after the last showGames; if the measurement has not run
        // yet, the value is 0.
        MenuFragment.expandView(phoneGrid, phoneArrow,
            phoneHeight);
        phoneExpanded = true;
    }

    private void collapseBrowser()
    {
        MenuFragment.collapseView(browserGrid, browserArrow);
        browserExpanded = false;
    }

    private void expandBrowser()
    {

        MenuFragment.expandView(browserGrid, browserArrow, browserHeight);
        browserExpanded = true;
    }

    private void collapseComputer()
    {
        MenuFragment.collapseView(computerGrid, computerArrow);
        computerExpanded = false;
    }

    private void expandComputer()
    {
        MenuFragment.expandView(computerGrid, computerArrow, computerHeight);
        computerExpanded = true;
    }
}
