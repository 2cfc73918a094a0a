/*
 * Shows one category's items as a grid and opens the tapped one in FullScreenVideoActivity. The
 * lvTest extra chooses both the database query and the adapter: ListItemAdapter for lvTest, and
 * GridImageAdapter with the language folder for lvTest1 and lvTest2. The extras it receives are
 * passed back on, so the full-screen view and this grid can move between each other without losing
 * the category or the list kind.
 */
package com.aldenix.digitalatlas.lungs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GridViewActivity extends Activity {

    GridView gridView;
    TextView headingView;
    ImageView infoButton,backButton,downButton;
    ArrayList<AtlasItem> items = new ArrayList<AtlasItem>();
    AtlasDatabase dataSource;
    AtlasItem currentItem;
    String zipLang;
    private ListItemAdapter listAdapter;
    private GridImageAdapter gridAdapter;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gridview_list);
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.custom_actionbar, null);
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        infoButton = customView.findViewById(R.id.btnInfo);
        backButton = customView.findViewById(R.id.btnBack);
        gridView = findViewById(R.id.gridView);
        headingView = findViewById(R.id.tvGridHead);
        downButton = findViewById(R.id.down);
        // The shared action bar's delete button has no use on the grid, so it is hidden.
        Button deleteButton = customView.findViewById(R.id.delete_btn);
        deleteButton.setVisibility(View.INVISIBLE);

        // As in the full-screen view, the first library row gives the base URL the adapters build
        // links from, and the library must not be empty.
        dataSource = new AtlasDatabase(this);
        items = dataSource.getLibraryItems();
        currentItem = items.get(0);
        final String baseUrl = currentItem.getBaseUrl();

        Bundle bundle = getIntent().getExtras();
        // position is the category index. listPosition is kept only so the down button can return
        // to the item the user came from.
        final int position = bundle.getInt("position");
        final String lvTest = getIntent().getStringExtra("lvTest");
        final int listPosition = bundle.getInt("listpos");
        final String heading = getIntent().getStringExtra("Heading");
        zipLang = getIntent().getStringExtra("ziplang");
        headingView.setText(heading);

        // Only the field matching the chosen branch is set; the other adapter field stays null,
        // and any other lvTest value leaves the grid without an adapter.
        if(lvTest.equals("lvTest")) {

            ListItemAdapter lA = new ListItemAdapter(this,dataSource.getLvTestItems(position + 1),baseUrl);
            gridView.setAdapter(lA);
            listAdapter = lA;
        } else if(lvTest.equals("lvTest1")) {

            GridImageAdapter gA = new GridImageAdapter(this,dataSource.getLvTest1Items(position + 1),baseUrl,zipLang);
            gridView.setAdapter(gA);
            gridAdapter = gA;
        } else if(lvTest.equals("lvTest2")) {

            GridImageAdapter gA = new GridImageAdapter(this,dataSource.getLvTest2Items(position + 1),baseUrl,zipLang);

            gridView.setAdapter(gA);
            gridAdapter = gA;
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // position1 is the tapped cell's index, sent as listpos; the outer position stays the
            // category index.
            public void onItemClick(AdapterView<?> parent, View v, int position1,
                                    long id) {
                    Intent intent = new Intent(GridViewActivity.this,FullScreenVideoActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("ziplang",zipLang);
                    intent.putExtra("listpos",position1);
                    intent.putExtra("lvTest",lvTest);
                    // The heading is fixed to "Images", so returning through the full-screen
                    // view's up button shows this grid under that heading.
                    intent.putExtra("Heading","Images");
                    startActivity(intent);
                    finish();
            }
        });

        // Reopens the full-screen view at the item it was opened from, with the heading this grid
        // received.
        downButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(GridViewActivity.this,FullScreenVideoActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("ziplang",zipLang);
                intent.putExtra("listpos",listPosition);
                intent.putExtra("lvTest",lvTest);
                intent.putExtra("Heading", heading);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
                finish();
            }
        });

        // The info screen receives only the category index.
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(GridViewActivity.this, InfoActivity.class);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
    }
}
