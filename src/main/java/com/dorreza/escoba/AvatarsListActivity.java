/*
 * Builds a four-column grid of the avatar names found in assets, sorted, with each cell showing
 * the loaded bitmap. The list is filled once in onCreate and the adapter reads it by position, so
 * a tap's position picks the same name the cell showed.
 */
package com.dorreza.escoba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the avatars of the assets folder "avatars", the ones AppGlobal.loadAvatar can load, with
 * the current one (extra "avatar") highlighted. A tap returns RESULT_OK with the chosen name in
 * the extra "avatar".
 */
public class AvatarsListActivity extends Activity {

    private final List<String> names = new ArrayList<String>();
    private String current;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = getIntent().getStringExtra("avatar");
        try {
            // A missing or unreadable folder leaves names empty, giving an empty grid. Only .png
            // files count, with their four-character extension cut off, so "cat.png" becomes
            // "cat".
            for (String file : getAssets().list("avatars"))
                if (file.endsWith(".png")) names.add(file.substring(0, file.length() - 4));
        } catch (IOException e) {
        }
        Collections.sort(names);

        GridView grid = new GridView(this);
        grid.setNumColumns(4);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return names.size(); }
            public Object getItem(int position) { return names.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(AvatarsListActivity.this);
                String name = names.get(position);
                view.setImageBitmap(((AppGlobal) getApplicationContext()).loadAvatar(AvatarsListActivity.this, name));
                // Zero is fully transparent, so a recycled cell that once showed the current
                // avatar loses its highlight.
                view.setBackgroundColor(name.equals(current) ? 0xFF3F7FBF : 0);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same position indexes names here as in the adapter, so the returned name
                // matches the tapped cell.
                setResult(RESULT_OK, new Intent().putExtra("avatar", names.get(position)));
                finish();
            }
        });
        setContentView(grid);
    }
}
