/*
 * Binds product items into rows that show a title, a description, the first listed price with its
 * currency, and an image loaded by Picasso. It serves one of two owners, an ItemsListActivity or a
 * ProductsFragment, chosen by the constructor used. While binding either of the last two rows it
 * calls that owner's loadMore. Like OrderHistoryAdapter, it reads its own items field, which
 * restart replaces.
 */
package com.torremex.www.alameedcoffee.ordering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.ProductsItems;
import com.torremex.www.alameedcoffee.products.ProductsFragment;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProductsAdapter extends ArrayAdapter<ProductsItems.ProductItems> {

    private Context context;
    private List<ProductsItems.ProductItems> items;
    /**
     * The constructor used sets one of these two; the other stays null.
     */
    private ItemsListActivity itemsListActivity;
    private ProductsFragment productsFragment;

    public ProductsAdapter(Context context, int resViewID, List<ProductsItems.ProductItems> codeList, ItemsListActivity itemsListActivity) {
        super(context, resViewID, codeList);
        this.context = context;
        this.items = codeList;
        this.itemsListActivity=itemsListActivity;

    }

    public ProductsAdapter(Context context, int resViewID, List<ProductsItems.ProductItems> codeList, ProductsFragment productsFragment) {
        super(context, resViewID, codeList);
        this.context = context;
        this.items = codeList;
        this.productsFragment=productsFragment;

    }

    /**
     * Replaces the list reference and redraws. getCount and getItem read this field, so the new
     * list takes effect.
     */
    public void restart(List<ProductsItems.ProductItems> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ProductsItems.ProductItems getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        viewHolder holder;
        View rowView = convertView;

        if (rowView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = layoutInflater.inflate(R.layout.product_item_header, parent, false);
            holder = new viewHolder();

            initControlors(rowView,holder);

            rowView.setTag(holder);
        } else {
            holder = (viewHolder) rowView.getTag();
        }
        holder.productTitle.setText(items.get(position).getName());

        if (items.get(position).getDescription()!=null) {
            // Non-null descriptions get a trailing newline; a null description shows as empty
            // text.
            holder.productDescriptionContent.setText(items.get(position).getDescription() + "\n");
        } else {
            holder.productDescriptionContent.setText("");
        }

        // Only the first price entry is shown. With no price entries, the price views are hidden
        // as for a zero price.
        if ((items.get(position).getProductItemPrices()!=null)&&(items.get(position).getProductItemPrices().size()>0)){

            // A zero price hides both price views, though their texts are still set below.
            if ((items.get(position).getProductItemPrices().get(0).getPrice())==0){
                holder.priceHeaderTxt.setVisibility(View.INVISIBLE);
                holder.priceUnitHeader.setVisibility(View.INVISIBLE);
            } else{
                holder.priceHeaderTxt.setVisibility(View.VISIBLE);
                holder.priceUnitHeader.setVisibility(View.VISIBLE);
            }
            holder.priceHeaderTxt.setText(""+items.get(position).getProductItemPrices().get(0).getPrice());
            holder.priceUnitHeader.setText(items.get(position).getProductItemPrices().get(0).getCurrancyDisplayName());

        } else {
            holder.priceHeaderTxt.setVisibility(View.INVISIBLE);
            holder.priceUnitHeader.setVisibility(View.INVISIBLE);
        }

        // Loads the image from the item's URL, shows the placeholder until it arrives, and resizes
        // it to 300 by 300 pixels.
        Picasso.with(context).load(items.get(position).getUrl()).placeholder(R.drawable.place_holder).resize(300,300).into(holder.productImage);

        // Same near-end rule as OrderHistoryAdapter: with 20 products, binding position 18 or 19
        // asks for more. The activity owner is checked before the fragment.
        if (position +2 >=getCount()) {
            if (itemsListActivity!=null) {
                itemsListActivity.loadMore();
            }else if (productsFragment!=null){
                productsFragment.loadMore();
            }
        }

        return rowView;
    }

    /**
     * Looks up the row's views once, when the row is inflated, and stores them in the holder.
     */
    private void initControlors(View view, viewHolder holder){

        holder.productTitle=(TextView)view.findViewById(R.id.productTitle);
        holder.productDescriptionContent=(TextView)view.findViewById(R.id.productDescriptionContent);
        holder.productImage=(ImageView)view.findViewById(R.id.productImage);

        holder.priceHeaderTxt = (TextView) view.findViewById(R.id.priceHeaderTxt);
        holder.priceUnitHeader = (TextView) view.findViewById(R.id.priceUnitHeader);
    }


    /**
     * Holds the row's looked-up views, kept in the row's tag.
     */
    public class viewHolder {

        private TextView productTitle,productDescriptionContent,
                  priceHeaderTxt,priceUnitHeader;
        private ImageView productImage;
    }

}
