/*
 * Supplies the category pager with one fragment per category in CategoriesItems. Categories with
 * sub-categories get a SubFragment built from the id; others get a ProductsFragment built from the
 * id and name, and tab titles are the category names. Returning POSITION_NONE makes the pager
 * rebuild every page whenever the adapter is notified of a change.
 */
package com.torremex.www.alameedcoffee.products;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torremex.www.alameedcoffee.items.CategoriesItems;

public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private CategoriesItems items;

    public SampleFragmentPagerAdapter(FragmentManager childFragmentManager, Context context, CategoriesItems items) {
        super(childFragmentManager);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.getCategoryModel().size();
    }

    @Override
    public Fragment getItem(int position) {
        if (items.getCategoryModel().get(position).getHasSubCategory())
            return SubFragment.newInstance(items.getCategoryModel().get(position).getId());
        else
            return ProductsFragment.newInstance(items.getCategoryModel().get(position).getId(), items.getCategoryModel().get(position).getName());
    }

    @Override
    public int getItemPosition(Object object) {

        return POSITION_NONE ;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.getCategoryModel().get(position).getName();
    }
}
