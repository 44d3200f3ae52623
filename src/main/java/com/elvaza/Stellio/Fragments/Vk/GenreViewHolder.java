/*
 * Looks up a genre row's title text and dots icon once, so recycled rows skip repeated
 * findViewById calls.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.Stellio.R;

class GenreViewHolder {
    public final TextView genreText;
    public final ImageView dotsImage;

    public GenreViewHolder(View rootView) {
        genreText = (TextView) rootView.findViewById(R.id.textGenre);
        dotsImage = (ImageView) rootView.findViewById(R.id.imageDots);
    }
}
