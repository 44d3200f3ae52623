/*
 * Binder handed to bound clients so they can reach the running DownloadingService instance
 * directly.
 */
package com.elvaza.Stellio.Services;

import android.os.Binder;

public class DownloadBinder extends Binder {
    final DownloadingService service;

    public DownloadBinder(DownloadingService service) {
        this.service = service;
    }

    public DownloadingService getService() {
        return service;
    }
}
