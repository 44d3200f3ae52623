/*
 * Binds Audio items to item_file rows, reusing a FileViewHolder kept as the row view's tag. Each
 * row shows artist and title, and a play or pause icon when it is the playing row. Its background
 * is chosen from the menu highlight and selection state kept by MenuAdapter and SelectableAdapter,
 * and from the playing state. The dots button carries its row index as a tag, so
 * MenuAdapter.onClick can open the popup menu for that row.
 */
package com.elvaza.Stellio.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;

import java.util.ArrayList;

public class FileAdapter extends SelectableAdapter {

    public FileAdapter(ArrayList items, Context context, MenuActionListener listener, int menuResId, String source, int playingPosition) {
        super(items, context, listener, menuResId, source, playingPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final Audio file = (Audio) items.get(position);
        final FileViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_file, viewGroup, false);
            holder = new FileViewHolder();
            holder.subtitle = (TextView) convertView.findViewById(R.id.textSubTitle);
            holder.title = (TextView) convertView.findViewById(R.id.textTitle);
            holder.dotsButton = (ImageView) convertView.findViewById(R.id.imageDots);
            holder.picture = (ImageView) convertView.findViewById(R.id.imagePicture);
            holder.trackBackground = convertView.findViewById(R.id.linearItemTrack);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }

        holder.subtitle.setText(file.getArtist());
        holder.title.setText(file.getTitle());
        holder.dotsButton.setTag(position);
        // Outside selection mode the dots open the menu; setOnClickListener also makes a recycled
        // button clickable again after selection mode disabled it.
        if (selection == null) {
            holder.dotsButton.setOnClickListener(this);
        } else {
            holder.dotsButton.setClickable(false);
        }
        // A row counts as playing only if both its index and its path match; e.g. playingPosition
        // 3 with source "/a.mp3" marks row 3 only when that Audio's path is also "/a.mp3".
        if (position == playingPosition && file.getPath().equals(source)) {
            holder.picture.setImageResource(PlayingService.isPlaying ? R.drawable.icon_play : R.drawable.list_pause);
            if (highlightPosition == position || (selection != null && selection[position])) {
                holder.trackBackground.setBackgroundResource(R.drawable.track_selector_reverse);
            } else {
                Drawable tracksSelector = context.getResources().getDrawable(R.drawable.tracks_selector);
                tracksSelector.setColorFilter(PlaybackFragment.currentColorFilter);
                holder.trackBackground.setBackgroundDrawable(tracksSelector);
            }
        } else {
            holder.picture.setImageResource(R.drawable.icon_music);
            if (highlightPosition == position || (selection != null && selection[position])) {
                holder.trackBackground.setBackgroundResource(R.drawable.track_selector_reverse);
            } else {
                // Cleared explicitly because a recycled row may still carry the previous item's
                // highlight.
                holder.trackBackground.setBackgroundDrawable(null);
            }
        }
        return convertView;
    }
}
