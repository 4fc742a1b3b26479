/*
 * Builds a one-list start screen from the SCREENS array. Each entry's label is read from the
 * manifest through the package manager and added to an adapter, and a tap starts the activity at
 * the same index. The array order is the only link between a row and the screen it opens, so the
 * adapter and the click handler must both follow it.
 */
package com.mivorio.dev378700.app435370;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the audio screens by their titles and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Row i shows the label of entry i and a tap on row i starts entry i, so reordering this array
	 * moves titles and targets together.
	 */
	static final Class<?>[] SCREENS = {
		Audio55306.class,
		Audio55307.class,
		Audio55308.class,
		Audio55309.class,
		Audio55310.class,
		Audio55312.class,
		Audio55313.class,
		Audio55314.class,
		Audio55315.class,
		Audio55316.class,
		Audio55318.class,
		Audio55319.class,
		Audio55320.class,
		Audio55321.class,
		Audio55322.class,
		Audio55323.class,
		Audio55324.class,
		Audio55325.class,
		Audio55326.class,
		Audio55327.class,
		Audio55328.class,
		Audio55329.class,
		Audio55330.class,
		Audio55331.class,
		Audio55332.class,
		Audio55333.class,
		Audio55334.class,
		Audio55335.class,
		Audio55336.class,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayAdapter<CharSequence> titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		PackageManager packageManager = getPackageManager();
		for (Class<?> screen : SCREENS) {
			try {
				// The row text is the label the manifest gives each activity, so titles are
				// changed there, not in this class.
				titles.add(packageManager.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(packageManager));
			} catch (PackageManager.NameNotFoundException e) {
				// A screen missing from the manifest stops the app at start instead of showing a
				// row that could not be opened.
				throw new IllegalStateException(screen.getName() + " is not in the manifest", e);
			}
		}
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(titles);
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position equals the SCREENS index because onCreate added exactly one row per entry,
		// in array order.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
