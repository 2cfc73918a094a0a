/*
 * Grid adapter that shows cells exactly as ListItemAdapter does and also carries one extra string,
 * zipLang, for the code that reads the adapter.
 */
package com.aldenix.digitalatlas.lungs;

import android.content.Context;

import java.util.ArrayList;

/** The grid's cells for the lists "lvTest1" and "lvTest2", which also hand on their zipLang. */
public class GridImageAdapter extends ListItemAdapter {

    final String zipLang;

    public GridImageAdapter(Context context, ArrayList<AtlasItem> items, String baseUrl, String zipLang) {
        super(context, items, baseUrl);
        this.zipLang = zipLang;
    }
}
