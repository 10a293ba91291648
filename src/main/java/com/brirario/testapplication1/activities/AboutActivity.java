/*
 * Shows a raw HTML resource as styled text inside a scrolling view, with an action-bar up arrow
 * that behaves like Back. onCreate builds the view tree in code rather than from a layout, reads
 * the whole resource as UTF-8 and renders it with Html.fromHtml, while onOptionsItemSelected
 * handles the up arrow.
 */
package com.brirario.testapplication1.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brirario.testapplication1.R;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.getSupportActionBar().setHomeButtonEnabled(true);

		TextView aboutTextView = new TextView(this);

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(aboutTextView);

		InputStream aboutInputStream = getResources().openRawResource(R.raw.about);
		String aboutHtml = null;
		try {
			aboutHtml = new String(ByteStreams.toByteArray(aboutInputStream), Charsets.UTF_8);
			aboutInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		aboutTextView.setText(Html.fromHtml(aboutHtml));

		setContentView(scrollView);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// The up arrow reports android.R.id.home, and calling onBackPressed returns to
			// whichever screen opened this one instead of starting a parent activity.
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
			default:
				Log.i("aa", "unhandled menu option:" + item);
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
}
