/*
 * Renders a paged history of point balance changes and asks the owning MyPoints screen for the
 * next page as rows near the end are drawn. getView recycles rows through a viewHolder stored in
 * each row's tag. It resets the point colors, then chooses the sign, source text and color from
 * the entry's trigger type. It also shows or hides the expiry and activation lines and splits the
 * creation date into date and time fields. restart replaces the list read by getCount, getItem and
 * getView, so a newly loaded page appears once it is passed in.
 */
package com.torremex.www.alameedcoffee.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.MyPoints;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.MyPointsItems;

import java.util.List;

public class MyPointsAdapter extends ArrayAdapter<MyPointsItems.UserBalanceHistoryModel> {

    private Context context;
    private List<MyPointsItems.UserBalanceHistoryModel> items;
    /**
     * Owning screen whose loadMore is called from getView when a row near the end of the list is
     * bound.
     */
    private MyPoints myPoints;

    public MyPointsAdapter(Context context, int rowResourceId,
                           List<MyPointsItems.UserBalanceHistoryModel> listPreference
            , MyPoints myPoints) {
        super(context, rowResourceId, listPreference);
        this.context = context;
        this.items = listPreference;
        this.myPoints = myPoints;
    }

    public void restart(List<MyPointsItems.UserBalanceHistoryModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MyPointsItems.UserBalanceHistoryModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }




    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        viewHolder holder;
        // Expiry and activation views are looked up without casts, relying on the generic
        // findViewById to infer their types from the fields.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.my_points_history_items, parent,
                    false);
            holder = new viewHolder();
            holder.PointsNumber = (TextView) convertView
                    .findViewById(R.id.PointsNumber);
            holder.PointsDescription = (TextView) convertView
                    .findViewById(R.id.PointsDescription);
            holder.SourceName = (TextView) convertView
                    .findViewById(R.id.SourceName);
            holder.Time = (TextView) convertView
                    .findViewById(R.id.Time);
            holder.Date = (TextView) convertView
                    .findViewById(R.id.Date);
            holder.DateExpierd=convertView
                    .findViewById(R.id.DateExpierd);
            holder.DateActive=convertView.findViewById(R.id.DateActive);
            holder.ExpierdLayout=convertView.findViewById(R.id.ExpierdLayout);
            holder.ActiveLayout=convertView.findViewById(R.id.ActiveLayout);

            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        String[] arrOfStr;
        // Colors are reset to the primary dark color first because a recycled row may still carry
        // the gray set for an earlier trigger type 2 or 14.
        holder.PointsNumber.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        holder.PointsDescription.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        // Trigger types 2, 11 and 14 show the points with a minus sign, and every other type shows
        // them with a plus sign. Only 2 and 14 turn the numbers gray, and 11 blanks the source
        // text.
        switch (items.get(position).getTriggerType())
        {


            case 2:             holder.SourceName.setText(items.get(position).getSource() + " ");

                holder.PointsDescription.setText(" " + context.getResources().
                        getString(R.string.Points2_st));

                holder.PointsNumber.setText("- " + items.get(position).getNumberOfPoints());
                holder.PointsNumber.setTextColor(context.getResources().getColor(R.color.gray));
                holder.PointsDescription.setTextColor(context.getResources().getColor(R.color.gray));
                break;

            case 11:             holder.SourceName.setText("");

                holder.PointsDescription.setText(" " + context.getResources().
                        getString(R.string.Points2_st));

                holder.PointsNumber.setText("- " + items.get(position).getNumberOfPoints());
                break;
            case 14:             holder.SourceName.setText(items.get(position).getSource() + " ");

                holder.PointsDescription.setText(" " + context.getResources().
                        getString(R.string.Points2_st));

                holder.PointsNumber.setText("- " + items.get(position).getNumberOfPoints());
                holder.PointsNumber.setTextColor(context.getResources().getColor(R.color.gray));
                holder.PointsDescription.setTextColor(context.getResources().getColor(R.color.gray));

                break;

                // Any other trigger type is treated as a gain; for example, 30 points is shown as
                // "+ 30" in the primary dark color, after the source name and a space.
                default:             holder.SourceName.setText(items.get(position).getSource() + " ");

                holder.PointsDescription.setText(" " + context.getResources().
                        getString(R.string.Points2_st));
                holder.PointsNumber.setText(String.valueOf("+ " + items.get(position).getNumberOfPoints()));

        }
        // Only the text before the first run of whitespace in the expiry date is shown, dropping
        // any time part. A null expiry hides the whole line so a recycled row does not keep an
        // earlier value.
        if(items.get(position).getExpiryDate()!=null){
            holder.ExpierdLayout.setVisibility(View.VISIBLE);


            arrOfStr = items.get(position).getExpiryDate().split("\\s+");
            holder.DateExpierd.setText(arrOfStr[0]);
        }else {
            holder.ExpierdLayout.setVisibility(View.GONE);
        }
        // The activation line appears only when the current status is 1 and an activation date
        // exists. Every other case hides it, including status 1 with a null date.
        if(items.get(position).getCurrentStatus() == 1 ) {
            if(items.get(position).getActivationDate()!=null){
                holder.ActiveLayout.setVisibility(View.VISIBLE);


                arrOfStr = items.get(position).getActivationDate().split("\\s+");
                holder.DateActive.setText(arrOfStr[0]);
            }else {
                holder.ActiveLayout.setVisibility(View.GONE);
            }
        }else{
            holder.ActiveLayout.setVisibility(View.GONE);
        }

        // Creation date is split into date, time and AM/PM parts
        arrOfStr = items.get(position).getCreationDate().split("\\s+");
        // The creation date must contain at least three whitespace-separated tokens: the second
        // and third are joined with a space for the time field, and the first becomes the date
        // field.
        holder.Time.setText(arrOfStr[1]+" "+arrOfStr[2]);
        holder.Date.setText(arrOfStr[0]);

        // Request the next page when nearing the end of the list
        if (position + 2 >= getCount()) {
            // With 20 rows loaded, binding position 18 or 19 calls loadMore because 18 + 2 >= 20.
            // Each rebind of those rows calls it again.
            myPoints.loadMore();
        }
        return convertView;
    }

    /**
     * Row holder built once per inflated row. The expiry and activation layouts wrap their date
     * texts so that the whole line can be hidden together.
     */
    public class viewHolder {
        TextView PointsDescription,PointsNumber,SourceName;
        TextView Time,Date,DateExpierd,DateActive;
        LinearLayout ExpierdLayout,ActiveLayout;
    }
}
