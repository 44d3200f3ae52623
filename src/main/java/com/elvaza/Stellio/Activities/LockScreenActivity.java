/*
 * Shows PlayingService's current track over the lock screen and sends taps and swipes back to
 * PlayingService as action intents. showTrack reads PlayingService's static state. It runs once at
 * creation and again on each of the four broadcasts the receiver listens for, so the screen
 * follows the player. Touches go first to a GestureDetector driven by LockScreenGestureListener,
 * which is given this activity. The package-private fields and methods are left open to it.
 * closeDistance is known only once the window has focus and the content has been laid out.
 */
package com.elvaza.Stellio.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.AlbumArtTask;

/**
 * Shown over the keyguard when the screen turns off while music plays in the foreground: title,
 * artist, cover and play/pause. A horizontal fling goes to the next or previous track; dragging
 * or flinging the content up closes it.
 */
public class LockScreenActivity extends Activity implements View.OnClickListener {
    /** Set while the close animation runs. */
    boolean closing;
    /** How far the content is dragged up, in pixels. */
    int contentOffset;
    /** Dragging the content up this far closes the screen. */
    int closeDistance;

    private View content;
    private TextView titleText;
    private TextView artistText;
    private ImageView coverImage;
    private ImageView playImage;
    private GestureDetector gestureDetector;

    /**
     * Any of the four actions registered in onCreate redraws the title, artist, play state and
     * cover.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showTrack();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window show above the keyguard, dismiss a non-secure keyguard and
        // hide the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lock_screen);
        content = findViewById(R.id.linearLockContent);
        titleText = (TextView) findViewById(R.id.textTitle);
        artistText = (TextView) findViewById(R.id.textArtist);
        coverImage = (ImageView) findViewById(R.id.imageAlbum);
        playImage = (ImageView) findViewById(R.id.imagePlay);
        playImage.setOnClickListener(this);
        gestureDetector = new GestureDetector(this, new LockScreenGestureListener(this));
        IntentFilter filter = new IntentFilter();
        filter.addAction("Stellio.TrackChanged");
        filter.addAction("Stellio.Play");
        filter.addAction("Stellio.TrackBuffered");
        filter.addAction("Stellio.Reload_image");
        // Registered here and unregistered in onDestroy; the two calls must stay paired, or the
        // receiver leaks or unregisterReceiver throws.
        registerReceiver(receiver, filter);
        showTrack();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The content has no height before layout, so closeDistance is read here rather than in
        // onCreate and stays 0 until the first focus change.
        closeDistance = content.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so flings and scrolls are handled before the
        // spring-back check below.
        boolean handled = gestureDetector.onTouchEvent(event);
        // A drag that is let go before it closes the screen springs back.
        if (event.getAction() == MotionEvent.ACTION_UP && !closing && contentOffset > 0) {
            contentOffset = 0;
            translateContent(0);
        }
        return handled || super.onTouchEvent(event);
    }

    void translateContent(int y) {
        content.setTranslationY(y);
    }

    /** The rest of the way up at a constant speed: 400 ms for the whole distance. */
    int getCloseDuration(int offset, int closeDistance) {
        if (closeDistance <= 0) return 0;
        // With closeDistance 800: offset 0 gives 400 ms, offset 400 gives 200 ms, and offset 900
        // gives -50, which Math.max turns into 0. A closeDistance of 0 returns before the
        // division.
        return Math.max(0, 400 * (closeDistance - offset) / closeDistance);
    }

    void onSwipeLeft() {
        sendAction("Stellio.Next");
    }

    void onSwipeRight() {
        sendAction("Stellio.Previous");
    }

    @Override
    public void onClick(View v) {
        sendAction("Stellio.Play");
    }

    private void sendAction(String action) {
        // Each action reaches PlayingService as a startService intent carrying only the action
        // string.
        startService(new Intent(this, PlayingService.class).setAction(action));
    }

    private void showTrack() {
        // Set before the guard, so the button follows the play state even when no track can be
        // shown.
        playImage.setSelected(PlayingService.isPlaying);
        // With no playlist, or an index past its end, the previous title, artist and cover stay on
        // screen.
        if (PlayingService.playlist == null || PlayingService.getCurrentIndex() >= PlayingService.playlist.size()) {
            return;
        }
        final Audio audio = PlayingService.getCurrentAudio();
        titleText.setText(audio.getTitle());
        artistText.setText(audio.getArtist());
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Decoded off the main thread and limited to 500 by 500 pixels.
                return AlbumArtTask.loadBitmapForAudio(audio, 500, 500, LockScreenActivity.this);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null result shows the bundled fallback cover.
                if (bitmap == null) coverImage.setImageResource(R.drawable.fallback_cover);
                else coverImage.setImageBitmap(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
