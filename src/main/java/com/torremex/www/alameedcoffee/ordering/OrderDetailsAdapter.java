/*
 * Fills each order row from an order item: the name, the quantity as "x" plus the count, the price
 * with the currency abbreviation taken from the whole order, a round image loaded through Picasso,
 * and a comma-joined list of option names. Rows reuse their views through a holder stored in the
 * view tag. restart replaces the list and the order together, and getCount, getItem and getView
 * read that held list rather than the one given to ArrayAdapter.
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
import com.torremex.www.alameedcoffee.items.OrderDetailItems;
import com.torremex.www.alameedcoffee.utils.CircleTransform;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OrderDetailsAdapter extends ArrayAdapter<OrderDetailItems.OrderItems> {

    private List<OrderDetailItems.OrderItems> items;
    private Context context;
    /**
     * Scratch fields rewritten for each row in getView; they carry nothing from one row to the
     * next.
     */
    private String options = "";
    private double totalPrice;
    /**
     * The whole order, used here only for its currency abbreviation.
     */
    private OrderDetailItems orderDetailItems;


    public OrderDetailsAdapter(Context context, int resource, List<OrderDetailItems.OrderItems> items,OrderDetailItems orderDetailItems1) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.orderDetailItems=orderDetailItems1;
    }

    /**
     * Swaps both references and redraws the rows; the list passed to the ArrayAdapter constructor
     * is left as it was.
     */
    public void restart(List<OrderDetailItems.OrderItems> orderItemList,OrderDetailItems orderDetailItems1) {
        this.items = orderItemList;
        this.orderDetailItems=orderDetailItems1;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OrderDetailItems.OrderItems getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class viewHolder {
        TextView title,quantity,price,addOnes;
        ImageView delete,image;
        View separatorView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        viewHolder viewholder;
        // Inflates a row and finds its views only once; recycled rows take the holder back from
        // the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.order_items, parent,
                    false);
            viewholder = new viewHolder();

            viewholder.title = (TextView) convertView
                    .findViewById(R.id.title);
            viewholder.quantity = (TextView) convertView
                    .findViewById(R.id.quantity);
            viewholder.price = (TextView) convertView
                    .findViewById(R.id.price);
            viewholder.delete = (ImageView) convertView
                    .findViewById(R.id.delete);
            viewholder.image = (ImageView) convertView
                    .findViewById(R.id.image);
            viewholder.addOnes = (TextView) convertView
                    .findViewById(R.id.addOnes);
            viewholder.separatorView = convertView
                    .findViewById(R.id.separatorView);

            convertView.setTag(viewholder);
        } else {
            viewholder = (viewHolder) convertView.getTag();
        }
        // Hidden on every row, recycled ones included.
        viewholder.delete.setVisibility(View.GONE);
        //set data to the object
        viewholder.title.setText(items.get(position).getName());
        totalPrice=items.get(position).getTotalPriceWithOptionItemsPrices();
        totalPrice= UtilityHelper.round(totalPrice,2);
        viewholder.price.setText(orderDetailItems.getCurrencyAbbreviation()+ " " +totalPrice);
        viewholder.quantity.setText("x" + items.get(position).getQuantity());
        //set image using picasso
        Picasso.with(context).load(items.get(position).getUrl()).resize(300,300).transform(new CircleTransform()).into(viewholder.image);

        // getOrderItemOptions must return a list, never null, for every item.
        if (items.get(position).getOrderItemOptions().size()>0){

            // Options are joined with " , ": "Milk" and "Sugar" build "Milk , Sugar , ", which is
            // cut to "Milk , Sugar". This branch runs only with at least one option, so the cut
            // never goes below zero.
            this.options="";
            for (int i = 0; i < items.get(position).getOrderItemOptions().size(); i++) {
                Log.e("Name",items.get(position).getOrderItemOptions().get(i).getName() +"!");
                this.options = this.options + items.get(position).getOrderItemOptions().get(i).getName() + " , ";
            }
            //drop the trailing " , " separator
            this.options = this.options.substring(0, this.options.length() - 3);
            viewholder.addOnes.setText(options);
            viewholder.addOnes.setVisibility(View.VISIBLE);
            viewholder.separatorView.setVisibility(View.VISIBLE);

        }else {
            // A recycled row must hide the options line and separator again, or it would keep the
            // add-ons of the row it showed before.
            viewholder.addOnes.setVisibility(View.GONE);
            viewholder.separatorView.setVisibility(View.GONE);
        }





        return convertView;
    }
}
