/*
 * Binds a list of product entries to RecyclerView cards, each showing a name, a price line and a
 * remotely loaded image. The RecyclerView calls onCreateViewHolder to inflate a card and cache its
 * child views in MyViewHolder, then calls onBindViewHolder to fill that cached holder for one
 * position. getItemCount limits which positions it asks for. The list and context given to the
 * constructor are kept by reference and read on every bind.
 */
package com.torremex.www.alameedcoffee.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.ProductsItems;
import com.torremex.www.alameedcoffee.utils.RoundedCornersTransformation;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AddMoreAdapter extends RecyclerView.Adapter<AddMoreAdapter.MyViewHolder> {
    /**
     * Backing list kept by reference from the constructor; onBindViewHolder reads positions from
     * it and getItemCount reads its size.
     */
    private List<ProductsItems.ProductItems> items;

    private Context context;

    /**
     * Caches the card's child views once per inflated card, so binding a recycled card does not
     * look them up again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView productTitle;
        private TextView priceHeaderTxt;
        private CardView transitionsContainer;
        private ImageView productImage;
        private MyViewHolder(View view) {
            super(view);
            productTitle = (TextView) view.findViewById(R.id.productTitle);
            productImage = (ImageView) view.findViewById(R.id.productImage);
            priceHeaderTxt = (TextView) view.findViewById(R.id.priceHeaderTxt);
            transitionsContainer = (CardView) view.findViewById(R.id.transitionsContainer);

        }
    }


    public AddMoreAdapter(List<ProductsItems.ProductItems> items,Context context) {
        this.items = items;
        this. context = context;
    }

    @NotNull
    @Override
    public MyViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the card take its layout parameters from
        // the RecyclerView, which attaches the card itself when it needs it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NotNull final MyViewHolder holder, final int position) {
        // Only the first entry of the price list is shown, as the currency display name, a space,
        // then the price. A null or empty price list clears the price text.
        ProductsItems.ProductItems items1 = items.get(position);
        holder.productTitle.setText(items1.getName());

        if(items1.getProductItemPrices()!=null && items1.getProductItemPrices().size() >0){
            holder.priceHeaderTxt.setText(
                   items1.getProductItemPrices().get(0).getCurrancyDisplayName()
                            + " " +items1.getProductItemPrices().get(0).getPrice()
            );
        } else {
            holder.priceHeaderTxt.setText("");
        }

        // Picasso loads the image asynchronously, scales it to fit the view and passes it through
        // RoundedCornersTransformation before placing it in the holder's image view.
        Picasso.with(context).load(items1.getUrl()).fit().transform(new RoundedCornersTransformation(25, 0)).into(holder.productImage);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
