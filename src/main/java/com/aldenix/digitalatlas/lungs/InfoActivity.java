/*
 * Screen that only inflates activity_info; it reads no extras, so the position the grid passes
 * changes nothing here.
 */
package com.aldenix.digitalatlas.lungs;

import android.app.Activity;
import android.os.Bundle;

/** The info screen, opened by the grid's info button with the extra position. */
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
