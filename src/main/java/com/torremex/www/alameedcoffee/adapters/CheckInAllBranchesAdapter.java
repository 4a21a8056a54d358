/*
 * Lists every branch by name, using the same row layout as the in-range branch list. Rows are
 * recycled through a viewHolder kept in each row's tag. restart replaces the list that getCount,
 * getItem and getView read and notifies the view so it redraws.
 */
package com.torremex.www.alameedcoffee.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.BranchesLocation;

import java.util.List;

public class CheckInAllBranchesAdapter extends ArrayAdapter<BranchesLocation.AllBranches> {

    private Context context;
    private List<BranchesLocation.AllBranches> items;

    public CheckInAllBranchesAdapter(Context context, int rowResourceId,
                                     List<BranchesLocation.AllBranches> listPreference) {
        super(context, rowResourceId, listPreference);
        this.context = context;
        this.items = listPreference;
    }

    /**
     * Swaps the list read by the count, item and view methods, then requests a redraw so the new
     * entries appear.
     */
    public void restart(List<BranchesLocation.AllBranches> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BranchesLocation.AllBranches getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across restart.
        return position;
    }




    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        viewHolder holder;
        // Inflates and caches the title view only for a new row. A recycled row gets its holder
        // back from the tag and only has its text replaced.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.home_branches_items, parent,
                    false);
            holder = new viewHolder();
            holder.title = (TextView) convertView
                    .findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }

        holder.title.setText(items.get(position).getName());
        return convertView;
    }

    public class viewHolder {
        TextView title;
    }
}
