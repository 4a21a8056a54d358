/*
 * Binds OrderHistory's orders into rows that show the order number, the local date and time, and a
 * status icon with a label. It reads its own items field rather than ArrayAdapter's storage. While
 * binding either of the last two rows it calls the activity's loadMore, which appends the next
 * page to the same list and then calls restart. Creation dates are parsed from the server text,
 * shifted by the device's UTC offset and formatted through UtilityHelper.
 */
package com.torremex.www.alameedcoffee.ordering;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.OrderHistoryItems;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class OrderHistoryAdapter extends ArrayAdapter<OrderHistoryItems.UserOrderModel> {

    private Context context;
    private List<OrderHistoryItems.UserOrderModel> items;
    /**
     * The activity whose loadMore is called for paging.
     */
    private OrderHistory orderHistory;

    public OrderHistoryAdapter(Context context, int resViewID, List<OrderHistoryItems.UserOrderModel> codeList, OrderHistory orderHistory) {
        super(context, resViewID, codeList);
        this.context = context;
        this.items = codeList;
        this.orderHistory=orderHistory;

    }

    /**
     * Swaps the list reference and redraws. OrderHistory passes the same list object it has just
     * appended to.
     */
    public void restart(List<OrderHistoryItems.UserOrderModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * getCount and getItem read this field, so the list passed to restart is what the ListView
     * sees.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OrderHistoryItems.UserOrderModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id. OrderHistory's click handler uses the position, not
        // this id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        viewHolder holder;
        View rowView = convertView;
        // A new row is inflated only when no recycled view is offered; its looked-up views are
        // kept in the tag for reuse.
        if (rowView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = layoutInflater.inflate(R.layout.order_history_items, parent, false);
            holder = new viewHolder();

            holder.OrderIdTxt = (TextView) rowView.findViewById(R.id.OrderIdTxt);
            holder.DateTxt = (TextView) rowView.findViewById(R.id.DateTxt);
            holder.TimeTxt = (TextView) rowView.findViewById(R.id.TimeTxt);
            holder.orderStatusTxt = (TextView) rowView.findViewById(R.id.orderStatusTxt);
            holder.image = (ImageView) rowView.findViewById(R.id.image);

            rowView.setTag(holder);
        } else {
            holder = (viewHolder) rowView.getTag();
        }

        Log.e("Id",items.get(position).getId()+" !");

        holder.OrderIdTxt.setText(context.getResources().getString(R.string.OrderNumber_st)+" "+items.get(position).getId());
        holder.DateTxt.setText(setCorrectDate(position));
        holder.TimeTxt.setText(setCorrectTimeZone(position));

        // Status ids 1 to 6 each pick an icon and a label; any other id sets neither.
        switch (items.get(position).getStatusID()){

            case 1:{
                Picasso.with(context).load(R.drawable.pending_for_review).into(holder.image);
                holder.orderStatusTxt.setText(context.getResources().getString(R.string.PendingForReview_st));
                break;
            }
             case 2:
            {
                Picasso.with(context).load(R.drawable.approved).into(holder.image);
                holder.orderStatusTxt.setText(context.getResources().getString(R.string.Approved_st));
               break;
            }
                 case 3:{

                Picasso.with(context).load(R.drawable.order_is_cooked).into(holder.image);
                holder.orderStatusTxt.setText(context.getResources().getString(R.string.OrderInKitchen_st));
               break;
             }
            case 4:{
                Picasso.with(context).load(R.drawable.delivery_icon).into(holder.image);
                holder.orderStatusTxt.setText(context.getResources().getString(R.string.OrderReadyForDelivery_st));
                break;
            }
             case 5:{
                Picasso.with(context).load(R.drawable.canceled).into(holder.image);
                holder.orderStatusTxt.setText(context.getResources().getString(R.string.OrderIsCanceled_st));
               break;
             }
                 case 6:{
                  Picasso.with(context).load(R.drawable.closed).into(holder.image);
                  holder.orderStatusTxt.setText(context.getResources().getString(R.string.OrderIsClosed_st));
                break;
                 }
                  default:{

                  }
        }



        // Example: with 10 orders, binding position 8 or 9 (8 + 2 >= 10) calls loadMore. The
        // relatedLoading flag in loadMore keeps repeated binds to one request.
        if (position +2 >=getCount()) {

            orderHistory.loadMore();
        }

        return rowView;
    }

    /**
     * Returns year, short month name and day. A null creation date gives an empty string, and text
     * that will not parse falls back to the current time.
     */
    private String setCorrectDate(int position) {

        // kk is the hour from 1 to 24. The formatter uses the device zone, and parse(String)
        // ignores any text after the seconds, such as fractions.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
        TimeZone tz = TimeZone.getDefault();

        long diff = 0;

        if (items.get(position).getCreationDate() != null) {

            String dat = items.get(position).getCreationDate();

            // The T between date and time becomes a space to match the pattern.
            String dateaftertrim = dat.replace("T", " ");

            try {
                Date date = sdf.parse(dateaftertrim.trim());
                long localTime = date.getTime();
                // Shifted by the device offset at that date, as the time is.
                diff = localTime + tz.getOffset(localTime);
            } catch (ParseException e) {
                diff = System.currentTimeMillis();
            }

            // The shifted millisecond value is passed to UtilityHelper as a decimal string.
            return UtilityHelper.convertDate(String.valueOf(diff), "yyyy-MMM-dd");
        } else {
            return "";
        }
    }

    /**
     * Like setCorrectDate, with the same shift by the device's UTC offset at that date, formatted as
     * the time.
     */
    private String setCorrectTimeZone(int position) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
        TimeZone tz = TimeZone.getDefault();

        long diff = 0;

        if (items.get(position).getCreationDate() != null) {

            String dat = items.get(position).getCreationDate();

            String dateaftertrim = dat.replace("T", " ");

            try {
                // Example: in a zone at UTC+3, 10,800,000 ms are added; at UTC+5:30, 19,800,000
                // ms.
                Date date = sdf.parse(dateaftertrim.trim());
                long localTime = date.getTime();
                // The whole offset, half hours included, as it stands at that date.
                diff = localTime + tz.getOffset(localTime);
            } catch (ParseException e) {
                diff = System.currentTimeMillis();
            }

            // h:mm a gives a 12-hour time with the AM or PM marker.
            return UtilityHelper.convertDate(String.valueOf(diff), "h:mm a");
        } else {
            return "";
        }
    }


    /**
     * Caches the row's looked-up views so recycled rows skip findViewById.
     */
    public class viewHolder {

        TextView OrderIdTxt, DateTxt, TimeTxt, orderStatusTxt;
        ImageView image;
    }

}
