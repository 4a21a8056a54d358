/*
 * Lists rewards that can be bought with points. Each row shows a title, description, cost and
 * image, plus a redeem button whose background shows whether the user's points cover the cost.
 * getView reuses rows through a viewHolder in each row's tag and installs fresh click handlers
 * that report the row position to the OnCustomListClicked set through setListener. restart swaps
 * the list read by getCount, getItem and getView, while the points figure stays as given at
 * construction.
 */
package com.torremex.www.alameedcoffee.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.RedemptionRewardsModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RedemptionRewardAdapter extends ArrayAdapter<RedemptionRewardsModel.Datum> {

    private Context context;
    private List<RedemptionRewardsModel.Datum> items;
    private OnCustomListClicked listener;
    /**
     * User's point balance from the constructor. No method here changes it, so button colors keep
     * reflecting this value until a new adapter is built.
     */
    private int CurrentPoints;
    public RedemptionRewardAdapter(Context context, int rowResourceId,
                                   List<RedemptionRewardsModel.Datum> listPreference
            , int CurrentPoints) {
        super(context, rowResourceId, listPreference);
        this.context = context;
        this.items = listPreference;
        this.CurrentPoints = CurrentPoints;
    }

    public void restart(List<RedemptionRewardsModel.Datum> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Receives redeem and image clicks. The redeem handler calls it without checking for null, so
     * it must be set before any redeem button is tapped.
     */
    public void setListener(OnCustomListClicked listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RedemptionRewardsModel.Datum getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }




    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        viewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.reward_wallet_items, parent,
                    false);
            holder = new viewHolder();
            holder.TitleReward = (TextView) convertView
                    .findViewById(R.id.TitleReward);
            holder.RewardDescription = (TextView) convertView
                    .findViewById(R.id.RewardDescription);
            holder.RewardImage = (ImageView) convertView
                    .findViewById(R.id.RewardImage);
            holder.PointsNumber = (TextView) convertView
                    .findViewById(R.id.PointsNumber);
            holder.rewardRedeemButton = (Button) convertView.findViewById(R.id.rewardRedeemButton);

            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        holder.TitleReward.setText(items.get(position).getTitle());
        holder.RewardDescription.setText(items.get(position).getDescription());
        // The cost is shown as the number, a space and the points label string; for example, 250
        // becomes "250 " followed by that label.
        holder.PointsNumber.setText(items.get(position).getNumberOfPoints() + " " +
                context.getResources().getString(R.string.Points2_st));
        // A placeholder shows while the image loads. A resize to width 0 and height 600 lets
        // Picasso scale the image to 600 pixels tall and keep its aspect ratio.
        Picasso.with(context).load(items.get(position).getImageUrl()).placeholder(R.drawable.long_place_holder).resize(0, 600).into(holder.RewardImage);
        // Gray out the redeem button when the reward costs more than the user's points
        if(items.get(position).getNumberOfPoints() > CurrentPoints) {
            holder.rewardRedeemButton.setBackgroundResource(R.drawable.rounded_gray);
        }
        else {
            holder.rewardRedeemButton.setBackgroundResource(R.drawable.rounded_button);
        }
        // New listeners are set on every bind, replacing those from the row's earlier position, so
        // a click always reports the position the row currently shows.
        holder.rewardRedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnClickRedeem(position);
            }
        });
        holder.RewardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null){
                    listener.OnClickImage(v,position);
                }
            }
        });
        return convertView;
    }
    public class viewHolder {
        TextView TitleReward,RewardDescription,PointsNumber;
        ImageView RewardImage;
        Button rewardRedeemButton;
    }

    /**
     * Click callbacks for a row: the image callback gets the tapped view and the position, and the
     * redeem callback gets only the position.
     */
    public interface OnCustomListClicked {
        void OnClickImage(View v,int pos);
        void OnClickRedeem(int pos);
    }
}
