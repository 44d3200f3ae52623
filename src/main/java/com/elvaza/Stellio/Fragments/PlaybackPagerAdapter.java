/*
 * Feeds the playback pager one PageFragment per track of the owning PlaybackFragment, mapping
 * pages through the service's shuffle order when that order has one entry per track. When a page
 * is destroyed it releases that page's entry in the fragment's colour cache, recycling the bitmap
 * once no page refers to it and it is not the bitmap currently displayed.
 */
package com.elvaza.Stellio.Fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Services.PlayingService;

public class PlaybackPagerAdapter extends FragmentStatePagerAdapter {
    final PlaybackFragment playbackFragment;

    public PlaybackPagerAdapter(PlaybackFragment fr, FragmentManager fm) {
        super(fm);
        playbackFragment = fr;
    }

    public Fragment getItem(int position) {
        // The shuffle order is used only when its size matches the track count; otherwise page i
        // shows track i.
        if (PlayingService.shuffle && PlayingService.shuffleOrder.size() == getCount())
            return PageFragment.newInstance((Audio) playbackFragment.tracks.get((Integer) PlayingService.shuffleOrder.get(position)), position);
        else
            return PageFragment.newInstance((Audio) playbackFragment.tracks.get(position), position);
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        CoverEntry coverEntry = this.playbackFragment.colorCache.get(position);
        if (coverEntry != null && coverEntry.bitmap != null && !coverEntry.bitmap.isRecycled()) {
            coverEntry.refCount -= 1;
            // The bitmap survives a count of 0 if it is still the fragment's current bitmap.
            if (coverEntry.refCount == 0 && (this.playbackFragment.currentBitmap == null || coverEntry.bitmap != this.playbackFragment.currentBitmap)) {
                coverEntry.bitmap.recycle();
            }
        }
        // The cache entry is dropped even when its bitmap was kept, so the position no longer
        // refers to it.
        this.playbackFragment.colorCache.remove(Integer.valueOf(position));
    }

    /**
     * -2 is PagerAdapter.POSITION_NONE, so every existing page is destroyed and rebuilt on
     * notifyDataSetChanged.
     */
    public int getItemPosition(Object object) {
        return -2;
    }

    public int getCount() {
        return playbackFragment.tracks.size();
    }
}
