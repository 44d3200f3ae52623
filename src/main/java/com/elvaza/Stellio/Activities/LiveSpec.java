/*
 * Shows a full-screen VisualizerView inside a padded blue LinearLayout and starts BASS recording
 * on the default input device. Recording is freed in onDestroy; any BASS failure is shown in a
 * dialog together with BASS's last error code.
 */
package com.elvaza.Stellio.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.elvaza.Stellio.Utils.ScreenUtils;
import com.un4seen.bass.BASS;

public class LiveSpec extends Activity {
	Handler handler = new Handler();
	
	void showError(String es)
	{
		// Adds BASS's most recent error code to the message; the dialog is built on the UI thread,
		// so showError can be called from any thread.
		final String s=String.format("%s\n(error code: %d)", es, BASS.BASS_ErrorGetCode());
		runOnUiThread(new LiveSpecRunnable(this, s) {
			public void run() {
				// The formatted message is passed into the runnable and read back from its value
				// field here.
				new AlertDialog.Builder(LiveSpec.this)
					.setMessage((String) value)
					.setPositiveButton("OK", null)
					.show();
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

        final int dpToPixels;
        // On API 19 and later, a device without a hardware menu key is taken to have on-screen
        // navigation. In that case the status and navigation bars are made translucent and the
        // content draws behind them, so the padding grows from 10 to 50 dp.
        final boolean hasNavBar = Build.VERSION.SDK_INT >= 19 && !ViewConfiguration.get(this).hasPermanentMenuKey();
        if (hasNavBar)
        {
            // Window flags are added before super.onCreate and before any content view is set.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            dpToPixels = ScreenUtils.dipToPixels(getResources(), 50);
        } else
        {
            dpToPixels = ScreenUtils.dipToPixels(getResources(), 10);
        }
        super.onCreate(savedInstanceState);
        VisualizerView visualizer = new VisualizerView(this);
        visualizer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        layout.setPadding(0, dpToPixels, 0, dpToPixels);
        // 0xFF0000FF is opaque blue in ARGB; it fills the padding around the visualizer.
        layout.setBackgroundColor(0xFF0000FF);

        layout.addView(visualizer);
        setContentView(layout);
        getActionBar().hide();
        // -1 selects BASS's default recording device; a failure is only reported, and the activity
        // stays open.
        if (!BASS.BASS_RecordInit(-1))
			showError("Can't initialize device");
	}
	
	@Override
	public void onDestroy() {
		// Drops any callbacks still queued on this handler before the recording is freed.
		handler.removeCallbacksAndMessages(null);
		BASS.BASS_RecordFree();
		super.onDestroy();
	}
}
