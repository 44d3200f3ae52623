/*
 * Start commands add entries to the download queue or come from the buttons on its ongoing
 * notification. A client bound through DownloadBinder edits the same queue through the public
 * methods and receives the Services.DownloadListener callbacks set with setListener. loadDownload
 * starts the entry at currentIndex and puts the service in the foreground. The entry's progress
 * and state reports are posted to the main-thread handler, where a completed or stopped entry
 * moves the queue on. Each change rebuilds the notification under one shared id, and several paths
 * stop the service once it is idle and no client is bound.
 */
package com.elvaza.Stellio.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elvaza.Stellio.Activities.DummyActivity;
import com.elvaza.Stellio.Datas.DownloadData;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs a queue of DownloadData one entry at a time. currentIndex points at the active entry, and
 * idle is true while nothing is running. The active entry reports back through the
 * Datas.DownloadListener methods below.
 */
public class DownloadingService extends Service implements com.elvaza.Stellio.Datas.DownloadListener {
    /**
     * Raw list of DownloadData entries. It stays null until the first add call, and getDownloads
     * hands out this same list.
     */
    ArrayList downloads;
    /**
     * Index of the entry being run or held paused. Each edit that removes an entry lying before it
     * decrements it, so it keeps pointing at the same entry.
     */
    volatile int currentIndex;
    boolean bound;

    @Override
    public IBinder onBind(Intent intent) {
        bound=true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound=false;
        // The bound client is leaving, so its callbacks stop here. If nothing is running, the
        // service also ends now instead of waiting for the end of the queue.
        listener=null;
        if (idle) {
            stopForeground(true);
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    /**
     * Holds one client listener at a time; setListener replaces it, and every callback site checks
     * it for null.
     */
    DownloadListener listener;
    boolean idle;
    /**
     * Built while the service is constructed on the main thread. onStateChanged and onProgress
     * post onto it, so queue changes made for a download report happen on the same thread as
     * onStartCommand.
     */
    private final Handler handler = new Handler();
    private final DownloadBinder binder=new DownloadBinder(this);


    /**
     * Starts the entry at currentIndex only if its state is 0. Any other state is skipped by
     * moving on recursively, and running past the last entry finishes the queue. Example: states
     * [completed, 0] with currentIndex 0 skips to 1 and starts it.
     */
    final void loadDownload()
    {
        DownloadData data= (DownloadData) downloads.get(currentIndex);
        DebugLog.logError("loadDownload " + currentIndex + " state " + data.state);
        if (data.state == 0) {
            {
                // The service is set as the entry's listener before start2, so the entry's reports
                // reach onProgress and onStateChanged below.
                data.setListener(this);
                idle=false;
                data.start2();
                // The bar value is the rounded percentage: 1,500,000 of 4,000,000 bytes gives
                // 37.5, rounded to 38. When both counts are still 0, the float division gives NaN
                // and Math.round returns 0. The id 666 is used for every notification in this
                // class, so each call replaces the previous one.
                startForeground(666, buildProgressNotification(data.displayName, data.filePath, Math.round(data.downloadedBytes * 100f / data.totalBytes)));

            }
        } else if (downloads.size() > (currentIndex + 1)) {//current download is not new, move on to the next one
            currentIndex++;
            DebugLog.logError("load called from LOAD()");
            loadDownload();
        } else {
            finishQueue();
        }
    }

    /**
     * Goes idle at the end of the queue. The service stays alive while a client is bound, so the
     * finished list can still be read.
     */
    private void finishQueue() {
        idle=true;
        stopForeground(true);
        if (!bound)
            stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        idle=true;
        bound=false;
        DebugLog.logError("onCreateDownlodService " + currentIndex);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands come from components adding downloads and from the notification buttons built
        // below. START_NOT_STICKY at the end means the system does not recreate the service after
        // killing it.
        String action = intent.getAction();
        String s=downloads==null?"null":String.valueOf(downloads.size());
        DebugLog.logError("onStartCommant downloadingDialog  action " + action + ", currentIndex " + currentIndex+", size "+s );


        if (action != null)
            switch (action) {
                case "act_downloads":
                    ArrayList<DownloadData>dataList= intent.getParcelableArrayListExtra("downloads");
                    addDownloads(dataList);
                    break;
                case "act_download_one":
                    DownloadData toAdd= intent.getParcelableExtra("download");
                    addDownload(toAdd);
                    break;
                // Drops the current entry and deletes its partial file; the next entry then slides
                // into currentIndex. A paused queue stays paused on that next entry, shown with a
                // 0 bar; otherwise the next entry is loaded. The listener receives the index that
                // was removed.
                case "Stellio.Close": {
                    DownloadData data1 = (DownloadData) downloads.get(currentIndex);
                    int oldState = data1.state;
                    data1.pause();
                    new File(data1.filePath).delete();
                    downloads.remove(currentIndex);//current index doesnt change
                    if (downloads.size() > currentIndex)//if next exists
                    {
                        if (oldState == DownloadData.STATE_PAUSED) {
                            DownloadData data2 = (DownloadData) downloads.get(currentIndex);
                            data2.state=DownloadData.STATE_PAUSED;
                            downloads.set(currentIndex, data2);
                            startForeground(666, buildPausedNotification(data2.displayName, data2.filePath, 0));//rebuild progress notif
                        } else {
                            DebugLog.logError("load called from ACTION_CLOSE");
                            loadDownload();
                        }
                    } else
                        finishQueue();
                    if(listener!=null)
                    listener.onItemRemoved(currentIndex);
                    break;
                }
                case "Stellio.Pause": {
                    DownloadData data2 = (DownloadData) downloads.get(currentIndex);
                    data2.pause();
                    // Pause keeps currentIndex unchanged. The paused notification swaps the pause
                    // button for one that sends Stellio.Play back to this switch.
                    startForeground(666, buildPausedNotification(data2.displayName, data2.filePath, Math.round(data2.downloadedBytes * 100f / data2.totalBytes)));//rebuild progress notif
                    if(listener!=null)
                        listener.onStateChanged(DownloadData.STATE_PAUSED, currentIndex);
                    break;
                }

                // Play resumes the same entry, setting the service as its listener again before
                // start2.
                case "Stellio.Play": {
                    DownloadData data = (DownloadData) downloads.get(currentIndex);
                    data.setListener(this);
                    data.start2();
                    startForeground(666, buildProgressNotification(data.displayName, data.filePath, Math.round(data.downloadedBytes * 100f / data.totalBytes)));//rebuild progress notif
                    if(listener!=null)
                        listener.onStateChanged(DownloadData.STATE_STARTED, currentIndex);

                    break;
                }
            }
        return START_NOT_STICKY;
    }


    /**
     * Shown after the last queued entry completes. Tapping it opens the file with ACTION_VIEW as
     * audio/mp3, and the notification then clears itself.
     */
    private Notification buildCompleteNotification(String filePath) {
        NotificationCompat.Builder mBuilder= new NotificationCompat.Builder(this);
        mBuilder.setOngoing(false);
        mBuilder.setContentTitle(getString(R.string.download_complete));
        mBuilder.setContentText(filePath);
        mBuilder.setSmallIcon(R.drawable.ic_action_accept);
        mBuilder.setAutoCancel(true);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(new File(filePath)), "audio/mp3");
        PendingIntent notifIntent=PendingIntent.getActivity(this, 6, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(notifIntent);
        return  mBuilder.build();
    }

    /**
     * Ongoing notification for a running entry. Its button shows the pause icon and sends
     * Stellio.Pause, the close button sends Stellio.Close, and tapping the body opens MainActivity
     * with the view_downloads action. Both service PendingIntents use request code 0 but have
     * different actions, so they stay separate.
     */
    final Notification buildProgressNotification(String displayName,String fileName,int progress)
    {
        Notification notif=new Notification();
        RemoteViews remote=new RemoteViews(getPackageName(), R.layout.notif_download);
        remote.setImageViewResource(R.id.notifPause, R.drawable.list_pause);
        remote.setProgressBar(R.id.progressDownload, 100, progress, false);
        remote.setTextViewText(R.id.notifTitle, displayName);
        remote.setTextViewText(R.id.notifArtist, fileName);
        ComponentName componentName = new ComponentName(this, DownloadingService.class);
        Intent intent = new Intent("Stellio.Close");
        intent.setComponent(componentName);
        Intent intent2 = new Intent("Stellio.Pause");
        intent2.setComponent(componentName);
        remote.setOnClickPendingIntent(R.id.notifClose, PendingIntent.getService(this, 0, intent, 0));
        remote.setOnClickPendingIntent(R.id.notifPause, PendingIntent.getService(this, 0, intent2, 0));
        notif.contentView=remote;
        notif.flags = Notification.FLAG_ONGOING_EVENT;
        notif.icon = R.drawable.ic_action_download;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("view_downloads");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notif.contentIntent=contentIntent;
        return notif;
    }
    /**
     * Same layout and close button as the progress notification, but the button shows the play
     * icon and sends Stellio.Play.
     */
    public Notification buildPausedNotification(String displayName,String fileName,int progress) {
        Notification notif=new Notification();
        RemoteViews remote=new RemoteViews(getPackageName(), R.layout.notif_download);
        remote.setProgressBar(R.id.progressDownload, 100, progress,false);
        remote.setTextViewText(R.id.notifTitle, displayName);
        remote.setTextViewText(R.id.notifArtist, fileName);
        remote.setImageViewResource(R.id.notifPause, R.drawable.icon_play);
        Intent intent = new Intent("Stellio.Close");
        intent.setComponent(new ComponentName(this, DownloadingService.class));
        Intent intent2 = new Intent("Stellio.Play");
        intent2.setComponent(new ComponentName(this, DownloadingService.class));
        remote.setOnClickPendingIntent(R.id.notifClose, PendingIntent.getService(this, 0, intent, 0));
        remote.setOnClickPendingIntent(R.id.notifPause, PendingIntent.getService(this, 0, intent2, 0));
        notif.contentView=remote;
        notif.flags = Notification.FLAG_ONGOING_EVENT;
        notif.icon = R.drawable.ic_action_download;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("view_downloads");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,0);
        notif.contentIntent=contentIntent;
        return notif;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When nothing is running and no client is bound, the service ends with the task.
        // Otherwise it starts DummyActivity in a new task and keeps running.
        if(idle&&!bound) {
            stopSelf();
        }
        else {
            Intent intent = new Intent(this, DummyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        super.onTaskRemoved(rootIntent);
    }


    public void setListener(DownloadListener listener) {
        this.listener = listener;

    }

    /**
     * Returns the live queue, so its indexes line up with currentIndex and the listener's index
     * arguments. It is null before the first add.
     */
    public ArrayList getDownloads() {
        return downloads;
    }

    /**
     * Appends a batch and starts it only if the queue was idle, beginning at the first new entry.
     * Example: with 3 finished entries and the queue idle, adding 2 sets currentIndex to 3. With
     * no queue yet, the passed list itself becomes the queue.
     */
    public void addDownloads(ArrayList<DownloadData> data) {
        int index;
        if(downloads==null)//downlods dont exist
        {
            index=0;
            downloads=data;
        }
        else
        {
            {   index = downloads.size();
                downloads.addAll(data);
            }
        }
        if (idle) {
            idle=false;
            currentIndex=index;
            DebugLog.logError("load called from ADD_DOWNLOADS()");
            loadDownload();
        }
    }

    public void addDownload(DownloadData data) {
        int index;
        if(downloads==null)//downlods dont exist
        {
            downloads=new ArrayList<>();
            downloads.add(data);
            index=0;
        }
        else
        {
            index=downloads.size();
            downloads.add(data);
        }
        if (idle) {
            idle=false;
            currentIndex=index;
            DebugLog.logError("load called from ADD_DOWNLOAD()");
            loadDownload();
        }
    }

    /**
     * Holds the current entry paused and shows its last known progress; the listener is not told.
     */
    public void refreshNotification() {
        if(downloads!=null&&downloads.size()>currentIndex)
        {
        DownloadData data = (DownloadData) downloads.get(currentIndex);
        data.pause();
        startForeground(666, buildPausedNotification(data.displayName, data.filePath,  Math.round(data.downloadedBytes * 100f / data.totalBytes)));//rebuild progress notif
        }
    }

    /**
     * Resets an entry to state 0 and requeues it. When idle, the entry is appended and started at
     * once; when running, it is inserted right after the current entry so it runs next. Example:
     * in [A,B,C,D] with C current at 2, redownload(0) removes A, currentIndex becomes 1, and A
     * goes to slot 2, giving [B,C,A,D].
     */
    public void redownload(int index) {
        if(downloads!=null&&downloads.size()>index) {
            DownloadData data = (DownloadData) downloads.get(index);
            downloads.remove(index);
            data.state = 0;
            if (idle) {
                downloads.add(data);
                currentIndex=downloads.size()-1;
                idle=false;
                loadDownload();
                DebugLog.logError("load called from REDOWNLOAD()");
            } else {
                if (index < currentIndex)
                    currentIndex--;
                if (currentIndex < downloads.size()) {//current index exists
                    int newIndex = currentIndex + 1;//position right after the current download
                    downloads.add(newIndex, data);
                } else
                    downloads.add(data);
            }
        }
    }

    /**
     * Removing the running entry follows the same steps as the Stellio.Close action, without the
     * listener call. Any other entry is simply removed, and currentIndex shifts down when that
     * entry lay before it.
     */
    public void deleteDownload(int index) {
        if(downloads!=null&&downloads.size()>index) {
            if (!idle && index == currentIndex) {
                DownloadData data = (DownloadData) downloads.get(index);
                int oldState = data.state;
                data.pause();
                new File(data.filePath).delete();
                downloads.remove(index);//current index doesnt change
                if (downloads.size() > currentIndex)//if next exists
                {
                    if (oldState == DownloadData.STATE_PAUSED) {
                        DownloadData data2 = (DownloadData) downloads.get(index);
                        data2.state=DownloadData.STATE_PAUSED;
                        downloads.set(index, data2);
                        startForeground(666, buildPausedNotification(data2.displayName, data2.filePath, 0));//rebuild progress notif
                    } else {
                        DebugLog.logError("load called from DELETE DOWNLOAD()");
                        loadDownload();
                    }
                } else
                    finishQueue();
            } else {
                downloads.remove(index);
                if (index < currentIndex)
                    currentIndex--;
            }
        }
    }

    public void resumeDownload() {
        if(downloads!=null&&downloads.size()>currentIndex) {
            DownloadData data2 = (DownloadData) downloads.get(currentIndex);
            data2.setListener(this);
            data2.start2();
            startForeground(666, buildProgressNotification(data2.displayName, data2.filePath, Math.round(data2.downloadedBytes * 100f / data2.totalBytes)));//rebuild progress notif
        }
    }

    /**
     * Stops a running entry and deletes its partial file, then empties the list and goes idle.
     * currentIndex is left as it is; the next add call overwrites it because the queue is idle.
     */
    public void clearDownloads() {
        if(downloads!=null)
        {
            if(!idle&&currentIndex<downloads.size()) {
                DownloadData data1 = (DownloadData) downloads.get(currentIndex);
                data1.setListener(null);
                data1.pause();
                new File(data1.filePath).delete();
            }
            downloads.clear();
        }
        idle=true;
        stopForeground(true);

    }

    /**
     * Drops every completed entry. After each removal, i steps back so the entry that slid into
     * slot i is checked too. currentIndex moves down for each removal before it. Example: states
     * [done, done, running] with currentIndex 2 ends as [running] with currentIndex 0.
     */
    public void removeFinished() {
        if(downloads!=null)
            for(int i=0;i<downloads.size();i++)
            {
                DownloadData data= (DownloadData) downloads.get(i);
                if(data.state==DownloadData.STATE_COMPLETED)
                {
                    downloads.remove(i);
                    if(i<currentIndex)
                        currentIndex--;
                    i--;
                }
            }
    }

    /**
     * Time of the last accepted progress update, read by onProgress to throttle updates.
     */
    volatile long lastProgressTime;
    /**
     * Called by the active entry, with the work posted to the handler. Only COMPLETED and STOPPED
     * move the queue on. Every state is passed to the listener with currentIndex as it stands
     * after that move, or 0 after the last entry.
     */
    @Override
    public void onStateChanged(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(downloads!=null&&downloads.size()>currentIndex) {
                    if (state == DownloadData.STATE_COMPLETED||state==DownloadData.STATE_STOPPED) {
                        DownloadData data = (DownloadData) downloads.get(currentIndex);
                    if (state == DownloadData.STATE_COMPLETED) {
                        // On completion, the track is recorded in MusicDatabase, and
                        // MainActivity.writeTitleArtist receives the path, title, artist and an
                        // ownerId_id key.
                        MusicDatabase.getInstance().insertCachedTrack(data.audio, data.index, data.subdir, data.filePath);
                        MainActivity.writeTitleArtist(data.filePath, data.audio.getTitle(), data.audio.getArtist(), data.audio.getOwnerId() + "_" + data.audio.getId());
                        if(data.filePath.endsWith(".mp3"))
                        {
                            File f=new File(data.filePath);
                            String dirName=f.getParent();
                            // An mp3 file is added to PlaylistDatabase under its parent directory
                            // only while BackgroundTask.running is false.
                            if(!BackgroundTask.running)
                                PlaylistDatabase.getInstance().addTrack(data.filePath, dirName, "<unknown>", data.audio.getArtist(), "<unknown>", data.audio.getTitle());
                        }
                        // setPackage limits this broadcast to receivers in the app's own package.
                        sendBroadcast(new Intent("Stellio_downloaded").setPackage("com.elvaza.Stellio"));
                    }


                    // Last entry: the ongoing notification is removed, and the complete
                    // notification is posted under the same id through NotificationManager. It is
                    // therefore not tied to the foreground state and remains after stopSelf.
                    if (currentIndex + 1 == downloads.size()) {
                        stopForeground(true);
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(666, buildCompleteNotification(data.filePath));
                        idle=true;
                        currentIndex=0;
                        if (!bound) {
                            stopSelf();
                        }

                    } else {
                        currentIndex++;
                        // Without a network connection, the next entry is marked paused instead of
                        // started, so a later Play or resumeDownload picks it up.
                        if (AppUtils.isNetworkConnected(DownloadingService.this)){
                            loadDownload();
                        }
                        else //no network: leave the next download paused
                            {
                                DownloadData data2 = (DownloadData) downloads.get(currentIndex);
                                data2.state=DownloadData.STATE_PAUSED;
                                downloads.set(currentIndex, data2);
                            }
                    }
                }
                    if(listener!=null)
                        listener.onStateChanged(state, currentIndex);
                }
            }
        });
    }

    /**
     * Takes the total first and the downloaded count second; the listener receives them in the
     * opposite order. At most one update passes per 2.5 seconds, checked when the posted task
     * runs. Example: with the last accepted update at 10,000 ms, one at 11,000 ms is dropped and
     * one at 12,600 ms goes through. Only accepted updates store the byte counts, rebuild the
     * notification and reach the listener.
     */
    @Override
    public void onProgress(final long totalBytes, final long downloadedBytes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(System.currentTimeMillis()-2500>lastProgressTime) {
                    lastProgressTime=System.currentTimeMillis();
                    DownloadData data = (DownloadData) downloads.get(currentIndex);
                    data.downloadedBytes = downloadedBytes;
                    data.totalBytes = totalBytes;
                    int progress=Math.round(downloadedBytes * 100f / totalBytes);
                    startForeground(666, buildProgressNotification(data.displayName, data.filePath,progress) );//rebuild progress notif

                    if(listener!=null) {
                        listener.onProgress(downloadedBytes, totalBytes, currentIndex,progress);
                    }
                }


            }
        });
    }
}
