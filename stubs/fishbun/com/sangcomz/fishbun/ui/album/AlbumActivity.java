// Small replacement of FishBun's album screen: lists the device's pictures from MediaStore and
// returns the paths the user chose under Config.pathExtra.
package com.sangcomz.fishbun.ui.album;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sangcomz.fishbun.config.Config;

import java.util.ArrayList;

public class AlbumActivity extends Activity {

    private final ArrayList<String> paths = new ArrayList<>();
    private ArrayList<String> chosen;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chosen = getIntent().getStringArrayListExtra(Config.pathExtra);
        if (chosen == null) chosen = new ArrayList<>();
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (c != null) {
            while (c.moveToNext()) paths.add(c.getString(0));
            c.close();
        }
        list = new ListView(this);
        list.setChoiceMode(Config.singlePick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        // Each row shows a picture's file path as text beside a check box, in one flat list.
        // FishBun's album screen instead shows thumbnails, grouped into albums before the pictures
        // are listed.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        for (int i = 0; i < paths.size(); i++) list.setItemChecked(i, chosen.contains(paths.get(i)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                if (list.isItemChecked(position) && chosen.size() < Config.maxCount) {
                    if (!chosen.contains(path)) chosen.add(path);
                } else {
                    list.setItemChecked(position, false);
                    chosen.remove(path);
                }
            }
        });
        Button done = new Button(this);
        done.setText(Config.doneText.isEmpty() ? getString(android.R.string.ok) : Config.doneText);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chosen.size() < Math.max(1, Config.minCount)) return;
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(Config.pathExtra, chosen));
                finish();
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(done, new LinearLayout.LayoutParams(-1, -2));
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
    }
}
