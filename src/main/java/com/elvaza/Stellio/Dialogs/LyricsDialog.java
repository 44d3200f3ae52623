/*
 * Searches for song lyrics by a text query and lists each result as an item that can be expanded
 * or collapsed. The query comes from the track passed in the arguments, from typing in the edit
 * field, or from a speech-recognition result. Each of these paths calls onRefreshStarted, which
 * starts a HashMapLoadTask with this fragment as its listener. The task reports back through
 * onResult or onError, which redraw the container through showLyrics or showMessage. The result
 * map and the query text go into the saved state, and a lyrics task still cached in the
 * application is reattached after recreation, so a rotation does not drop a search in progress.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.MenuFragment;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.IntentUtils;
import com.elvaza.Stellio.Utils.ScreenUtils;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.Views.ClickDrawEditText;
import com.elvaza.Stellio.vk.VkApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class LyricsDialog extends DialogFragment implements TaskListener,
        uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {
    private LinearLayout lyricsContainer;
    /**
     * Last result from the task, with Audio keys and lyrics String values. Null means there is no
     * result yet or an error occurred. It is stored as a Serializable in the saved state.
     */
    private HashMap lyricsData;
    /**
     * Inflated from errorStub the first time a message is shown, then reused. It is hidden while
     * results are listed.
     */
    private View errorView;
    private ViewStub errorStub;
    private LayoutInflater inflater;
    /**
     * Collapsed height of a lyrics item in pixels (50 dp), set in onActivityCreated. It is also
     * the threshold that decides whether an item can expand.
     */
    int itemHeight;
    private ClickDrawEditText queryEdit;
    private Audio track;
    /**
     * Assigned only once showMessage has run. Until then applyColorFilter does nothing.
     */
    private View backgroundView;
    uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher refreshAttacher;
    private uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer refreshHeader;

    /**
     * The track is stored under "tracks" and read back in onCreate. onActivityCreated calls its
     * getters, so it is expected to be non-null.
     */
    public static LyricsDialog newInstance(Audio track) {
        LyricsDialog ld = new LyricsDialog();
        Bundle args = new Bundle();
        args.putParcelable("tracks", track);
        ld.setArguments(args);
        return ld;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        track = getArguments().getParcelable("tracks");
    }

    /**
     * The background takes the given filter, but the progress bar takes
     * PlaybackFragment.currentColor rather than anything derived from the argument.
     */
    public void applyColorFilter(ColorFilter colorFilter) {
        if (backgroundView != null) {
            backgroundView.getBackground().setColorFilter(colorFilter);
            backgroundView.invalidate();
            refreshHeader.setProgressBarColor(PlaybackFragment.currentColor);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any cached task is cancelled here, whatever its type, not only a lyrics search. On a
        // rotation it is kept, so that the recreated dialog listens to it again.
        ActivityTask playlistTask = MyApplication.getInstance().getCacheTask();
        if (playlistTask != null && !getActivity().isChangingConfigurations())
            playlistTask.cancel(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment sets the returned view as the dialog's content only after onCreateView,
        // so the no-title feature must be requested here, before that happens.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.dialog_lyrics, container, false);
        lyricsContainer = (LinearLayout) v.findViewById(R.id.linearContainer);
        errorStub = (ViewStub) v.findViewById(R.id.stubError);

        queryEdit = (ClickDrawEditText) v.findViewById(R.id.editNewPlaylist);

        // Tapping the right-hand drawable launches speech recognition with request code 183, which
        // onActivityResult handles. If building or starting the intent throws, a toast reports
        // that the function is not available.
        queryEdit.setDrawableClickListener(new ClickDrawEditText.DrawableClickListener() {
            @Override
            public void onDrawableClick(DrawablePosition target) {
                if (target.equals(DrawablePosition.RIGHT)) {
                    try {
                        Intent intent = IntentUtils.createSpeechIntent("Say something...");
                        startActivityForResult(intent, 183);
                    } catch (Exception e) {
                        ToastUtils.showToast(R.string.fnct_not_available, getActivity());
                    }
                }
            }
        });
        queryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Only a cached HashMapLoadTask is cancelled, together with the pending VkApi
                    // call, before the new search starts.
                    ActivityTask playlistTask = MyApplication.getInstance().getCacheTask();
                    if (playlistTask != null && playlistTask instanceof HashMapLoadTask) {
                        playlistTask.cancel(false);
                        VkApi.getInstance().cancel();
                    }
                    // The header is switched on by hand because onRefreshStarted is called
                    // directly here, not through a pull gesture.
                    refreshAttacher.setRefreshing(true);
                    onRefreshStarted(null);
                    return true;
                }
                return false;
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 183) {
                // Recognition results are ordered by confidence. The first one replaces the query
                // and starts a search exactly as the editor action does. An empty list leaves
                // everything unchanged.
                ArrayList<String> name = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (name.size() > 0) {
                    queryEdit.setText(name.get(0));
                    ActivityTask playlistTask = MyApplication.getInstance().getCacheTask();
                    if (playlistTask != null && playlistTask instanceof HashMapLoadTask) {
                        playlistTask.cancel(false);
                        VkApi.getInstance().cancel();
                    }
                    refreshAttacher.setRefreshing(true);
                    onRefreshStarted(null);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The attacher wraps the ptr_container frame and uses a dialog-style header. Pulling any
        // child of pullToRefresh calls onRefreshStarted on this fragment.
        refreshHeader = new uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer();
        refreshAttacher = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(getActivity(),
                new uk.co.senab.actionbarpulltorefresh.library.Options.Builder().headerTransformer(refreshHeader).headerLayout(R.layout.dialog_header).build(),
                (FrameLayout) view.findViewById(R.id.ptr_container));
        refreshAttacher.setOnRefreshListener(this);
        PullToRefreshLayout refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh);
        refreshLayout.setPullToRefreshAttacher(refreshAttacher);
        refreshLayout.addAllChildrenAsPullable();
        // A currentColor of 0 leaves the header's default progress colour in place.
        if (PlaybackFragment.currentColor != 0) {
            refreshHeader.setProgressBarColor(PlaybackFragment.currentColor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog gets a fixed size from dimension resources, limited by the display. On each
        // axis where the dimension is not smaller than the screen, MATCH_PARENT is used instead.
        // For example, a 400 px width on a 360 px screen becomes MATCH_PARENT.
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        int width = Math.round(getResources().getDimension(R.dimen.new_playlist_width));
        int height = Math.round(getResources().getDimension(R.dimen.lyrics_height));

        if (width < size.x) {
            p.width = width;
        } else {
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (height < size.y) {
            p.height = height;
        } else {
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        window.setAttributes(p);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the result map and the query are saved. A running task is found again through the
        // application's task cache.
        outState.putSerializable("LyricsData", lyricsData);
        outState.putString("q", queryEdit.getText().toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both values must be set before the first search or restore, because createLyricsItem
        // uses the inflater and itemHeight.
        inflater = LayoutInflater.from(getActivity());
        itemHeight = ScreenUtils.dipToPixels(getResources(), 50);
        if (savedInstanceState == null) {
            String artist = track.getArtist();
            String title = track.getTitle();
            // If the artist is the literal "<unknown>", the query is the title alone; otherwise it
            // is "artist - title".
            if (artist.equals("<unknown>")) {
                queryEdit.setText(title);
            } else {
                queryEdit.setText(artist + " - " + title);
            }
            refreshAttacher.setRefreshing(true);
            onRefreshStarted(null);
        } else {
            queryEdit.setText(savedInstanceState.getString("q"));

            // Only a cached HashMapLoadTask is adopted. This dialog becomes its listener, and the
            // header stays in the refreshing state until the task reports.
            ActivityTask lyricsTask = MyApplication.getInstance().getCacheTask();
            if (lyricsTask != null && lyricsTask instanceof HashMapLoadTask) {
                refreshAttacher.setRefreshing(true);
                lyricsTask.setListener(this);
            }

            lyricsData = (HashMap) savedInstanceState.getSerializable("LyricsData");
            if (lyricsData != null) {
                // The items are measured at the container's width, so they are built once it is
                // laid out.
                lyricsContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        showLyrics(lyricsData);
                    }
                });
            }
        }
    }

    /**
     * Redraws the container from a result map. Null shows a generic error, an empty map shows a
     * nothing-found message, and otherwise one item is added per entry. Entries appear in the
     * HashMap's iteration order, which is unspecified.
     */
    public void showLyrics(HashMap data) {
        // Nothing is drawn unless isRemoving() and isDetached() are both false and getActivity() is non-null.
        if (!isRemoving() && !isDetached() && getActivity() != null) {
            refreshAttacher.setRefreshing(false);
            // Old items are removed first so that repeated searches do not stack their results.
            lyricsContainer.removeAllViews();
            lyricsData = data;
            if (lyricsData == null) {
                showMessage(getString(R.string.error), "Unknown error");
            } else if (data.size() < 1) {
                showMessage(getString(R.string.nothing_found), getString(R.string.pull_to_refresh));
            } else {
                if (errorView != null)
                    errorView.setVisibility(View.GONE);

                for (Object o : data.entrySet()) {
                    Map.Entry me = (Map.Entry) o;
                    lyricsContainer.addView(createLyricsItem((Audio) me.getKey(), (String) me.getValue()));
                }
            }
        }
    }

    @Override
    public void onResult(Object obj) {
        showLyrics((HashMap) obj);
    }

    @Override
    public void onError(String errorMessage) {
        // Same guard as showLyrics. The stored result is cleared so that a later save does not
        // restore the previous list.
        if (!isRemoving() && !isDetached() && getActivity() != null) {
            refreshAttacher.setRefreshing(false);
            lyricsContainer.removeAllViews();
            lyricsData = null;
            showMessage(getString(R.string.error), errorMessage);
        }
    }

    /**
     * Inflates the stub on the first call, since a ViewStub can be inflated only once, and
     * otherwise shows the kept view again. It then sets both texts and tints the background with
     * the current colour filter.
     */
    private void showMessage(String nothingFountTxt, String warningTxt) {
        if (errorView == null) {
            errorView = errorStub.inflate();
        } else {
            errorView.setVisibility(View.VISIBLE);
        }
        // the message view can always be pulled to start a new search
        refreshAttacher.addRefreshableView(errorView, new uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate() {
            @Override
            public boolean isReadyForPull(View view, float x, float y) {
                return true;
            }
        });

        backgroundView = errorView.findViewById(R.id.linearBackground);
        backgroundView.getBackground().setColorFilter(PlaybackFragment.currentColorFilter);
        TextView nothingsFound = (TextView) errorView.findViewById(R.id.textNothingsFound);
        TextView textWarning = (TextView) errorView.findViewById(R.id.textWarning);
        nothingsFound.setText(nothingFountTxt);
        textWarning.setText(warningTxt);
    }

    /**
     * The lyrics are measured at up to the container's width with unbounded height to get their
     * full height, then clamped to itemHeight; the container must be laid out first, or its width
     * is 0. Short items hide the arrow and get no click handler. Longer items toggle between
     * heights, and a Boolean tag on linearItem records the state. For example, with itemHeight 150
     * px and lyrics measuring 900 px, the first tap expands to 900 and the second collapses back
     * to 150.
     */
    private View createLyricsItem(Audio element, String lyrics) {
        View view = inflater.inflate(R.layout.item_lyrics, null);
        TextView textArtist = (TextView) view.findViewById(R.id.textArtist);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        final TextView textLyrics = (TextView) view.findViewById(R.id.textLyrics);
        final ImageView arrow = (ImageView) view.findViewById(R.id.imageArrow);
        textLyrics.setText(lyrics);
        int measureSpec = View.MeasureSpec.makeMeasureSpec(lyricsContainer.getWidth(), View.MeasureSpec.AT_MOST);
        int measureSpecH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textLyrics.measure(measureSpec, measureSpecH);
        final int measuredHeight = textLyrics.getMeasuredHeight();
        textLyrics.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        textArtist.setText(element.getArtist());
        textTitle.setText(" - " + element.getTitle());

        LinearLayout linearItem = (LinearLayout) view.findViewById(R.id.linearItem);
        linearItem.setTag(false);
        if (measuredHeight < itemHeight) {//no need to expand
            arrow.setVisibility(View.GONE);
        } else {
            linearItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean expanded = (boolean) v.getTag();
                    if (expanded)
                        MenuFragment.collapseViewTo(textLyrics, arrow, itemHeight);
                    else
                        MenuFragment.animateView(textLyrics, arrow, measuredHeight, itemHeight);
                    v.setTag(!expanded);
                }
            });
        }
        return view;
    }

    @Override
    public void onRefreshStarted(View view) {
        // Each call creates a new task that uses the query text as it is at that moment. The
        // thread-pool executor lets the task run in parallel with other AsyncTasks instead of
        // queuing behind them.
        HashMapLoadTask playlist = new HashMapLoadTask(getActivity());
        playlist.setListener(this);
        playlist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryEdit.getText().toString());
    }
}
