/*
 * Holds one order as Gson reads it: its lines with their chosen options, the money figures and the
 * status. The totals arrive already computed; no getter here adds or multiplies, so the subtotal,
 * tax and total are what the server sent. Money fields are primitive doubles that default to 0.0
 * when absent, except DeliveryFees, which is boxed and stays null.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One order with its items, totals and status. */
public class OrderDetailItems {

    @SerializedName("OrderItems")
    @Expose
    private List<OrderItems> orderItems;
    /**
     * Tax and TaxAmount are separate fields, and nothing here derives one from the other.
     */
    @SerializedName("Tax")
    @Expose
    private double tax;
    @SerializedName("CurrencyAbbreviation")
    @Expose
    private String currencyAbbreviation;
    /**
     * Boxed Double, null when absent, so unboxing it needs a null check first.
     */
    @SerializedName("DeliveryFees")
    @Expose
    private Double deliveryFees;
    @SerializedName("SubTotalAmount")
    @Expose
    private double subTotalAmount;
    @SerializedName("TaxAmount")
    @Expose
    private double taxAmount;
    @SerializedName("TotalAmount")
    @Expose
    private double totalAmount;
    /**
     * A bare int, 0 when the key is absent.
     */
    @SerializedName("Status")
    @Expose
    private int status;
    /**
     * The date is kept as the JSON string.
     */
    @SerializedName("CreationDate")
    @Expose
    private String creationDate;

    public List<OrderItems> getOrderItems() {
        return orderItems;
    }

    public double getTax() {
        return tax;
    }

    public String getCurrencyAbbreviation() {
        return currencyAbbreviation;
    }

    public Double getDeliveryFees() {
        return deliveryFees;
    }

    public double getSubTotalAmount() {
        return subTotalAmount;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public int getStatus() {
        return status;
    }

    public String getCreationDate() {
        return creationDate;
    }

    /** One line of the order. */
    public static class OrderItems {

        @SerializedName("Name")
        @Expose
        private String name;
        /**
         * The line price including its options, as the server computed it; nothing here multiplies
         * it by Quantity.
         */
        @SerializedName("TotalPriceWithOptionItemsPrices")
        @Expose
        private double totalPriceWithOptionItemsPrices;
        @SerializedName("Quantity")
        @Expose
        private int quantity;
        @SerializedName("Url")
        @Expose
        private String url;
        /**
         * Null when the line has no OrderItemOptions key.
         */
        @SerializedName("OrderItemOptions")
        @Expose
        private List<OrderItemOption> orderItemOptions;

        public String getName() {
            return name;
        }

        public double getTotalPriceWithOptionItemsPrices() {
            return totalPriceWithOptionItemsPrices;
        }

        public int getQuantity() {
            return quantity;
        }

        public String getUrl() {
            return url;
        }

        public List<OrderItemOption> getOrderItemOptions() {
            return orderItemOptions;
        }
    }

    /** An option chosen for a line. */
    public static class OrderItemOption {

        @SerializedName("Name")
        @Expose
        private String name;

        public String getName() {
            return name;
        }
    }
}
