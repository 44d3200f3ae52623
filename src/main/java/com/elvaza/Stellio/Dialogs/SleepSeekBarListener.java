/*
 * Keeps each seek bar's number label and title text in step with its position, both for user drags
 * and for setProgress calls made by SleepDialog. It writes into the dialog's package-visible
 * TextViews, so those must be bound before any progress change.
 */
package com.elvaza.Stellio.Dialogs;

import android.widget.SeekBar;

import com.elvaza.Stellio.R;

class SleepSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final SleepDialog sleepDialog;

    SleepSeekBarListener(SleepDialog dialog0) {
        super();
        sleepDialog = dialog0;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekbar) {
    }

    public void onProgressChanged(SeekBar seekbar, int pos, boolean fromUser) {
        // One listener instance serves both bars, so it dispatches on the view id; any other id is
        // ignored.
        switch (seekbar.getId()){
            case R.id.seekTrack:
                sleepDialog.seekTrackText.setText(String.valueOf(pos));
                sleepDialog.titleTrackText.setText(String.format(sleepDialog.getString(R.string.sleep_after_tracks),pos));
                break;
            case R.id.seekMin:
            	sleepDialog.seekMinText.setText(String.valueOf(pos));
                sleepDialog.titleMinText.setText(String.format(sleepDialog.getString(R.string.sleep_after_minutes),pos));
            	break;
            default:
                break;
        }

    }
}
