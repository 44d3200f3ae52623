/*
 * Runs a three-page watch interface (menu, list, playback) in a pager and keeps it in step with a
 * paired phone through the Wearable data, message and node APIs. Data items from the phone (init
 * data, loaded lists, playlist and track changes) and messages (play, pause, shuffle, loop,
 * progress, volume, speed, user name) are routed by path. The handlers post the fragment updates
 * with runOnUiThread. Requests from the watch go back through sendMessage to every id in the
 * shared node set. The client connects in onStart and disconnects in onStop; onConnected registers
 * the listeners and builds the node set, which is null outside that span, so nothing is sent then.
 * A volume slider panel and a touch filter sit over the pager, and a replaced scroller lets page
 * switches run slower.
 */
package com.elvaza.Stellio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Views.ScaledScroller;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MainWearActivity extends FragmentActivity
        implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener,
        DataApi.DataListener, MessageApi.MessageListener,
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        NodeApi.NodeListener {
    /**
     * Pager adapter for the three fixed pages. instantiateItem stores each page's fragment in the
     * activity's fields, including fragments that FragmentStatePagerAdapter restores after
     * recreation without calling getItem, so the activity can always reach the live instances.
     */
    public class Adapter extends FragmentStatePagerAdapter {

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public float getPageWidth(int position) {
            // The menu page takes 0.78 of the pager width, so part of the next page stays in view
            // beside it.
            if (position == 0) {
                return 0.78f;
            }
            return super.getPageWidth(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The superclass returns either a restored fragment or one from getItem. The casts
            // rely on position 0, 1 and 2 always holding the menu, list and playback fragment
            // types.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                menuFragment = (MenuWearFragment) fragment;
            }
            if (position == 1) {
                listFragment = (ListWearFragment) fragment;
            }
            else if (position == 2) {
                playbackFragment = (PlaybackWearFragment) fragment;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(final int position) {
            if (position == 0) {
                // Reuses the instance already held in the field, so the pager and the activity
                // point at the same fragment.
                return menuFragment != null ? menuFragment : new MenuWearFragment();
            }
            if (position == 1) {
                return listFragment != null ? listFragment : new ListWearFragment();
            }
            if (position == 2) {
                return playbackFragment != null ? playbackFragment : new PlaybackWearFragment();
            }
            return null;
        }

        @Override
        public int getItemPosition(final Object object) {
            // POSITION_UNCHANGED means notifyDataSetChanged never removes or rebuilds a page, so
            // the stored fragment fields stay valid.
            return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            // Fixed count of three; any other position gets null from getItem.
            return 3;
        }
    }
    /**
     * Converts density-independent pixels with the display metrics. For example, 52 dp at density
     * 2.0 gives 104 px; this int overload rounds the result to the nearest pixel.
     */
    public static int converDpToPixels(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }
    public static float converDpToPixels(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
    public static int converDpToPixels(final Context c, final int dp) {
        return converDpToPixels(c.getResources(), dp);
    }


    public static final String[] GENRES = {"Rock" , "Pop" , "Rap & Hip-Hop" , "Easy Listening" , "Dance & House" , "Instrumental" ,
            "Metal" , "Alternative" , "Dubstep" , "Jazz & Blues" , "Drum & Bass" , "Trance" , "Chanson" , "Ethnic" ,
            "Acoustic & Vocal" , "Reggae" , "Classical" , "Indie Pop" , "Speech" , "Electropop & Disco", "Other"};
    /**
     * Ids of the connected phone nodes. It is created in onConnected and set to null in onStop and
     * on a failed connection without resolution. It is a concurrent set because node callbacks add
     * and remove ids while sendMessage may be iterating over it.
     */
    private Set<String> nodes;
    /**
     * The three fragment fields are filled by Adapter.instantiateItem. Many handlers below call
     * them without a null check, so those handlers expect the pager to have created its pages
     * already.
     */
    public ListWearFragment listFragment;
    public PlaybackWearFragment playbackFragment;
    public MenuWearFragment menuFragment;
    public Adapter adapter;
    /**
     * Set by initScrollFactor and never null after it; toggle and onNonPeers call it directly.
     */
    private ScaledScroller mScroller = null;
    /**
     * Time of the last panel collapse or page switch; touches right after it are consumed
     */
    private long mLastTouchTime;
    /**
     * Length in milliseconds of the window after a collapse or page switch during which onTouch
     * consumes touches.
     */
    private static final int TIME_SKIP_TOUCHES = 800;
    /**
     * Volume slider panel
     */
    private SlidingUpPanelLayout volumePanel;
    private final SlidingUpPanelLayout.PanelSlideListener volumeSlideListener =
            new SlidingUpPanelLayout.SimplePanelSlideListener(){
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    // Alpha follows the slide offset scaled by 0.8. A collapsed panel (offset 0)
                    // is fully transparent; a fully open one (offset 1) reaches 0.8, the alpha set
                    // in onCreate.
                    linearPanel.setAlpha(slideOffset * 0.8f);
                }
            };
    private SeekBar seekVolume;
    private View linearPanel;
    private View btnPlus;
    private View btnMinus;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a Play services resolution activity is showing. It stops onStart from connecting
     * and onStop from tearing down until onActivityResult clears it.
     */
    private boolean mResolvingError;
    private CustomViewPager viewPager;
    /**
     * Written by the track and init handlers before they post to the UI thread. volatile makes
     * each new filter visible to other threads without locking.
     */
    public static volatile ColorFilter lightnessFilter;

    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1000;
    /**
     * Puts ScaledScroller in place of ViewPager's private scroller so that toggle and
     * onNonPeers can change how long page switches take. If the field cannot be set, the stack
     * trace is printed and switches keep the default speed; mScroller is still non-null, so later
     * factor calls do not fail.
     */
    private void initScrollFactor() {
        mScroller = new ScaledScroller(this, null);
        try {
            final Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, mScroller);
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareLang();
        setContentView(R.layout.main_activity);

        // Looks up a fragment by tag, which may find nothing. The adapter's instantiateItem
        // assigns the field anyway once page 0 exists.
        menuFragment = (MenuWearFragment) getSupportFragmentManager().findFragmentByTag("menuFragment");

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        DebugLog.log("initViewPager called");
        initViewPager();
        /**
         * Volume panel
         */
        volumePanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_volume);
        volumePanel.setPanelSlideListener(volumeSlideListener);
        volumePanel.setEnableDragViewTouchEvents(true);
        btnPlus = findViewById(R.id.buttonPlus);
        btnPlus.setOnClickListener(this);
        btnMinus = findViewById(R.id.buttonMinus);
        btnMinus.setOnClickListener(this);
        viewPager.setOnTouchListener(this);
        linearPanel = findViewById(R.id.linearPanel);
        // The list panel gets a third of the window height, for example 106 px on a 320 px tall
        // display.
        ListWearFragment.setHeight(linearPanel, getWindowHeight() / 3);
        linearPanel.setAlpha(0.8f);

        seekVolume = (SeekBar) findViewById(R.id.seekBar);
        seekVolume.setOnSeekBarChangeListener(this);
        // Fifteen steps is only the starting range; onGetInitData replaces it with the phone's
        // maxVolume.
        seekVolume.setMax(15);
        seekVolume.setProgress(0);
        seekVolume.setAlpha(0.7f);;
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void initViewPager() {
        // The pager opens on the list page. An offscreen limit of 4 covers all three pages, so
        // none is destroyed and the fragment fields stay usable. The scroller swap needs viewPager
        // to be assigned first.
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        adapter = new Adapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(1);
        viewPager.setOffscreenPageLimit(4);
        initScrollFactor();
    }

    @Override
    public void onClick(final View v) {
        // Each button moves the slider one step within 0 to max and sends the new value on
        // "/wvolume". Setting the progress from code reports fromUser as false, so
        // onProgressChanged does not send the value a second time.
        switch (v.getId()) {
            case R.id.buttonPlus:
                final int curProgress = seekVolume.getProgress();
                if (curProgress < seekVolume.getMax()) {
                    seekVolume.setProgress(curProgress + 1);
                    sendMessage("/wvolume", WearUtils.toByteArray(curProgress + 1));
                }
                break;

            case R.id.buttonMinus:
                final int curProgress1 = seekVolume.getProgress();
                if (curProgress1 > 0) {
                    seekVolume.setProgress(curProgress1 - 1);
                    sendMessage("/wvolume", WearUtils.toByteArray(curProgress1 - 1));
                }
                break;

            default:
                break;
        }
    }

    private int getWindowHeight() {
        final Point p = new Point();
        // Full display size in pixels, read through the window manager.
        getWindow().getWindowManager().getDefaultDisplay().getSize(p);
        return p.y;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Only user drags are forwarded. Values set from code, such as those from the phone's
        // "/volume" message or init data, are not echoed back.
        if (fromUser) {
            sendMessage("/wvolume", WearUtils.toByteArray(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {}

    @Override
    public void onDataChanged(final DataEventBuffer dataEvents) {
        if (listFragment == null) {
            dataEvents.close();
            return;
        }

        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        dataEvents.close();

        for (final DataEvent event : events) {
            if (event.getType() != DataEvent.TYPE_CHANGED) continue;
            final Uri uri = event.getDataItem().getUri();
            final String path = (uri != null) ? uri.getPath() : null;
            if (path == null) continue;

            // The DataMap is read once per event and captured by the posted runnables.
            final DataMap map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            DebugLog.log("onDataChanged PATH = " + path + ", map = " + map.toString());
            switch (path) {
                case "/init_request":
                    onGetInitData(map);
                    break;

                case "/stellio_audios":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String[] titles = map.getStringArray("titles");
                            final String[] artistes = map.getStringArray("artistes");
                            // "item" is an index into MenuItems.values(). A missing "panelItem"
                            // reads as -1 and means no panel item.
                            final MenuItems item = MenuItems.values()[map.getInt("item")];
                            final int pi = map.getInt("panelItem", -1);
                            final PanelItems panelItem = pi == -1 ? null : PanelItems.values()[pi];
                            // A null titles array marks a failed load, and the phone's "error"
                            // text is shown for that menu and panel item.
                            if (titles == null) {
                                listFragment.onErrorLoad(map.getString("error"), item, panelItem);
                            } else {
                                listFragment.onLoadedAudios(titles, artistes, item, panelItem);
                            }
                        }
                    });
                    break;

                case "/stellio_list":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final int pi = map.getInt("panelItem", -1);
                            final PanelItems items = pi == -1 ? null : PanelItems.values()[pi];
                            // As on "/stellio_audios", a failed load comes with "error" instead of titles.
                            if (map.getStringArray("titles") == null) {
                                listFragment.onErrorLoad(map.getString("error"), MenuItems.values()[map.getInt("item")], items);
                            } else {
                            listFragment.onLoadedList(map.getStringArray("titles"),
                                    map.getStringArray("artistes"),
                                    map.getLongArray("ids"),
                                    MenuItems.values()[map.getInt("item")], items);
                            }
                        }
                    });
                    break;

                case "/list_change":
                    onListChange(map);
                    break;

                case "/track_change":
                    onTrackChange(map);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Applies a playlist change from the phone on the UI thread. It updates the menu selection,
     * the list contents and the playback page's track count.
     */
    private void onListChange(final DataMap map) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The phone's own menu goes on past the watch's (Settings, Equalizer); those keep the
                // watch's selection.
                if (map.getInt("item") < MenuItems.values().length)
                menuFragment.selectMenuItem(MenuItems.values()[map.getInt("item")]);
                final String[] titles = map.getStringArray("titles");
                listFragment.onPlsChange(map.getStringArray("artistes"), titles);
                // The track count is the length of the new titles array.
                playbackFragment.setCount(titles.length);
            }
        });
    }

    private void onTrackChange(final DataMap map) {
        // The cover bitmap is loaded before posting to the UI thread, so only ready results reach
        // the views.
        final Bitmap b = WearUtils.loadBitmapFromAsset(mGoogleApiClient, map.getAsset("image"));
        final ColorFilter filter;
        int color;

        // Without an image, the default filter and a fixed color are used. Otherwise the fourth
        // entry of getAverageColor's result serves as both the accent color and the filter's
        // source.
        if (b == null) {
            filter = WearUtils.defFilter;
            color = 0xff5f97c0;
        } else {
            final Integer[] rgbs = WearUtils.getAverageColor(b);
            color = rgbs[3];
            filter = WearUtils.getMatrixColorFilter(color);
        }
        lightnessFilter = filter;

        // Copied into a final local so the anonymous runnable can capture it.
        final int i = color;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playbackFragment.onGetImage(b, filter, i);
                final int index = map.getInt("index");
                final boolean isPlaying = map.getBoolean("playing");
                playbackFragment.onTrackChanged(map.getString("title"), map.getString("artist"), -1, index,
                        isPlaying);

                listFragment.onTrackChange(index, isPlaying, b, filter, i);

                menuFragment.onGetImage(filter);
            }
        });
    }

    /**
     * Applies the phone's full state snapshot. It covers the user name, playlist, current track,
     * cover colors, speed, shuffle and loop, volume range, position and language. Color is derived
     * as in onTrackChange but with a different fallback color.
     */
    private void onGetInitData(final DataMap map) {
        final Bitmap b = WearUtils.loadBitmapFromAsset(mGoogleApiClient, map.getAsset("image"));
        final ColorFilter filter;
        int color;

        if (b == null) {
            filter = WearUtils.defFilter;
            color = 0xff7c7c7c;
        } else {
            final Integer[] rgbs = WearUtils.getAverageColor(b);
            color = rgbs[3];
            filter = WearUtils.getMatrixColorFilter(color);
        }
        lightnessFilter = filter;

        final int i = color;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String[] artistes = map.getStringArray("artistes");
                final String[] titles = map.getStringArray("titles");
                final int index = map.getInt("index");
                final boolean isPlaying = map.getBoolean("playing");
                menuFragment.setData(map.getString("user_name"), map.getBoolean("isLastSelectionPhone"));

                listFragment.onPlsChange(artistes, titles, index, isPlaying, b, filter,
                        i);
                menuFragment.onGetImage(filter);
                // With no playlist on the phone the arrays are empty and no track is named.
                playbackFragment.onTrackChanged(index < titles.length ? titles[index] : null, index < artistes.length ? artistes[index] : null, artistes.length, index, isPlaying);
                playbackFragment.onGetImage(b, filter, i);
                // A missing "timeVelocity" key defaults to normal speed, 1.
                playbackFragment.timeVelocity = map.getFloat("timeVelocity", 1f);
                final boolean isShuffle = map.getBoolean("shuffle");
                final boolean isLoop = map.getBoolean("loop");
                playbackFragment.onSHLPChange(isLoop, isShuffle);

                // Range is set before progress, so a current volume above the old maximum of 15 is
                // not clamped.
                seekVolume.setMax(map.getInt("maxVolume"));
                seekVolume.setProgress(map.getInt("currentVolume"));

                final int totalTime = map.getInt("totalTime");
                final int currentTime = map.getInt("currentTime");
                playbackFragment.setProgress(currentTime, totalTime, true);

                final String lang = map.getString("lang");
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainWearActivity.this);

                final String prefLang = pref.getString("lang", null);
                // The phone's language is stored only when it differs from the saved one. The
                // activity is recreated only if it also differs from the current default locale,
                // so the new instance's prepareLang applies it. Example: saved "en", phone sends
                // "de", locale "en" leads to a store and a recreate. Saved "en", phone sends "de",
                // locale already "de" leads to a store only.
                if (prefLang == null || !prefLang.equals(lang)) {
                    pref.edit().putString("lang", lang).commit();
                    final String currentLang = Locale.getDefault().getLanguage();
                    if (!currentLang.equals(lang)) {
                        recreate();
                    }
                }
            }
        });
    }

    private void prepareLang() {
        // Uses the saved language, or the current default when none is saved. A value containing "
        // - " uses the part after the first separator; for example "A - b" gives "b". The result
        // becomes the process default locale and the resources' configuration.
        final String defLang = Locale.getDefault().getLanguage();
        final String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("lang", defLang);
        final String[] langs = lang.contains(" - ") ?
                lang.split(" - ") : null;
        final String finalLang = langs == null ? lang : langs[1];
        final Locale locale = new Locale(finalLang);
        Locale.setDefault(locale);
        final Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        final String s = messageEvent.getPath();
        if (s != null) {
            switch (s) {
                case "/pause":
                    if (listFragment != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playbackFragment.onPausePlaying();
                                listFragment.onPausePlaying();
                            }
                        });
                    }
                    break;
                case "/play":
                    if (listFragment != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playbackFragment.onPlayPlaying(WearUtils.fromByteArray(messageEvent.getData()));
                                listFragment.onPlayPlaying();
                            }
                        });
                    }
                    break;
                case "/shuffle":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playbackFragment.onShuffleChange(messageEvent.getData());
                        }
                    });
                    break;
                case "/loop":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playbackFragment.onLoopChange(messageEvent.getData());
                        }
                    });
                    break;
                case "/progress":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playbackFragment.onProgressChange(messageEvent.getData());
                        }
                    });
                    break;

                case "/volume":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekVolume.setProgress(WearUtils.fromByteArray(messageEvent.getData()));
                        }
                    });
                    break;

                case "/velocity":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playbackFragment.setVelocity(WearUtils.fromByteArray(messageEvent.getData()));
                        }
                    });
                    break;

                case "/username":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (menuFragment != null) {
                                final byte[] b = messageEvent.getData();
                                // A null payload clears the user name. Otherwise the bytes are
                                // decoded with the platform default charset.
                                menuFragment.setData(b == null ? null : new String(b));
                            }
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Touches within TIME_SKIP_TOUCHES after the last collapse are consumed
        boolean stop = true;
        final boolean resTime = System.currentTimeMillis() >= (mLastTouchTime + TIME_SKIP_TOUCHES);
        if (resTime) {
            final boolean result = volumePanel.isPanelExpanded();
            final boolean result2 = listFragment.slidingUpPanel.isPanelExpanded();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Other actions pass through to the pager once the window has expired; inside
                    // the window every event is consumed.
                    stop = result || result2;
                    if (result) {
                        volumePanel.collapsePanel();
                        mLastTouchTime = System.currentTimeMillis();
                    }
                    if (result2) {
                        listFragment.collapseOrHide();
                        mLastTouchTime = System.currentTimeMillis();
                    }
                    break;
                default:
                    stop = false;
                    break;
            }
        }
        return stop;
    }

    /**
     * Switches to the given page with the scroll factor raised to 3 just for this call, then
     * resets it to 1 so later user swipes keep normal speed. It returns false and does nothing
     * when already on that page. A real switch restarts the touch skip window.
     */
    private boolean toggle(final int page) {
        final int item = viewPager.getCurrentItem();
        boolean result = item != page;
        if (result) {
            mScroller.setScaleFactor(3d);
            viewPager.setCurrentItem(page, true);
            mScroller.setScaleFactor(1d);
            mLastTouchTime = System.currentTimeMillis();
        }
        return result;
    }
    public void toggleRight(final MenuItems item) {
        // Moves to the list page, then refreshes its panel for the chosen menu item.
        toggle();
        listFragment.refreshPanel(item, true);
    }

    public boolean toggle() {
        return toggle(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While a resolution is in progress, the connect is left to onActivityResult.
        if (!mResolvingError) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // The unrequest message must go out before nodes is cleared, because sendMessage sends
        // nothing once nodes is null. If a resolution is in progress, the client and listeners are
        // left untouched.
        if (!mResolvingError) {
            Wearable.NodeApi.removeListener(mGoogleApiClient, this);
            Wearable.MessageApi.removeListener(mGoogleApiClient, this);
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            sendMessage("/wunrequest_progress");
            nodes = null;
            mGoogleApiClient.disconnect();
        }

        super.onStop();
    }

    @Override
    public void onPeerConnected(final Node node) {
        if (nodes != null) {
            // Emptiness is checked before adding, so only the change from no nodes to one
            // re-enables paging and sends the request. A second node or a repeated id does
            // neither.
            final boolean actual = nodes.size() == 0;
            nodes.add(node.getId());
            if (actual) {
                viewPager.setPagingEnabled(true);
                sendMessage("/wprogressEEE");
            }
        }
    }

    @Override
    public void onPeerDisconnected(final Node node) {
        if (nodes != null) {
            nodes.remove(node.getId());
            // Losing the last node puts the interface into the error state.
            if (nodes.size() == 0) {
                onNonPeers();
            }
        }
    }
    private void onNonPeers() {
        onNonPeers(getString(R.string.error_connect_handled));
    }
    /**
     * Shows the message on the list page and slides there with the scroll factor at 4. It then
     * disables paging so the user stays on the error page until a node connects. Nothing happens
     * before the list fragment exists.
     */
    private void onNonPeers(final String m) {
        if (listFragment != null) {
            listFragment.onErrorLoad(m, null, null);
            mScroller.setScaleFactor(4d);
            viewPager.setCurrentItem(1, true);
            mScroller.setScaleFactor(1d);
            viewPager.setPagingEnabled(false);
        }
    }
    public void loadMusic(final String requestMessage, final MenuItems item) {
        loadMusic(requestMessage, item, null);
    }
    public void loadMusic(final String requestMessage, final MenuItems item, final byte[] b) {
        loadMusic(requestMessage, item, null, b);
    }
    /**
     * Sends the request, then moves to the list page and puts it into its waiting state for that
     * item. The shorter overloads pass null for the panel item and the payload.
     */
    public void loadMusic(final String requestMessage, final MenuItems item, final PanelItems pItem,
                          final byte[] b) {
        sendMessage(requestMessage, b);
        toggle();
        listFragment.waitMusic(item, pItem);
    }

    public void sendMessage(final String message, final byte[] bytes) {
        // Sends to every known node without checking the results. Nothing is sent while nodes is
        // null.
        if (nodes != null) {
            for (final String node : nodes) {
                Wearable.MessageApi.sendMessage(mGoogleApiClient, node, message, bytes);
            }
        }
    }

    public void sendMessage(final String message) {
        sendMessage(message, null);
    }

    @Override
    public void onConnected(final Bundle bundle) {
        DebugLog.log("onConnectedWear !11");
        mResolvingError = false;
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        Wearable.MessageApi.addListener(mGoogleApiClient, this);
        Wearable.NodeApi.addListener(mGoogleApiClient, this);
        nodes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(final NodeApi.GetConnectedNodesResult nodeResult) {
                        // The null check covers an onStop or failed connection that arrives before
                        // this result. With at least one node, paging is enabled and the request
                        // is sent, and the refresh indicator is shown if the list page is current.
                        // With none, the error state is shown.
                        if (nodes != null) {
                            DebugLog.log("onResult getNodes called!1111 " + nodeResult.getNodes().toString());
                            for (final Node node : nodeResult.getNodes()) {
                                final String id = node.getId();
                                nodes.add(id);
                            }
                            if (nodes.size() > 0) {
                                viewPager.setPagingEnabled(true);
                                sendMessage("/wprogressEEE");
                                if (listFragment.mCurrent)
                                    listFragment.pullToRefreshAttacher.setRefreshing(true);
                            }else
                                onNonPeers();
                        }
                    }
                }
        );
    }

    @Override
    public void onConnectionSuspended(int i) {
        DebugLog.log("onConnectionSuspended cause = " + i);
    }

    @Override
    public void onConnectionFailed(final ConnectionResult r) {
        // Connection to Google API client has failed. Wear APIs won't be available.
        if (!mResolvingError) {
            if (r.hasResolution()) {
                try {
                    mResolvingError = true;
                    r.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    mGoogleApiClient.connect();
                }
            } else {
                onNonPeers(getString(R.string.cannot_connect_services));
                mResolvingError = false;
                Wearable.DataApi.removeListener(mGoogleApiClient, this);
                Wearable.MessageApi.removeListener(mGoogleApiClient, this);
                Wearable.NodeApi.removeListener(mGoogleApiClient, this);
                nodes = null;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is cleared whatever the outcome, but a reconnect is tried only when the
        // resolution succeeded.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            // connect() does nothing while the client is connected or connecting.
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the latest one.
        setIntent(intent);
    }

    public boolean isListCurrent() {
        // True when the pager shows page 1, the list.
        return viewPager.getCurrentItem() == 1;
    }
    /**
     * Width of a 52 dp panel as a fraction of the display width. For example, at density 1.5 that
     * is 78 px, which on a 320 px wide display gives 0.24375.
     */
    private float getPanelSize() {
        final Point p = new Point();
        getWindow().getWindowManager().getDefaultDisplay().getSize(p);
        final float panelWidth = converDpToPixels(getResources(), 52f);
        return panelWidth / p.x;
    }
}
