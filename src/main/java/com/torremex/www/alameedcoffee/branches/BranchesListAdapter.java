/*
 * Binds branch rows to branches_items views, reuses each row through a tag-held viewHolder, and
 * loads each image with Picasso. Count and items come from its own items reference, which restart
 * replaces. getView asks the owning Branches fragment for the next page as the list nears its end.
 */
package com.torremex.www.alameedcoffee.branches;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BranchesListAdapter extends ArrayAdapter<BranchesListItems.BranchModel>
{
    private Context context;
    private List<BranchesListItems.BranchModel> items;
    private Branches branches;

    public BranchesListAdapter(Context context, int textViewResourceId, List<BranchesListItems.BranchModel> items, Branches branches) {
        // The superclass also receives the list, but every override here reads this.items instead.
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.branches = branches;
    }

    public void restart(List<BranchesListItems.BranchModel> items)
    {
        // Keeps the reference without copying it, so rows that Branches appends to this list are
        // seen on the next refresh.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BranchesListItems.BranchModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        viewHolder holder;

        if (convertView == null)
        {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.branches_items, parent, false);

            holder = new viewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.branchImage = (ImageView) convertView.findViewById(R.id.branchImage);

            convertView.setTag(holder);
        }
        else {
            holder = (viewHolder) convertView.getTag();
        }

        holder.title.setText(items.get(position).getName());

        Picasso.with(context)
                .load(items.get(position).getImageUrl())
                .fit()
                .into(holder.branchImage);

        // Request the next page when the list is close to its end.
        if ((position + 2) >= getCount()) {
            branches.loadMore();
        }

        return convertView;
    }

    /**
     * Caches the two child views so a reused row needs no findViewById calls.
     */
    public class viewHolder {
        ImageView branchImage;
        TextView title;
    }

}
