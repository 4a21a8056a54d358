/*
 * Feeds an expandable list with a product's options as groups and their choices as children,
 * reading straight from the AddToBasketNetworkItems it was given. Each child row shows either a
 * check box or a radio button, depending on its group's type. The control is checked from the
 * choice's isSelected flag, and the row also shows the name and any extra price. The adapter keeps
 * no selection state of its own, so changed flags show once the rows are bound again.
 */
package com.torremex.www.alameedcoffee.addToBasket;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torremex.www.alameedcoffee.R;
import com.torremex.www.alameedcoffee.items.AddToBasketNetworkItems;

/**
 * The options of a product: a group for each option, a child for each of its choices, with a
 * check box (type 1, several allowed) or a radio button (type 2, one) showing whether it is
 * selected. The fragment handles the taps and changes the selection.
 */
public class AddItemsToBasketWithOptionsAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    /**
     * Read on every call, so changes to its options or flags appear on the next bind.
     */
    private final AddToBasketNetworkItems items;

    public AddItemsToBasketWithOptionsAdapter(Activity activity, AddToBasketNetworkItems items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getGroupCount() {
        return items.getProductItemOptions().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getOptionItems().size();
    }

    @Override
    public AddToBasketNetworkItems.OptionModel getGroup(int groupPosition) {
        return items.getProductItemOptions().get(groupPosition);
    }

    @Override
    public AddToBasketNetworkItems.OptionItem getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getOptionItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within a group, so two groups share the same ids; hasStableIds returns
        // false to match.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.options_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(getGroup(groupPosition).getOptionLable());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.options_child, parent, false);
        }
        // A price above zero is shown with a plus sign, so 3 becomes "+3"; zero or less leaves the
        // price blank.
        AddToBasketNetworkItems.OptionItem option = getChild(groupPosition, childPosition);
        // Only type 2 shows a radio button; every other type, not just 1, shows a check box.
        boolean radio = getGroup(groupPosition).getOptionType() == 2;
        CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
        RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radio);
        check.setVisibility(radio ? View.GONE : View.VISIBLE);
        radioButton.setVisibility(radio ? View.VISIBLE : View.GONE);
        // Both controls are set, so a recycled row never keeps the checked state of the choice it
        // showed before.
        check.setChecked(option.getIsSelected());
        radioButton.setChecked(option.getIsSelected());
        ((TextView) convertView.findViewById(R.id.title)).setText(option.getName());
        ((TextView) convertView.findViewById(R.id.price)).setText(option.getPrice() > 0 ? "+" + option.getPrice() : "");
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list pass taps on choice rows to its child click listener.
        return true;
    }
}
