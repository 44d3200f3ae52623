/*
 * Shows one track's album cover as a page at a fixed position and reports the cover and its colors
 * to the activity's playbackFragment. loadCover first scans playbackFragment.colorCache for an
 * entry with the same art path and reuses its bitmap; otherwise it starts an uncached ImageLoader
 * load with this fragment as listener. When averaged colors are on, the fragment also acts as the
 * loader's preprocessor and stores the dominant colors for onLoadingComplete. Failures show a
 * fallback cover and default colors, only the page at the current position fades in, and only that
 * page opens the covers dialog on long click.
 */
package com.elvaza.Stellio.Fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.CoversDialog;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.AlbumArtTask;
import com.elvaza.Stellio.Utils.BitmapColorUtils;

import java.util.Collection;

public class PageFragment extends BaseFragment implements View.OnLongClickListener,
	ImageLoadingListener, BitmapProcessor {

	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	private int position;
	ImageView albumImage;
	private Audio audio;
	/**
	 * Written in process() while the loader decodes and read in onLoadingComplete; it stays null
	 * when no preprocessor is set.
	 */
	private volatile Integer[] colors;

	/**
	 * The "pos" and "tracks" arguments are read back in onCreate.
	 */
	public static PageFragment newInstance(Audio track, int position) {
		final PageFragment fragment = new PageFragment();
        final Bundle args = new Bundle();
        args.putInt("pos", position);
        args.putParcelable("tracks", track);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audio = getArguments().getParcelable("tracks");
		imageLoader = MainActivity.getImageLoader(getActivity());
        position = getArguments().getInt("pos");
		// Both caches are off; reuse comes instead from playbackFragment.colorCache, which
		// loadCover searches.
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(false);
		// Checked once at creation, so a later change to useAverageColor does not affect this
		// page.
		if (PlaybackFragment.useAverageColor)
			b.preProcessor(this);
		displayOptions = b.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.page, container, false);
		albumImage = (ImageView) v.findViewById(R.id.imageAlbum);
		albumImage.setOnLongClickListener(this);
		albumImage.setSaveEnabled(false);
		return v;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here because loadCover needs albumImage from onCreateView.
        loadCover();
    }

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// Stops here when isUnavailable() returns true, before getMainActivity() is used.
		if (isUnavailable()) return;
		MainActivity a = getMainActivity();
		a.playbackFragment.setDefaultPageColors(position);
		if (position == a.playbackFragment.getCurrentPosition()) {
			Animation animation = AnimationUtils.loadAnimation(a, R.anim.long_fade_in);
			albumImage.startAnimation(animation); 
		}
		// The fallback is set whether or not the page is current; only the fade-in depends on
		// position.
		albumImage.setImageResource(R.drawable.fallback_cover);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (isUnavailable()) return;
		MainActivity a = getMainActivity();
        boolean visible = a.playbackFragment.getCurrentPosition() == position;
		if (visible) {
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(450);
			animation.start();
			albumImage.startAnimation(animation);
		}
		// imageUri is the path that loadCover passed to displayImage, the value later compared
		// with cache keys.
		CoverEntry coverEntry = new CoverEntry(loadedImage, colors, imageUri);
		a.playbackFragment.setPageColors(position, coverEntry);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false on other pages leaves the long click unconsumed.
		if (position == getMainActivity().playbackFragment.getCurrentPosition()) {
            CoversDialog.newInstance(audio, position).show(getFragmentManager(), "CoversDialog");
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyView() {
        // Cancels a pending load before the view goes, so no callback writes into a dropped
        // ImageView.
        imageLoader.cancelDisplayTask(albumImage);
        super.onDestroyView();
	}

	@Override
	public Bitmap process(Bitmap loadedImage) {
		colors = BitmapColorUtils.getDominantColors(loadedImage);
		return loadedImage;
	}

    public void loadCover() {
        String path = AlbumArtTask.getArtPath(audio);
        // A null path or the "/no_media" marker goes straight to the failure path without starting
        // a load.
        if (path == null || path.equals("/no_media")) {
            onLoadingFailed(null, null, null);
            return;
        }
        final MainActivity a = getMainActivity();
        // Linear scan that skips null values; the first entry whose key equals path is used.
        Collection<CoverEntry> values = a.playbackFragment.colorCache.values();
        CoverEntry coverEntry = null;
        for (CoverEntry value : values) {
            if (value == null)
                continue;
            if (path.equals(value.key)) {
                coverEntry = value;
                break;
            }
        }
        final String s = path;
        if (coverEntry == null) {
            // Post loading to the image view's message queue
            albumImage.post(new Runnable() {
                @Override
                public void run() { imageLoader.displayImage(s, albumImage, displayOptions, PageFragment.this); }
            });
        } else {
            if (coverEntry.bitmap == null) { // Cover loading failed
                onLoadingFailed(null, null, null);
                return;
            }
            // Each page that reuses a cached entry adds one to its count.
            coverEntry.refCount++;
            albumImage.setImageBitmap(coverEntry.bitmap);
            boolean visible = a.playbackFragment.getCurrentPosition() == position;
            if (visible) {
                AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setDuration(450);
                animation.start();
                albumImage.startAnimation(animation);
            }
            // The cached entry is handed over as is, with no decode and no new color analysis.
            a.playbackFragment.setPageColors(position, coverEntry);
        }
    }

}
