/*
 * Adapter for DragListView: it shows device rows from maps the caller builds. When DragListView
 * reports a drop, it reorders that same list and passes it to OnResultInterface for saving.
 */
package com.dorlalia.boiler.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlalia.boiler.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * One row per device map: icon, name, MAC, set and room temperature, power and state icons.
 */
public class DragListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The caller's list, not a copy; move changes it in place.
     */
    private final ArrayList<Map<String, Object>> items;
    private final OnResultInterface onResult;

    public DragListAdapter(Context context, ArrayList<Map<String, Object>> items,
            OnResultInterface onResult) {
        this.context = context;
        this.items = items;
        this.onResult = onResult;
    }

    /** Moves the row at from to to, shows the new order and hands it on. */
    void move(int from, int to) {
        // Removing first shifts the later rows, so to indexes the shortened list: [A, B, C, D]
        // with move(0, 2) gives [B, C, A, D], and A lands on the row where it was dropped.
        items.add(to, items.remove(from));
        notifyDataSetChanged();
        onResult.saveResult(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one, so every field must be set again
        // below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
        // Each map must hold Integer drawable ids for the three image keys and Strings for the
        // four text keys, or the casts fail.
        Map<String, Object> item = items.get(position);
        ((ImageView) row.findViewById(R.id.device_icon)).setImageResource((Integer) item.get("device_icon"));
        ((TextView) row.findViewById(R.id.device_name)).setText((String) item.get("device_name"));
        ((TextView) row.findViewById(R.id.device_mac)).setText((String) item.get("device_mac"));
        ((TextView) row.findViewById(R.id.set_temp)).setText((String) item.get("set_temp"));
        ((TextView) row.findViewById(R.id.room_temp)).setText((String) item.get("room_temp"));
        ((ImageView) row.findViewById(R.id.power_on)).setImageResource((Integer) item.get("power_on"));
        ((ImageView) row.findViewById(R.id.device_state)).setImageResource((Integer) item.get("device_state"));
        return row;
    }
}
