/*
 * Turns media button key-down events into start commands for PlayingService. Next, previous, stop
 * and close keys send their command at once. The play, pause and play-pause keys go through a 450
 * ms click counter before anything is sent. The broadcast is ignored during a phone call, and an
 * ordered broadcast is aborted after handling.
 */
package com.elvaza.Stellio.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Utils.AppUtils;

public class MediaButtonReceiver extends BroadcastReceiver {


    /**
     * Static so that the count survives across receiver instances. It holds the number of play-key
     * presses in the current 450 ms window.
     */
    static int pendingClicks;
    private static final Handler handler = new Handler();
    static void sendCommand(String action,Context context)
    {
        context.startService(new Intent(context, PlayingService.class).setAction(action));
    }

    // one click runs the action, two clicks skip to next, three clicks go to previous
    private static void handleButtonClick(final String action, final Context context) {
        // Each press cancels the pending command and schedules a new one, so the window restarts
        // from the latest press. Example: a press at 0 ms plans the action for 450 ms. A second
        // press at 300 ms replaces it with Next at 750 ms, and a third press before then sends
        // Previous at once.
        handler.removeCallbacksAndMessages(null);
        if (pendingClicks == 0) {
            pendingClicks++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    sendCommand(action,context);
                    pendingClicks = 0;
                }
            }, 450);
        } else if (pendingClicks == 1) {
            pendingClicks++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCommand("Stellio.Next",context);
                    pendingClicks = 0;
                }
            }, 450);
        } else
        {
            sendCommand("Stellio.Previous",context);
            pendingClicks = 0;
        }
    }



    public MediaButtonReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // While a call is active, every media button is ignored here.
            if(action!=null)
            if(!AppUtils.isPhoneCallActive(context))
                if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                    KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent == null)
                        return;

                    DebugLog.logError("action in Mreceiver = " + intent.getAction() + " keyCode " + keyEvent.getKeyCode() + " action " + keyEvent.getAction() + " isLongPress " + keyEvent.isLongPress() + " repeat count" + keyEvent.getRepeatCount() + " timeDown " + keyEvent.getDownTime() + " eventTIme " + keyEvent.getEventTime());

                    // Only key-down events count, so a press is not handled a second time on
                    // release.
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                        return;

                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            context.startService(new Intent(context, PlayingService.class).setAction("Stellio.Next"));
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            context.startService(new Intent(context, PlayingService.class).setAction("Stellio.Previous"));
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            handleButtonClick("Stellio.Instantly.Pause", context);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            handleButtonClick("Stellio.Instantly.Play", context);
                            break;
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_RECORD:
                            handleButtonClick("Stellio.Play", context);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            context.startService(new Intent(context, PlayingService.class).setAction("Stellio.Instantly.Pause"));
                            break;
                        case KeyEvent.KEYCODE_MEDIA_CLOSE:
                            context.startService(new Intent(context, PlayingService.class).setAction("Stellio.Close"));
                            break;
                        default:
                            break;

                    }

                    // Stops lower-priority receivers of an ordered broadcast from reacting to the
                    // same button.
                    if (isOrderedBroadcast()) {
                        abortBroadcast();
                    }
                }
        }
    }
}
