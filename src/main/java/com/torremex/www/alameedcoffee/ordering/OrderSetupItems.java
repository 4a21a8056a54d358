/*
 * Gson model for an order setup response. It holds a tax value, a flat delivery fee, a list of
 * delivery fee bands, a success flag, an order total limit and an errors value, each read from the
 * JSON key named in its annotation.
 */
package com.torremex.www.alameedcoffee.ordering;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderSetupItems {

/**
 * The boxed types stay null when a key is missing from the JSON, so a missing value reads as null
 * rather than zero or false.
 */
@SerializedName("Tax")
@Expose
private Double tax;
@SerializedName("DeliveryFees")
@Expose
private Double deliveryFees;
/**
 * Starts null and stays null when the key is absent.
 */
@SerializedName("DeliveryFeesPrices")
@Expose
private List<DeliveryFeesPrice> deliveryFeesPrices = null;
@SerializedName("IsSucceeded")
@Expose
private Boolean isSucceeded;
@SerializedName("OrderTotalPriceLimitation")
@Expose
private Double orderTotalPriceLimitation;
/**
 * Typed Object, so Gson builds whatever the JSON holds here, such as a map, a list, a string or a
 * number.
 */
@SerializedName("Errors")
@Expose
private Object errors;

    public Double getTax() {
        return tax;
    }

    public void setTax(Double tax) {
        this.tax = tax;
    }

    public Double getDeliveryFees() {
        return deliveryFees;
    }

    public void setDeliveryFees(Double deliveryFees) {
        this.deliveryFees = deliveryFees;
    }

    public List<DeliveryFeesPrice> getDeliveryFeesPrices() {
        return deliveryFeesPrices;
    }

    public void setDeliveryFeesPrices(List<DeliveryFeesPrice> deliveryFeesPrices) {
        this.deliveryFeesPrices = deliveryFeesPrices;
    }

    public Boolean getIsSucceeded() {
        return isSucceeded;
    }

    public void setIsSucceeded(Boolean isSucceeded) {
        this.isSucceeded = isSucceeded;
    }

    public Double getOrderTotalPriceLimitation() {
        return orderTotalPriceLimitation;
    }

    public void setOrderTotalPriceLimitation(Double orderTotalPriceLimitation) {
        this.orderTotalPriceLimitation = orderTotalPriceLimitation;
    }

    public Object getErrors() {
        return errors;
    }

    public void setErrors(Object errors) {
        this.errors = errors;
    }


    /**
     * One band from DeliveryFeesPrices, holding a from value, a to value and a price, each
     * nullable.
     */
    public class DeliveryFeesPrice {

        @SerializedName("FromValue")
        @Expose
        private Double fromValue;
        @SerializedName("ToValue")
        @Expose
        private Double toValue;
        @SerializedName("Price")
        @Expose
        private Double price;

        public Double getFromValue() {
            return fromValue;
        }

        public void setFromValue(Double fromValue) {
            this.fromValue = fromValue;
        }

        public Double getToValue() {
            return toValue;
        }

        public void setToValue(Double toValue) {
            this.toValue = toValue;
        }

        public Double getPrice() {
            return price;
        }

        public void setPrice(Double price) {
            this.price = price;
        }
    }
}
