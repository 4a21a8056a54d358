/*
 * Feeds category entries to a list-type view; each row shows the upper-cased name over a
 * background image loaded by Picasso. getView inflates a row only when no recycled view is
 * offered, and it keeps that row's views in a viewHolder stored as the row's tag. restart swaps
 * the backing list and notifies the view, so getCount, getItem and getView read the new list from
 * then on.
 */
package com.torremex.www.alameedcoffee.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.CategoriesItems;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BrandsAdapter extends ArrayAdapter<CategoriesItems.CategoryModel> {

    private Context context;
    private List<CategoriesItems.CategoryModel> items;
    /**
     * Holds the holder of the row bound most recently; getView reassigns it on every call before
     * using it.
     */
    private viewHolder holder = null;

    public BrandsAdapter(Context context, int rowResourceId,
                         List<CategoriesItems.CategoryModel> listPreference) {
        super(context, rowResourceId, listPreference);
        this.context = context;
        this.items = listPreference;
    }

    /**
     * Replaces the list that getCount, getItem and getView read, then asks the attached view to
     * redraw from it.
     */
    public void restart(List<CategoriesItems.CategoryModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CategoriesItems.CategoryModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is its position, so an id names a different entry once restart supplies a
        // reordered list.
        return position;
    }




    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.brands_items, parent,
                    false);
            holder = new viewHolder();
            holder.background = (ImageView) convertView
                    .findViewById(R.id.background);
            holder.title = (TextView) convertView
                    .findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }

        // A trailing space follows the upper-cased name, so "espresso" is shown as "ESPRESSO ".
        holder.title.setText(items.get(position).getName().toUpperCase() + " ");
        Picasso.with(context).load(items.get(position).getBackgroundImageUrl()).into(holder.background);
        return convertView;
    }

    private class viewHolder {
        ImageView background;
        TextView title;
    }
}
