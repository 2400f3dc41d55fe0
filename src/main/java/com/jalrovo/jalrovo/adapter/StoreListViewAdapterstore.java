package com.jalrovo.jalrovo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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
public class StoreListViewAdapterstore extends BaseExpandableListAdapter {

    private final StoreMain activity;
    private final Context context;
    private final List<String> listDataGroup;
    private final HashMap<String, List<String>> listDataChild;
    private final HashMap<String, String> lure2ID;
    private final HashMap<String, String> id2price;

    public StoreListViewAdapterstore(AppCompatActivity activity, Context context, List<String> listDataGroup,
                                     HashMap<String, List<String>> listDataChild, HashMap<String, String> lure2ID,
                                     HashMap<String, String> id2price) {
        this.activity = (StoreMain) activity;
        this.context = context;
        this.listDataGroup = listDataGroup;
        this.listDataChild = listDataChild;
        this.lure2ID = lure2ID;
        this.id2price = id2price;
    }

    @Override
    public int getGroupCount() {
        return listDataGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The list may have been refilled with fewer groups since the position was saved
        if (groupPosition >= listDataGroup.size()) return 0;
        List<String> children = listDataChild.get(listDataGroup.get(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataGroup.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataGroup.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.listTitle)).setText((String) getGroup(groupPosition));
        return convertView;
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
        String shown = sku == null ? null : id2price.get(sku);
        price.setText(shown == null ? "Buy" : shown);
        price.setVisibility(sku == null ? View.INVISIBLE : View.VISIBLE);
        price.setOnClickListener(v -> activity.buyButtonClicked(sku, groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
