/*
 * Shows a paged list of notifications with subject, message and creation time, drawing unread ones
 * in bold black and read ones in normal gray. getView reuses rows through a viewHolder kept in
 * each row's tag and styles the texts from the entry's read flag. When a row near the end is
 * bound, it calls loadMore on the owning Notifications screen. restart swaps the list read by
 * getCount, getItem and getView and asks the view to redraw.
 */
package com.torremex.www.alameedcoffee.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.Notifications;
import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.NotificationItems;

import java.util.List;

public class NotificationAdapter extends ArrayAdapter<NotificationItems.NotificationList> {

    private Context context;
    private List<NotificationItems.NotificationList> items;
    /**
     * Owning screen asked for the next page from getView; getView does nothing else with it.
     */
    private Notifications notification;
    public NotificationAdapter(Context context, int rowResourceId,
                           List<NotificationItems.NotificationList> listPreference
                ,Notifications notification) {
        super(context, rowResourceId, listPreference);
        this.context = context;
        this.items = listPreference;
        this.notification = notification;
    }

    /**
     * Replaces the list the adapter reads; the view redraws from it, and later loadMore checks
     * compare positions against the new size.
     */
    public void restart(List<NotificationItems.NotificationList> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NotificationItems.NotificationList getItem(int position) {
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
            // Inflated with no parent, so the layout parameters of the row's root are not taken
            // from the list; the list applies its own when it adds the row.
            convertView = mInflater.inflate(R.layout.notification_item, null);
            holder = new viewHolder();
            holder.title = (TextView) convertView
                    .findViewById(R.id.title);
            holder.msgBody = (TextView) convertView
                    .findViewById(R.id.body);
            holder.time = (TextView) convertView
                    .findViewById(R.id.time);

            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        holder.title.setText(items.get(position).getSubject());
        holder.msgBody.setText(items.get(position).getMessage());
        holder.time.setText(items.get(position).getCreationDate());
        // Both branches set color and typeface on all three texts, so a recycled row never keeps
        // the read or unread style of the entry it showed before.
        if(items.get(position).getIsReaded()){
            holder.title.setTextColor(context.getResources().getColor(R.color.gray));
            holder.msgBody.setTextColor(context.getResources().getColor(R.color.gray));
            holder.time.setTextColor(context.getResources().getColor(R.color.gray));
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.msgBody.setTypeface(null, Typeface.NORMAL);
            holder.time.setTypeface(null, Typeface.NORMAL);
        }else{
            holder.title.setTextColor(context.getResources().getColor(R.color.black));
            holder.msgBody.setTextColor(context.getResources().getColor(R.color.black));
            holder.time.setTextColor(context.getResources().getColor(R.color.black));
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.msgBody.setTypeface(null, Typeface.BOLD);
            holder.time.setTypeface(null, Typeface.BOLD);
        }
        // Request the next page when nearing the end of the list
        if (position + 2 >= getCount()) {
            notification.loadMore();
        }
        return convertView;
    }

    /**
     * Holds the subject, message body and time views of one row so that recycled rows skip
     * findViewById.
     */
    public class viewHolder {
        TextView title, msgBody,time;

    }
}
