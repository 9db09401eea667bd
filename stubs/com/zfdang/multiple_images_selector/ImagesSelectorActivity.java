// Stand-in for the multiple-images-selector library's picker (not served by any registry): lists
// the image files of the shared Pictures folder and returns the chosen paths. Extras:
// selector_max_image_number, selector_min_image_size (bytes), selector_initial_selected_list;
// result: RESULT_OK with the paths in selector_results, or RESULT_CANCELED when none is chosen.
package com.zfdang.multiple_images_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagesSelectorActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private final List<String> paths = new ArrayList<>();
    private ListView listView;
    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择图片");
        Intent intent = getIntent();
        maxCount = intent.getIntExtra("selector_max_image_number", 9);
        int minSize = intent.getIntExtra("selector_min_image_size", 0);
        List<String> names = new ArrayList<>();
        // Only this one folder is listed, and its subfolders are not searched, unlike the library,
        // whose picker queries the device's media store for images in every folder.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.length() >= minSize
                        && file.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)")) {
                    paths.add(file.getAbsolutePath());
                    names.add(file.getName());
                }
            }
        }
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        listView.setOnItemClickListener(this);
        ArrayList<String> selected = intent.getStringArrayListExtra("selector_initial_selected_list");
        if (selected != null) {
            for (String path : selected) {
                int position = paths.indexOf(path);
                if (position >= 0 && listView.getCheckedItemCount() < maxCount) {
                    listView.setItemChecked(position, true);
                }
            }
        }
        Button done = new Button(this);
        done.setText("确定");
        done.setOnClickListener(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done);
        setContentView(root);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listView.getCheckedItemCount() > maxCount) {
            listView.setItemChecked(position, false);
            Toast.makeText(this, "最多选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        ArrayList<String> results = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) {
                results.add(paths.get(i));
            }
        }
        if (results.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("selector_results", results));
        }
        finish();
    }
}
