/*
 * Fills a list row for each basket item, showing its name, unit plus total price rounded to two
 * places, "x" plus quantity, a circular image, and a comma-joined list of option names when the
 * item has options. Image and delete clicks are passed with the row position to the listener given
 * by setListener. restart swaps the list that getCount, getItem and getView read, then redraws.
 */
package com.torremex.www.alameedcoffee.ordering;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.Basket;
import com.torremex.www.alameedcoffee.utils.CircleTransform;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class OrderAdapter extends ArrayAdapter<Basket.BasketItem> {


    private Context context;
    private List<Basket.BasketItem> items;
    /**
     * May be null, in which case row clicks are ignored.
     */
    private OnCustomListClicked listener;
    /**
     * Scratch text reused across getView calls; it is reset before each row's options are joined.
     */
    private String options = "";


    public interface OnCustomListClicked {
        void OnClickDeleteFromBasket(int position);

        void OnClickProductImage(View view, int position);
    }

    public OrderAdapter(Context context, int resource, List<Basket.BasketItem> objects) {
        super(context, resource, objects);
        this.context = context;
        items = objects;
    }

    public void restart(List<Basket.BasketItem> objects) {
        this.items = objects;
        notifyDataSetChanged();
    }


    public void setListener(OnCustomListClicked listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Basket.BasketItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        viewHolder holder;
        // New rows are inflated once and cache their views in a viewHolder tag; recycled rows
        // reuse that holder.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.order_items, parent, false);
            holder = new viewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.delete = (ImageView) convertView.findViewById(R.id.delete);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.addOnes = (TextView) convertView.findViewById(R.id.addOnes);
            holder.separatorView = convertView.findViewById(R.id.separatorView);
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        holder.title.setText(items.get(position).getItemName());
        // The total price is stored as text and parsed; non-numeric text throws
        // NumberFormatException.
        holder.price.setText(items.get(position).getItemPriceUnit() + " " + UtilityHelper.round(Double.parseDouble(items.get(position).getItemTotalPrice()), 2));
        holder.quantity.setText("x" + items.get(position).getItemQuantity());


        Picasso.with(context)
                .load(items.get(position).getItemURL())
                .resize(300, 300)
                .transform(new CircleTransform()).into(holder.image);

        UtilityHelper.ChangeIconColor(holder.delete, context.getResources().getDrawable(R.drawable.delete_order), Color.parseColor("#585555"));
        // Listeners are set again on every bind so a recycled row reports its current position,
        // not the one it was first made for.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.OnClickProductImage(view, position);
                }
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.OnClickDeleteFromBasket(position);
                }
            }
        });
        // The flag is compared as the string "true"; a null value would throw
        // NullPointerException.
        if (items.get(position).getHasOptions().equals("true")) {
            options = "";
            for (int j = 0; j < items.get(position).getItemOptions().size(); j++) {


                // Each name gets " , " appended. For example, "Milk" and "Sugar" give "Milk ,
                // Sugar , ", which the trim below turns into "Milk , Sugar ".
                options = options + items.get(position).getItemOptions().get(j).getOptionName() + " , ";


            }

            // An empty option list leaves options as "", so the row hides the options text and
            // separator. Any name adds at least three characters, which is enough for the trim.
            if (options.length() > 2) {
                options = options.substring(0, options.length() - 2);
                holder.addOnes.setText(options);

                holder.addOnes.setVisibility(View.VISIBLE);
                holder.separatorView.setVisibility(View.VISIBLE);
            } else {
                holder.addOnes.setVisibility(View.GONE);
                holder.separatorView.setVisibility(View.GONE);
            }

        } else {
            holder.addOnes.setVisibility(View.GONE);
            holder.separatorView.setVisibility(View.GONE);
        }


        Log.e("priceTotal", UtilityHelper.round(Double.parseDouble(items.get(position).getItemTotalPrice()), 2) + " !!");


        return convertView;
    }


    /**
     * Holds a row's views so getView skips findViewById on recycled rows.
     */
    public class viewHolder {
        TextView title, quantity, price, addOnes;
        ImageView delete, image;
        View separatorView;

        public viewHolder() {
        }
    }


}
