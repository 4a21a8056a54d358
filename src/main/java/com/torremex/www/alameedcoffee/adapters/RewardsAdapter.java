/*
 * Binds the reward rows of RewardsListActivity and drives its paging. The activity builds the
 * adapter on its reward list and calls restart with a new list. getView fills each row through a
 * cached ViewHolder and calls loadMore on the activity whenever a row close to the end is shown.
 */
package com.torremex.www.alameedcoffee.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.RewardsListActivity;
import com.torremex.www.alameedcoffee.items.RewardItems;

import java.util.List;

/**
 * Rows of the user's rewards: title, description and expiry date. Binding a row near the end of
 * the list asks the screen for the next page.
 */
public class RewardsAdapter extends ArrayAdapter<RewardItems.RewardModel> {

    private Context context;
    private int rowResourceId;
    /**
     * This is the list actually shown. getCount, getItem and getView read this field rather than
     * the list given to the superclass, which is why restart takes effect.
     */
    private List<RewardItems.RewardModel> items;
    private RewardsListActivity rewardsListActivity;

    public RewardsAdapter(Context context, int rowResourceId, List<RewardItems.RewardModel> items,
                          RewardsListActivity rewardsListActivity) {
        super(context, rowResourceId, items);
        this.context = context;
        this.rowResourceId = rowResourceId;
        this.items = items;
        this.rewardsListActivity = rewardsListActivity;
    }

    public void restart(List<RewardItems.RewardModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RewardItems.RewardModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder as a tag, so its views are looked up only once
        // per inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(rowResourceId, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.expiryDate = (TextView) convertView.findViewById(R.id.expiryDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RewardItems.RewardModel reward = items.get(position);
        holder.title.setText(reward.getTitle());
        holder.description.setText(reward.getDescription());
        holder.expiryDate.setText(reward.getExpiryDate());
        // Request the next page when nearing the end of the list
        if (position + 2 >= getCount()) {
            // With 20 rows, binding position 18 or 19 calls loadMore. It runs on every such bind,
            // so the activity has to ignore repeat calls.
            rewardsListActivity.loadMore();
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView title, description, expiryDate;
    }
}
