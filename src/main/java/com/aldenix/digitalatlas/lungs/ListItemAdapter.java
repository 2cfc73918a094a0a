/*
 * Turns a list of AtlasItem rows into grid cells, one cell per row in list order. Each position
 * maps to the row at that index, and its id is the index itself. getView fills a recycled or newly
 * inflated grid_item view with the row's title and hands the image URL to Picasso.
 */
package com.aldenix.digitalatlas.lungs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The grid's cells, one an item: its title and its picture, loaded from
 * <baseUrl>/<folder>/<image name> with spaces as %20.
 */
public class ListItemAdapter extends BaseAdapter {

    final Context context;
    final ArrayList<AtlasItem> items;
    final String baseUrl;

    public ListItemAdapter(Context context, ArrayList<AtlasItem> items, String baseUrl) {
        this.context = context;
        this.items = items;
        this.baseUrl = baseUrl;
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
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Reuses the old cell when the grid offers one; inflating with attach set to false
            // leaves adding the view to the grid.
            view = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
        }
        AtlasItem item = items.get(position);
        ((TextView) view.findViewById(R.id.tvCellTitle)).setText(item.getTitle());
        // Only spaces are escaped, and other characters go through as they are: folder TestFolder
        // and image Lobe One.png give <baseUrl>/TestFolder/Lobe%20One.png. Picasso drops any
        // earlier request for the same ImageView, so a reused cell does not end up with the old
        // row's picture.
        Picasso.get().load(baseUrl + "/" + item.getFolderName().replaceAll(" ", "%20") + "/"
                + item.getImageName().replaceAll(" ", "%20"))
                .into((ImageView) view.findViewById(R.id.ivCell));
        return view;
    }
}
