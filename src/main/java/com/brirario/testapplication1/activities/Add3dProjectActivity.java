/*
 * Lists the saved 3D projects as one view each and lets the floating button start a new project in
 * ProjectActivity. On first run it fills the store with three example projects imported from raw
 * resources on a background thread. refreshGUI rebuilds the list from the Projects store on every
 * resume and once more when the example import finishes. The constructor installs a process-wide
 * uncaught exception handler, which onDestroy restores.
 */
package com.brirario.testapplication1.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.brirario.testapplication1.R;
import com.brirario.testapplication1.model.Project3D;
import com.brirario.testapplication1.model.Projects;
import com.brirario.testapplication1.views.Project3DView;

import java.io.IOException;
import java.util.List;

public class Add3dProjectActivity extends AppCompatActivity {

	/**
	 * Field initializers run before the constructor body, so this captures the handler that was in
	 * place before this instance replaces it.
	 */
	private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	private final Thread.UncaughtExceptionHandler printingHandler;

	public Add3dProjectActivity() {
		// This handler is process-wide, so it covers every thread without its own handler. Each
		// new instance replaces it, and onDestroy puts back the one it replaced. It prints the stack
		// trace and then passes it to that handler.
		printingHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				if (previousHandler != null) {
					previousHandler.uncaughtException(t, e);
				}
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(printingHandler);
	}

	@Override
	protected void onDestroy() {
		// Restores only if the handler is still this instance's, so a newer instance's handler is
		// not undone.
		if (Thread.getDefaultUncaughtExceptionHandler() == printingHandler) {
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		}
		super.onDestroy();
	}

	private LinearLayout baseLayout;
	private Projects projects;

	@Override
	protected void onResume() {
		super.onResume();

		refreshGUI();
	}

	public void refreshGUI() {
		long time = System.currentTimeMillis();
		Log.i("aa", "refreshGUI");
		// Clearing first stops repeated calls, one per resume plus one after the example import,
		// from showing projects twice.
		baseLayout.removeAllViews();

		List<Project3D> projs = projects.getProjects();

		for (Project3D project3D : projs) {
			baseLayout.addView(new Project3DView(this, project3D));
		}
		long totTime = System.currentTimeMillis() - time;
		Log.i("aa", "refreshGUI time millis:" + totTime);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// projects must be set here because onResume, which follows onCreate, calls refreshGUI and
		// reads it.
		this.projects = new Projects(getFilesDir());
		setContentView(R.layout.activity_add3d_project);

		baseLayout = findViewById(R.id.projectList);

		FloatingActionButton fab = findViewById(R.id.floatingActionButton);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Add3dProjectActivity.this, ProjectActivity.class);
				// Creates the project up front and passes only its directory path under
				// project3DPath, the same key DownloadActivity reads.
				intent.putExtra("project3DPath", new Projects(Add3dProjectActivity.this.getFilesDir()).createProject3D().getDir().getAbsoluteFile().toString());
				Add3dProjectActivity.this.startActivity(intent);
			}
		});

		setTitle("3D from photos");

		initExamples();
	}

	private void initExamples() {
		// setInitialized is called only after all three createExample calls return, including ones
		// whose import failed, since those failures are caught inside createExample.
		if (!projects.isInitialized()) {
			new Thread() {
				@Override
				public void run() {
					createExample("Example 1", R.raw.example1);
					createExample("Example 2", R.raw.example2);
					createExample("Example 3", R.raw.example3);

					projects.setInitialized();

					// refreshGUI changes views, so it is posted to the UI thread rather than run
					// on this worker thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshGUI();
						}
					});
				}
			}.start();
		}
	}

	private void createExample(String name, int resource) {
		Project3D project3D = projects.createProject3D(name);
		try {
			project3D.importFrom(getResources().openRawResource(resource));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add3d_project, menu);

		MenuItem about = menu.findItem(R.id.about);
		about.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Add3dProjectActivity.this.startActivity(new Intent(Add3dProjectActivity.this, AboutActivity.class));
				return true;
			}
		});
		return true;
	}

}
