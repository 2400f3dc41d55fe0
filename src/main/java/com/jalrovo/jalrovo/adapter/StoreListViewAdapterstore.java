/*
 * Reuses the parent's group handling for the store list and replaces the child row with one whose
 * button shows a price and starts a purchase. A lure name maps to a product id through lure2ID,
 * and that id maps to a display price through id2price. A click hands the id and the row position
 * to StoreMain.buyButtonClicked.
 */
package com.jalrovo.jalrovo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrovo.jalrovo.R;
import com.jalrovo.jalrovo.StoreMain;

import java.util.HashMap;
import java.util.List;

/**
 * Store list: companies as groups, lures and packages for sale as children, each with a button
 * that shows its price and starts the purchase.
 */
public class StoreListViewAdapterstore extends ExpandableListViewAdapter {

    private final StoreMain activity;
    private final Context context;
    private final HashMap<String, String> lure2ID;
    private final HashMap<String, String> id2price;

    public StoreListViewAdapterstore(AppCompatActivity activity, Context context, List<String> listDataGroup,
                                     HashMap<String, List<String>> listDataChild, HashMap<String, String> lure2ID,
                                     HashMap<String, String> id2price) {
        // Passes no favourite map because this class overrides getChildView, the only parent
        // method that reads it.
        super(context, listDataGroup, listDataChild, null);
        // Because of the cast, this adapter can only be built with a StoreMain activity.
        this.activity = (StoreMain) activity;
        this.context = context;
        this.lure2ID = lure2ID;
        this.id2price = id2price;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_store, parent, false);
        }
        String lure = (String) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.expandedListItem)).setText(lure);
        Button price = convertView.findViewById(R.id.price);
        String sku = lure2ID.get(lure);
        // A lure with an id but no loaded price shows "Buy"; a lure with no id hides the button
        // but keeps its space in the row.
        String shown = sku == null ? null : id2price.get(sku);
        price.setText(shown == null ? "Buy" : shown);
        price.setVisibility(sku == null ? View.INVISIBLE : View.VISIBLE);
        price.setOnClickListener(v -> activity.buyButtonClicked(sku, groupPosition, childPosition));
        return convertView;
    }
}
