/*
 * Holds a product's full details as Gson reads them from JSON: each field is filled from the key
 * in its SerializedName, and the nested classes hold the image, price and option lists. Fields
 * typed int, double or boolean default to 0 or false when their key is absent, while Integer,
 * Double, String and List fields stay null, so callers must check the boxed ones. The only state
 * that changes after parsing is OptionItem's selected flag, set through its one setter.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A product's full details: images, prices and options. */
public class AddToBasketNetworkItems {

    @SerializedName("Id")
    @Expose
    private int id;
    @SerializedName("Name")
    @Expose
    private String name;
    /**
     * Boxed, so a missing or null CategoryId stays null, and unboxing it into an int would throw
     * NullPointerException.
     */
    @SerializedName("CategoryId")
    @Expose
    private Integer categoryId;
    @SerializedName("Description")
    @Expose
    private String description;
    /**
     * Primitive, so a missing HasOptions reads as false.
     */
    @SerializedName("HasOptions")
    @Expose
    private boolean hasOptions;
    @SerializedName("IncludedInTotalPriceLimitation")
    @Expose
    private boolean includedInTotalPriceLimitation;
    /**
     * Boxed Double, so it is null when the key is absent or null in the JSON.
     */
    @SerializedName("OrderTotalPriceLimitation")
    @Expose
    private Double orderTotalPriceLimitation;
    /**
     * These lists are null, not empty, when their key is absent; an empty JSON array gives an
     * empty list.
     */
    @SerializedName("ProductItemImageModel")
    @Expose
    private List<ImageModel> productItemImageModel;
    @SerializedName("ProductItemPriceModel")
    @Expose
    private List<PriceModel> productItemPriceModel;
    @SerializedName("ProductItemOptions")
    @Expose
    private List<OptionModel> productItemOptions;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }

    public boolean getHasOptions() {
        return hasOptions;
    }

    public boolean getIncludedInTotalPriceLimitation() {
        return includedInTotalPriceLimitation;
    }

    public Double getOrderTotalPriceLimitation() {
        return orderTotalPriceLimitation;
    }

    public List<ImageModel> getProductItemImageModel() {
        return productItemImageModel;
    }

    public List<PriceModel> getProductItemPriceModel() {
        return productItemPriceModel;
    }

    public List<OptionModel> getProductItemOptions() {
        return productItemOptions;
    }

    /** An image of the product. */
    public static class ImageModel {

        @SerializedName("Url")
        @Expose
        private String url;

        public String getUrl() {
            return url;
        }
    }

    /** A price of the product. */
    public static class PriceModel {

        /**
         * Boxed Integer, null when Id is absent.
         */
        @SerializedName("Id")
        @Expose
        private Integer id;
        @SerializedName("Price")
        @Expose
        private Double price;
        /**
         * The JSON key is spelled Currancy, and the SerializedName must match it exactly or Gson
         * leaves the field null.
         */
        @SerializedName("CurrancyDisplayName")
        @Expose
        private String currancyDisplayName;

        public Integer getId() {
            return id;
        }

        public Double getPrice() {
            return price;
        }

        public String getCurrancyDisplayName() {
            return currancyDisplayName;
        }
    }

    /** A group of options; OptionType 1 allows several, 2 exactly one. */
    public static class OptionModel {

        @SerializedName("OptionId")
        @Expose
        private int optionId;
        /**
         * Read as a plain int, so a missing OptionType becomes 0, which is neither of the two
         * values the class comment names.
         */
        @SerializedName("OptionType")
        @Expose
        private int optionType;
        /**
         * The key is spelled OptionLable; renaming it here would stop Gson from filling the field.
         */
        @SerializedName("OptionLable")
        @Expose
        private String optionLable;
        @SerializedName("OptionItems")
        @Expose
        private List<OptionItem> optionItems;

        public int getOptionId() {
            return optionId;
        }

        public int getOptionType() {
            return optionType;
        }

        public String getOptionLable() {
            return optionLable;
        }

        public List<OptionItem> getOptionItems() {
            return optionItems;
        }
    }

    /** One option; IsSelected is the user's choice. */
    public static class OptionItem {

        @SerializedName("ProductOptionItemId")
        @Expose
        private int productOptionItemId;
        @SerializedName("Name")
        @Expose
        private String name;
        /**
         * Primitive double, so a missing Price reads as 0.0.
         */
        @SerializedName("Price")
        @Expose
        private double price;
        /**
         * Filled from the JSON and then changed in place by setIsSelected; if Gson writes the
         * object back out, the current value goes under IsSelected.
         */
        @SerializedName("IsSelected")
        @Expose
        private boolean isSelected;

        public int getProductOptionItemId() {
            return productOptionItemId;
        }

        public String getName() {
            return name;
        }

        public double getPrice() {
            return price;
        }

        public boolean getIsSelected() {
            return isSelected;
        }

        /**
         * Changes this shared object in place, so every holder of a reference to the same
         * OptionItem sees the new choice.
         */
        public void setIsSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }
    }
}
