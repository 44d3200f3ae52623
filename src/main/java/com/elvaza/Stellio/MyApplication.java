/*
 * Application subclass that stores itself as a static singleton, writes default preferences on
 * first launch and installs a Google Analytics exception reporter as the default uncaught
 * exception handler. It also holds the current cache, sync and download tasks, so any component
 * can reach them through getInstance. initBassPlugins, called separately rather than from
 * onCreate, starts the BASS audio library and tries to load every file in the app's native library
 * directory as a plugin.
 */
package com.elvaza.Stellio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.CrashLogger;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Tasks.ConnectionTask;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.io.File;

public class MyApplication extends android.app.Application {
    private static MyApplication instance;
	/**
	 * Boxed, so it starts as null rather than false.
	 */
	public Boolean pendingFlag;
	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		MyApplication.instance = this;
		SharedPreferences sp=SettingsFragment.getPreferences(this);
		// Defaults are written only when the key is absent, so a stored user choice is never
		// overwritten; both defaults apply only from API 20 on.
		if(Build.VERSION.SDK_INT>=20 && !sp.contains("lockscreen"))
			sp.edit().putBoolean("lockscreen", false).commit();
		if(Build.VERSION.SDK_INT>=20 && !sp.contains("onlysmallnotif"))
			sp.edit().putBoolean("onlysmallnotif", true).commit();
		if(!sp.contains("defaultdownloadmanager")){
			// Defaults to true exactly when the buffered tracks directory cannot be written.
			sp.edit().putBoolean("defaultdownloadmanager", !(new File(AudioFileUtils.getBufferedTracksDir(false))).canWrite()).commit();
		}
		EasyTracker.getInstance(this);
		initAnalytics(this);
	}
	
    public static void initAnalytics(Context context) {
    	// The previous default handler is handed to the reporter, so it stays in the handler chain
    	// behind the report.
    	ExceptionReporter tracker = new ExceptionReporter(GoogleAnalytics.getInstance(context).getTracker("UA-00000000-0"), GAServiceManager.getInstance(), 
                Thread.getDefaultUncaughtExceptionHandler(), context);
    	tracker.setExceptionParser(new ExceptionParser() {
    		@Override
			public String getDescription(String threadName, Throwable throwable) {
				// The crash description sent is whatever CrashLogger.saveStackTrace returns for
				// the throwable.
				return CrashLogger.saveStackTrace(throwable);
			}
    	});
    	Thread.setDefaultUncaughtExceptionHandler(tracker);
    }
	
    /** Получить синглтон экземпляр данного класса */
    public static MyApplication getInstance() {
        return instance;
    }
    
    /** Стандартная инициализация для BASS.JAR */
    public static void initBassPlugins(Context context){
    	// Device -1 selects the default output, at a 44100 Hz rate with no flags.
    	BASS.BASS_Init(-1, 44100, 0);
    	BASS.BASS_SetConfig(9, 1);
    	BASS.BASS_SetConfig(15, 0);
    	BASS.BASS_SetConfig(23, 6000);
		ApplicationInfo appinfo=context.getApplicationInfo();
		if(appinfo!=null){
	    	String appdir=appinfo.nativeLibraryDir;
	    	String[] files = (new File(appdir)).list();
	    	int len = files.length;
	    	for(int i=0;i<len;i++){
	    		String name=appdir+"/"+files[i];
	    		// Each file is tried as a plugin and its return code logged; BASS returns 0 for a
	    		// file it cannot load, so other libraries in the folder only log a failure.
	    		DebugLog.logError("plugin name "+name+" code "+BASS.BASS_PluginLoad(name, 0));
	    	}
		}
    	BASS_FX.BASS_FX_GetVersion();
    }
    /**
     * The task fields are null until set; setters overwrite the previous reference without
     * checking it.
     */
    private ActivityTask cacheTask;
    
    public ActivityTask getCacheTask(){
        return cacheTask;
    }
    public void setCacheTask(ActivityTask task) {
        this.cacheTask = task;
    }
    
    private ConnectionTask syncTask;

    public ConnectionTask getSyncTask(){
    	return syncTask;
    }
    public void setSyncTask(ConnectionTask task) {
        this.syncTask = task;
    }
    
    private BackgroundTask downloadTask;

    public BackgroundTask getDownloadTask(){
    	return downloadTask;
    }
    public void setDownloadTask(BackgroundTask task) {
        this.downloadTask = task;
    }   
}
