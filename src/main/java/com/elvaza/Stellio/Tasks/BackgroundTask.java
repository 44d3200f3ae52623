/*
 * Daemon worker thread that runs doWork between two handler messages. Message 111 registers the
 * thread as the application's download task and sets running; 222 clears both and then runs the
 * optional callback. The handler binds to the looper of the thread that constructs the task, so
 * this bookkeeping and the callback run there, not on the worker.
 */
package com.elvaza.Stellio.Tasks;

import android.os.Handler;
import android.os.Message;

import com.elvaza.Stellio.MyApplication;

public abstract class BackgroundTask extends Thread {
    public static volatile boolean running=false;
    /**
     * Read when message 222 is handled, so it must be set before doWork finishes for it to run.
     */
    Runnable callback;

    public void setCallback(Runnable callback){
        this.callback=callback;
    }
    public BackgroundTask() {
        setPriority(8);
        setDaemon(true);
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(111);
        doWork();
        handler.sendEmptyMessage(222);
    }

    abstract public void doWork();

	private final Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 111:
				MyApplication.getInstance().setDownloadTask(BackgroundTask.this);
				running=true;
				break;
			case 222:
				MyApplication.getInstance().setDownloadTask(null);
				running=false;
				if (callback!=null)
				    callback.run();
				break;
			}
		}

	};
}
