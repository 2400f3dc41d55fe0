/*
 * Feeds an ExpandableListView from a list of group names and a map from each group name to its
 * child names, and draws a star on each child row from a shared favourite map. Tapping the star
 * flips the mark in that map, writes the same value to the Favorite column of PTDdata for the
 * lure's name, and redraws the list. The maps belong to the caller, so the caller's later changes
 * to them show after the next redraw, and the star's changes are visible to the caller.
 */
package com.jalrovo.jalrovo.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalrovo.jalrovo.R;

import java.util.HashMap;
import java.util.List;

/**
 * Companies as groups, their lures as children. The star beside a lure shows and flips its
 * Favorite mark, in lureFavorite and in PTDdata.
 */
public class ExpandableListViewAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> listDataGroup;
    private final HashMap<String, List<String>> listDataChild;
    /**
     * Maps a lure name to "1" when it is marked; any other value, or no entry, draws an empty
     * star, and the first tap then sets "1".
     */
    private final HashMap<String, String> lureFavorite;

    public ExpandableListViewAdapter(Context context, List<String> listDataGroup,
                                     HashMap<String, List<String>> listDataChild, HashMap<String, String> lureFavorite) {
        this.context = context;
        this.listDataGroup = listDataGroup;
        this.listDataChild = listDataChild;
        this.lureFavorite = lureFavorite;
    }

    @Override
    public int getGroupCount() {
        return listDataGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The list may have been refilled with fewer groups since a position was saved
        if (groupPosition >= listDataGroup.size()) return 0;
        // A group whose name has no entry in the map counts as having no children, so the list
        // never asks it for one.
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
        // Ids are only positions, so they change when the lists are refilled; hasStableIds returns
        // false to match.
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
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        String lure = (String) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.expandedListItem)).setText(lure);
        TextView favorite = convertView.findViewById(R.id.favorite);
        favorite.setText("1".equals(lureFavorite.get(lure)) ? "\u2605" : "\u2606");
        favorite.setOnClickListener(v -> {
            // Reads the map at tap time rather than using the value that was drawn, so two quick
            // taps before a redraw still alternate.
            String mark = "1".equals(lureFavorite.get(lure)) ? "0" : "1";
            lureFavorite.put(lure, mark);
            // The database is opened and closed on each tap, on the main thread. The update
            // matches on LureName, so all rows that share a name change together.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("PTDdata.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("Update PTDdata Set Favorite = ? where LureName = ?", new Object[]{mark, lure});
            db.close();
            notifyDataSetChanged();
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
