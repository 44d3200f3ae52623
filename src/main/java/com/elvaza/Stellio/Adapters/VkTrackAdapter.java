/*
 * Binds VK Audio items to item_file_vk rows and adds a bitrate label and a mark for tracks that
 * MusicDatabase reports as cached. A bitrate not yet known is estimated off the UI thread by an
 * AsyncTask on a shared pool. The task writes the result back into the Audio and updates the row
 * only if the row still shows that item. Rows with an empty path are drawn dimmed, and showMenu
 * adapts the popup to the track's cache state before showing it.
 */
package com.elvaza.Stellio.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.vk.VkApi;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class VkTrackAdapter extends SelectableAdapter {
    /**
     * Static, so every adapter instance shares these four threads and at most four estimates run
     * at once.
     */
    private static final Executor executor = Executors.newFixedThreadPool(4);
    private final MusicDatabase cacheHelper;

    public VkTrackAdapter(ArrayList items, Context context, MenuActionListener listener, int menuResId, String source, int playingPosition) {
        super(items, context, listener, menuResId, source, playingPosition);
        cacheHelper = MusicDatabase.getInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Audio file = (Audio) items.get(position);
        final VkViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_file_vk, parent, false);
            holder = new VkViewHolder();
            holder.subtitle = (TextView) convertView.findViewById(R.id.textSubTitle);
            holder.title = (TextView) convertView.findViewById(R.id.textTitle);
            holder.dotsButton = (ImageView) convertView.findViewById(R.id.imageDots);
            holder.picture = (ImageView) convertView.findViewById(R.id.imagePicture);
            holder.trackBackground = convertView.findViewById(R.id.linearItemTrack);
            holder.cachedIcon = convertView.findViewById(R.id.imageCached);
            holder.bitrateText = (TextView) convertView.findViewById(R.id.textBitrate);
            convertView.setTag(holder);
        } else {
            holder = (VkViewHolder) convertView.getTag();
        }

        final String artist = file.getArtist();
        final String title = file.getTitle();
        holder.subtitle.setText(artist);
        holder.title.setText(title);

        // Unlike FileAdapter, the dots stay clickable in selection mode.
        holder.dotsButton.setTag(position);
        holder.dotsButton.setOnClickListener(this);

        final int bitrate = file.getBitrate();
        final String url = file.getPath();
        // The tag names the Audio this row shows now; a pending bitrate task checks it because the
        // row view may be recycled for another item before the task ends.
        holder.bitrateText.setTag(file);
        if (bitrate == 0) {
            // Zero hides the label; the positive branch below makes it visible again when the row
            // is reused.
            holder.bitrateText.setVisibility(View.INVISIBLE);
        } else if (bitrate < 0) {
            // a negative value means the bitrate still has to be estimated in the background
            holder.bitrateText.setText(null);

            // The task receives the negated bitrate and the track path; e.g. a stored bitrate of
            // -240 sends 240 and the path, and estimateBitrate combines that with the size from
            // getRemoteFileSize.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    int size = (Integer) params[0];
                    String urlString = (String) params[1];

                    long length = VkApi.getRemoteFileSize(urlString);

                    int result = VkApi.estimateBitrate(size, length);
                    return result;
                }

                @Override
                protected void onPostExecute(Object result) {
                    Integer bitrate = (Integer) result;
                    super.onPostExecute(bitrate);
                    // Stored on the Audio even if the row changed, so a later bind that finds a
                    // positive value shows it directly instead of starting another task.
                    file.setBitrate(bitrate);

                    // Drops the update when the row now shows another Audio.
                    if (holder.bitrateText.getTag() != file) {
                        return;
                    }
                    holder.bitrateText.setVisibility(View.VISIBLE);
                    holder.bitrateText.setText(bitrate + " kbps");
                }
            }.executeOnExecutor(executor, -bitrate, url);
        } else {
            holder.bitrateText.setVisibility(View.VISIBLE);
            holder.bitrateText.setText(bitrate + " kbps");
        }

        // Queried on every bind, so the mark follows cache changes from the next redraw on.
        if (cacheHelper.hasCachedTrack(artist, title)) {
            holder.cachedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.cachedIcon.setVisibility(View.INVISIBLE);
        }

        // Rows without a path are dimmed to 0.55 alpha and get no highlight or selection
        // background, only the playing tint or none.
        if (url.length() == 0) {
            holder.subtitle.setAlpha(0.55f);
            holder.title.setAlpha(0.55f);
            holder.picture.setAlpha(0.55f);
            if (position == playingPosition && url.equals(source)) {
                holder.picture.setImageResource(PlayingService.isPlaying ? R.drawable.icon_play : R.drawable.list_pause);
                Drawable tracksSelector = context.getResources().getDrawable(R.drawable.tracks_selector);
                tracksSelector.setColorFilter(PlaybackFragment.currentColorFilter);
                holder.trackBackground.setBackgroundDrawable(tracksSelector);
            } else {
                holder.picture.setImageResource(R.drawable.icon_music);
                holder.trackBackground.setBackgroundDrawable(null);
            }
        } else {
            // Resetting alpha to 1 undoes the dimming that a recycled row may carry over from a
            // pathless item.
            if (position == playingPosition && url.equals(source)) {
                holder.picture.setImageResource(PlayingService.isPlaying ? R.drawable.icon_play : R.drawable.list_pause);
                holder.subtitle.setAlpha(1f);
                holder.title.setAlpha(1f);
                holder.picture.setAlpha(1f);

                if (highlightPosition == position || (selection != null && selection[position])) {
                    holder.trackBackground.setBackgroundResource(R.drawable.track_selector_reverse);
                } else {
                    Drawable tracksSelector = context.getResources().getDrawable(R.drawable.tracks_selector);
                    tracksSelector.setColorFilter(PlaybackFragment.currentColorFilter);
                    holder.trackBackground.setBackgroundDrawable(tracksSelector);
                }
            } else {
                if (highlightPosition == position || (selection != null && selection[position])) {
                    holder.trackBackground.setBackgroundResource(R.drawable.track_selector_reverse);
                } else {
                    holder.trackBackground.setBackgroundDrawable(null);
                }
                holder.picture.setImageResource(R.drawable.icon_music);
                holder.subtitle.setAlpha(1f);
                holder.title.setAlpha(1f);
                holder.picture.setAlpha(1f);
            }
        }

        return convertView;
    }

    /**
     * Same steps as MenuAdapter.showMenu, with the menu edited between inflate and show.
     */
    @Override
    public void showMenu(final int position, final View v) {
        menuPosition = position;
        highlightPosition = position;
        ((View) v.getParent()).setBackgroundResource(R.drawable.track_selector_reverse);
        PopupMenu popup = new PopupMenu(context, v);
        popup.inflate(menuResId);

        Audio file = (Audio) items.get(position);
        String artist = file.getArtist();
        String title = file.getTitle();

        // A cached track swaps the download entry for a delete-cache entry with id
        // itemDeleteCache, which reaches the listener through onMenuItemClick like the inflated
        // items.
        if (cacheHelper.hasCachedTrack(artist, title)) {
            popup.getMenu()
                    .add(0, R.id.itemDeleteCache, 0, context.getString(R.string.delete_cache))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            popup.getMenu().removeItem(R.id.itemDownload);
        }

        popup.setOnMenuItemClickListener(this);
        popup.setOnDismissListener(this);
        popup.show();
    }
}
