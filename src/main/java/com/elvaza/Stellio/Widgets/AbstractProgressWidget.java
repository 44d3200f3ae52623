/*
 * Base for widgets that show playback progress, driven by a repeating alarm that broadcasts the
 * subclass's getAction string back to that subclass. scheduleAlarm and cancelAlarm build the same
 * PendingIntent, so a cancel matches the alarm it targets, and disabling the widget cancels it.
 * The static helpers read PlayingService's player and playlist to fill the elapsed, total and
 * percent views.
 */
package com.elvaza.Stellio.Widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Utils.AppUtils;

public abstract class AbstractProgressWidget extends AbstractWidget {
	@Override
	public void onDisabled(Context context){
		cancelAlarm(context);
		super.onDisabled(context);
	}
	
	protected void cancelAlarm(Context context){
        Context app = MyApplication.getInstance();
        if(app != null){
        	context = app;
        }
        
		Intent intent = new Intent(getAction());		
        intent.setComponent(new ComponentName("com.elvaza.Stellio",  this.getClass().getName()));
        
		// Request code 2, with the same action and component, has to match scheduleAlarm's intent
		// for the cancel to find it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
	protected void scheduleAlarm(Context context){
        Context app = MyApplication.getInstance();
		final Intent intent = new Intent(getAction());
        intent.setComponent(new ComponentName("com.elvaza.Stellio",  this.getClass().getName()));        
        
        context = app != null ? app : context;
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
        		context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
		// Clearing first leaves exactly one alarm; it fires 200 ms from now and then every 1000
		// ms, on RTC wall-clock time.
		alarmManager.cancel(pendingIntent);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 200, 1000, pendingIntent);		
	}
	
	public static int getElapsedTime(){
		int time = 0;
		
		// A null or empty playlist yields 0; otherwise the result is the player position minus the
		// current entry's getTime1, so 65000 - 5000 = 60000.
		if(PlayingService.playlist != null && PlayingService.playlist.size() > 0){
			time =  PlayingService.player.getPosition()
					- ((Audio) PlayingService.playlist.get(PlayingService.getCurrentIndex())).getTime1(); 			
		}
		
		return time;
	}
	
	public static int getProgressPercent(){
		int total = PlayingService.player.duration;
		
		boolean notEmpty = (total != 0) & (PlayingService.playlist != null);

		// Multiplying before the integer division keeps precision: 30000 of a 120000 total gives
		// 25. A zero total returns 0 instead of dividing.
		if(notEmpty && PlayingService.playlist.size() > 0){
			return 100 * (PlayingService.player.getPosition()
					- ((Audio) PlayingService.playlist.get(PlayingService.getCurrentIndex())).getTime1())/total; 			
		} else {
			return 0;
		}

	}
	
	protected static void updateProgressViews(RemoteViews view){
		view.setTextViewText(R.id.textElapsed, AppUtils.formatDuration(getElapsedTime()));
		view.setTextViewText(R.id.textTotal, AppUtils.formatDuration(PlayingService.player.duration));			
		view.setProgressBar(R.id.progressBar, 100, getProgressPercent(), false);
	}
	
	protected abstract String getAction();
}
