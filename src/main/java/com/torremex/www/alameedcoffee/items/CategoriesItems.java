/*
 * Holds a list of categories as Gson reads them; each carries an id, a name, whether it has
 * sub-categories, and a background image URL.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Categories or sub-categories of the brand. */
public class CategoriesItems {

    /**
     * Null when CategoryModel is absent from the JSON.
     */
    @SerializedName("CategoryModel")
    @Expose
    private List<CategoryModel> categoryModel;

    public List<CategoryModel> getCategoryModel() {
        return categoryModel;
    }

    /** One category. */
    public static class CategoryModel {

        /**
         * Primitive int, so a missing Id becomes 0.
         */
        @SerializedName("Id")
        @Expose
        private int id;
        @SerializedName("Name")
        @Expose
        private String name;
        /**
         * Primitive, so a missing HasSubCategory reads as false.
         */
        @SerializedName("HasSubCategory")
        @Expose
        private boolean hasSubCategory;
        @SerializedName("BackgroundImageUrl")
        @Expose
        private String backgroundImageUrl;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean getHasSubCategory() {
            return hasSubCategory;
        }

        public String getBackgroundImageUrl() {
            return backgroundImageUrl;
        }
    }
}
