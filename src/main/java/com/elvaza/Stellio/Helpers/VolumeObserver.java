package com.elvaza.Stellio.Helpers;

import android.database.ContentObserver;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {
    final WearHelper owner;

    public VolumeObserver(final WearHelper owner, final Handler handler) {
        super(handler);
        (this.owner = owner).volume = owner.audioManager.getStreamVolume(3);
    }

    @Override
    public void onChange(final boolean selfChange) {
        super.onChange(selfChange);
        final int volume = this.owner.audioManager.getStreamVolume(3);
        // Sends only when the level differs from owner.volume, the last level sent or set from
        // the watch.
        if (volume != this.owner.volume) {
            this.owner.sendMessage("/volume", WearHelper.toBytes(new int[]{this.owner.volume = volume}));
        }
    }
}
