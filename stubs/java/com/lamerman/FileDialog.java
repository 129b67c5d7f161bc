// Stand-in for lamerman's FileDialog, as a folder picker: starts at the String extra START_PATH,
// lists the sub-folders, steps into a tapped one, and "Select" returns RESULT_OK with the String
// extra RESULT_PATH = the current folder. CAN_SELECT_DIR is not read: only folders can be chosen.
package com.lamerman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike lamerman's dialog, files are never listed, and there is no selection mode or format
 * filter.
 */
public class FileDialog extends Activity {

	private File current;
	private TextView pathView;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String start = getIntent().getStringExtra("START_PATH");
		current = new File(start != null ? start : "/");
		while (!current.isDirectory() && current.getParentFile() != null) {
			current = current.getParentFile();
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(this);
		pathView.setPadding(8, 8, 8, 8);
		layout.addView(pathView);

		Button select = new Button(this);
		select.setText("Select");
		select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", current.getAbsolutePath()));
				finish();
			}
		});
		layout.addView(select);

		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = adapter.getItem(position);
				showFolder("..".equals(name) ? current.getParentFile() : new File(current, name));
			}
		});
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(layout);
		showFolder(current);
	}

	private void showFolder(File folder) {
		current = folder;
		pathView.setText(folder.getAbsolutePath());
		List<String> names = new ArrayList<String>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) names.add(file.getName());
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		if (folder.getParentFile() != null) names.add(0, "..");
		adapter.clear();
		for (String name : names) adapter.add(name);
	}
}
