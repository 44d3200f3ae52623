/*
 * Builds each genre row from a PopularData item, showing its title and wiring the dots icon so a
 * click reaches the base menu adapter. Rows are recycled: a GenreViewHolder is created once per
 * inflated view, stored in the view's tag and reused on later binds.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elvaza.Stellio.Adapters.ArrayMenuAdapter;
import com.elvaza.Stellio.Adapters.MenuActionListener;
import com.elvaza.Stellio.Datas.PopularData;
import com.elvaza.Stellio.R;

import java.util.ArrayList;

class GenreAdapter extends ArrayMenuAdapter {

    public GenreAdapter(Context context, ArrayList items, MenuActionListener listener, int menuSource) {
        super(context, items, listener, menuSource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GenreViewHolder holder;
        // A null convertView means no recycled row exists yet, so a new one is inflated and given
        // its holder; otherwise the holder comes back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_genre, parent, false);
            holder = new GenreViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GenreViewHolder) convertView.getTag();
        }

        PopularData popularData = (PopularData) getItemAt(position);
        holder.genreText.setText(popularData.getTitle());

        // The position is set again on every bind because a recycled dots icon still carries the
        // position of the row it showed before.
        holder.dotsImage.setTag(position);
        holder.dotsImage.setOnClickListener(this);

        return convertView;
    }

}
