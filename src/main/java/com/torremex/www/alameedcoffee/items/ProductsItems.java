/*
 * Holds one page of a category's products as Gson reads them: each product has an id, a name, a
 * description, an image URL and a list of prices.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One page of the products of a category. */
public class ProductsItems {

    /**
     * Null when ProductItems is absent from the JSON.
     */
    @SerializedName("ProductItems")
    @Expose
    private List<ProductItems> productItems;

    public List<ProductItems> getProductItems() {
        return productItems;
    }

    /** One product. */
    public static class ProductItems {

        /**
         * Primitive int, so a missing Id gives 0.
         */
        @SerializedName("Id")
        @Expose
        private int id;
        @SerializedName("Name")
        @Expose
        private String name;
        @SerializedName("Description")
        @Expose
        private String description;
        @SerializedName("Url")
        @Expose
        private String url;
        /**
         * Null when the key is absent and empty for an empty array, so a caller reading the first
         * price must check both cases.
         */
        @SerializedName("ProductItemPrices")
        @Expose
        private List<ProductItemPrice> productItemPrices;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }

        public List<ProductItemPrice> getProductItemPrices() {
            return productItemPrices;
        }
    }

    /** A price of a product. */
    public static class ProductItemPrice {

        /**
         * Boxed Double, null when Price is absent.
         */
        @SerializedName("Price")
        @Expose
        private Double price;
        /**
         * The key is spelled Currancy and must match the JSON exactly for Gson to fill the field.
         */
        @SerializedName("CurrancyDisplayName")
        @Expose
        private String currancyDisplayName;

        public Double getPrice() {
            return price;
        }

        public String getCurrancyDisplayName() {
            return currancyDisplayName;
        }
    }
}
