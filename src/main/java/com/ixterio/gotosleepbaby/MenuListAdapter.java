/*
 * Turns each ListMenu.menuItem into one inflated row, with the item's image resource and name set
 * into the row's image and text views.
 */
package com.ixterio.gotosleepbaby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the rows of a ListMenu. It holds the menu's own list, so rows removed later are gone here
 * too.
 */
public class MenuListAdapter extends ArrayAdapter<ListMenu.menuItem>
{
    private final int layoutId;

    public MenuListAdapter(Context context, int layoutId, ListMenu menu)
    {
        super(context, layoutId, menu.menuListArray);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is, so both views are set again below. The layout must
        // hold views with ids menu_item_image and menu_item_text, or the casts and calls below
        // fail.
        View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        ListMenu.menuItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.menu_item_image)).setImageResource(item.listItemImage);
        ((TextView) row.findViewById(R.id.menu_item_text)).setText(item.listItemName);
        return row;
    }
}
