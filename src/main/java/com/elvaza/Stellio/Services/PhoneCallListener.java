/*
 * Pauses playback when a call rings or goes off-hook and may resume it when the line returns to
 * idle. The pausedByCall flag links the two states. It is set only when this listener itself
 * paused a prepared, playing track, so a track the user had already paused is not restarted.
 */
package com.elvaza.Stellio.Services;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class PhoneCallListener    extends PhoneStateListener {     
	final PlayingService service;
	private boolean pausedByCall = false;
    PhoneCallListener(PlayingService service) {
        this.service = service;
    }
    @Override

    public  void  onCallStateChanged( int  state,  String  incomingNumber) {

      switch  (state) {

      case  TelephonyManager.CALL_STATE_OFFHOOK :

      case  TelephonyManager.CALL_STATE_RINGING :
    	if(PlayingService.isPlaying && service.prepared) {
        	  service.pausePlayback(false);
        	  pausedByCall = true;
          }

          break ;

      case  TelephonyManager.CALL_STATE_IDLE :
        // resume only if playback was paused by the call
          if(pausedByCall && !PlayingService.isPlaying && service.afterCall) {
         	service.handler.postDelayed(new Runnable(){
        		public void run(){
        			if(!PlayingService.isPlaying)
        				service.togglePlayPause(false);
        		}        		
        	}, 600);
        }
        // Cleared on every idle, whether or not a resume was posted, so a single call posts at
        // most one resume.
        pausedByCall = false;

          break ;

      default :

          break ;

      }

      super .onCallStateChanged(state, incomingNumber);

    }

}
