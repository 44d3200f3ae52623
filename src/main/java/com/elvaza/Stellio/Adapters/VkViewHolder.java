/*
 * Caches the child views of an item_file_vk row; the tag on bitrateText also marks which Audio the
 * row shows, for the bitrate task.
 */
package com.elvaza.Stellio.Adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class VkViewHolder {
    TextView subtitle;
    TextView title;
    ImageView dotsButton;
    ImageView picture;
    View trackBackground;
    View cachedIcon;
    TextView bitrateText;

}
