/*
 * Holds the basket as a tree of strings that Gson reads from and writes to JSON: a list of lines,
 * each with its own list of chosen options. Every number and flag, such as quantity, price and
 * HasOptions, is kept as text, so callers parse it themselves and must handle null or malformed
 * text. The class has only getters and the default constructor, so Gson's reflection is how the
 * fields get their values.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The basket as the local store keeps it under "Basket": every value is text. */
public class Basket {

    @SerializedName("BasketItems")
    @Expose
    private List<BasketItem> basketItems;

    public List<BasketItem> getBasketItems() {
        return basketItems;
    }

    /** One line of the basket. */
    public static class BasketItem {

        /**
         * Kept as a string, although the product detail response carries its Id as an int; parsing
         * is left to the caller.
         */
        @SerializedName("ItemId")
        @Expose
        private String itemId;
        @SerializedName("ItemName")
        @Expose
        private String itemName;
        @SerializedName("ItemCategoryId")
        @Expose
        private String itemCategoryId;
        @SerializedName("ItemURL")
        @Expose
        private String itemURL;
        /**
         * Text such as a decimal price; Double.parseDouble throws NullPointerException on null and
         * NumberFormatException on non-numeric text.
         */
        @SerializedName("ItemPrice")
        @Expose
        private String itemPrice;
        @SerializedName("ItemPriceId")
        @Expose
        private String itemPriceId;
        @SerializedName("ItemPriceUnit")
        @Expose
        private String itemPriceUnit;
        @SerializedName("ItemBrandId")
        @Expose
        private String itemBrandId;
        @SerializedName("ItemBrandName")
        @Expose
        private String itemBrandName;
        /**
         * Also text; Boolean.parseBoolean gives true only for "true" in any letter case, so null
         * or a missing value reads as false.
         */
        @SerializedName("HasOptions")
        @Expose
        private String hasOptions;
        @SerializedName("ItemInstructions")
        @Expose
        private String itemInstructions;
        /**
         * Quantity as text: Integer.parseInt("2") gives 2, but it throws on null or on "2.0".
         */
        @SerializedName("ItemQuantity")
        @Expose
        private String itemQuantity;
        @SerializedName("ItemUniqueId")
        @Expose
        private String itemUniqueId;
        /**
         * Stored apart from ItemPrice and ItemQuantity; nothing here recomputes it when either of
         * them changes.
         */
        @SerializedName("ItemTotalPrice")
        @Expose
        private String itemTotalPrice;
        @SerializedName("ItemIncludedInTotalPriceLimitation")
        @Expose
        private String itemIncludedInTotalPriceLimitation;
        /**
         * The key is lower-case itemOptions, unlike the capitalised keys of the other fields, and
         * the SerializedName must match the stored JSON exactly.
         */
        @SerializedName("itemOptions")
        @Expose
        private List<ItemOption> itemOptions;

        public String getItemId() {
            return itemId;
        }

        public String getItemName() {
            return itemName;
        }

        public String getItemCategoryId() {
            return itemCategoryId;
        }

        public String getItemURL() {
            return itemURL;
        }

        public String getItemPrice() {
            return itemPrice;
        }

        public String getItemPriceId() {
            return itemPriceId;
        }

        public String getItemPriceUnit() {
            return itemPriceUnit;
        }

        public String getItemBrandId() {
            return itemBrandId;
        }

        public String getItemBrandName() {
            return itemBrandName;
        }

        public String getHasOptions() {
            return hasOptions;
        }

        public String getItemInstructions() {
            return itemInstructions;
        }

        public String getItemQuantity() {
            return itemQuantity;
        }

        public String getItemUniqueId() {
            return itemUniqueId;
        }

        public String getItemTotalPrice() {
            return itemTotalPrice;
        }

        public String getItemIncludedInTotalPriceLimitation() {
            return itemIncludedInTotalPriceLimitation;
        }

        public List<ItemOption> getItemOptions() {
            return itemOptions;
        }

        /** An option chosen for the line. */
        public static class ItemOption {

            /**
             * The option keys are lower-case too; optionPrice has no getter, so within this class
             * only Gson reads or writes it.
             */
            @SerializedName("optionId")
            @Expose
            private String optionId;
            @SerializedName("optionPrice")
            @Expose
            private String optionPrice;
            @SerializedName("optionName")
            @Expose
            private String optionName;
            @SerializedName("optionParentId")
            @Expose
            private String optionParentId;

            public String getOptionId() {
                return optionId;
            }

            public String getOptionName() {
                return optionName;
            }

            public String getOptionParentId() {
                return optionParentId;
            }
        }
    }
}
