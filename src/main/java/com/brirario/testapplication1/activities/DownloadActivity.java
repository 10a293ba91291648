/*
 * Exports one project's model for sharing. The user picks a file format and a detail level.
 * download then reads the matching serialized model and texture from the project's model zip,
 * writes them through the chosen writer into a new zip in the cache directory, and hands that zip
 * to a share chooser through a FileProvider URI. The project is looked up from the project3DPath
 * intent extra. Export runs on a worker thread while the progress bar shows and the button is
 * disabled, and UI changes are posted back to the main thread.
 */
package com.brirario.testapplication1.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.brirario.testapplication1.R;
import com.brirario.testapplication1.model.Project3D;
import com.brirario.testapplication1.model.Projects;
import com.brirario.testapplication1.utils.ZipUtil;
import com.brirario.testapplication1.writers.A3DSModelWriter3D;
import com.brirario.testapplication1.writers.HTMLModelWriter3D;
import com.brirario.testapplication1.writers.ModelWriter3D;
import com.brirario.testapplication1.writers.OBJModelWriter3D;
import com.brirario.testapplication1.writers.SerData;
import com.brirario.testapplication1.writers.X3DModelWriter3D;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadActivity extends AppCompatActivity {

	private Project3D project3D;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download);

		String project3DPath = getIntent().getExtras().getString("project3DPath");
		project3D = new Projects(getFilesDir()).getProject(new File(project3DPath));


		super.setTitle("Download 3D Model");

		super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.getSupportActionBar().setHomeButtonEnabled(true);

		format3ds = findViewById(R.id.format3ds);
		formathtml = findViewById(R.id.formathtml);
		formatobj = findViewById(R.id.formatobj);
		formatx3d = findViewById(R.id.formatx3d);

		detailLow = findViewById(R.id.lowdetail);
		detailMedium = findViewById(R.id.mediumdetail);
		detailHigh = findViewById(R.id.highdetail);

		downloadButton = findViewById(R.id.download);
		progressBar = findViewById(R.id.progressBar);

		final View detailLevel = findViewById(R.id.detaillevel);
		detailLevel.setOnClickListener(new View.OnClickListener() {
			// count is never reset, so only the tenth tap exports; the eleventh and later taps do
			// nothing.
			int count;

			@Override
			public void onClick(View v) {
				count++;
				// the tenth tap shares the whole project as a zip
				if (count == 10) {
					try {
						// Written to the cache directory and named after the project, since
						// shareFile exposes it through the FileProvider.
						File outputZip = new File(getCacheDir(), project3D.getName() + ".zip");
						project3D.exportZip(outputZip);

						shareFile(outputZip, "application/zip");
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(DownloadActivity.this, "The project could not be exported", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					download();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same handling as in AboutActivity: the up arrow acts as Back and other items go to the
		// superclass.
		boolean handled;
		switch (item.getItemId()) {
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

	private RadioButton format3ds;
	private RadioButton formathtml;
	private RadioButton formatobj;
	private RadioButton formatx3d;

	private RadioButton detailLow;
	private RadioButton detailMedium;
	private RadioButton detailHigh;

	private Button downloadButton;
	private ProgressBar progressBar;

	private void download() throws IOException {
		// These changes happen on the UI thread before the worker starts, and the finally block
		// below undoes them.
		progressBar.setVisibility(View.VISIBLE);
		downloadButton.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				try {
					ZipUtil zipUtil = new ZipUtil(project3D.getModelZipFile());

					byte[] imgData = null;
					// Falls back to the low-detail model name when no detail button is checked.
					String serDataFilename = "model_low.ser";

					if (detailLow.isChecked()) {
						serDataFilename = "model_low.ser";
						// Low and medium re-decode the stored texture with a sample size and
						// re-encode it, while high copies texture.jpg byte for byte.
						imgData = scaleImage(zipUtil, 3);
					} else if (detailMedium.isChecked()) {
						serDataFilename = "model_med.ser";
						imgData = scaleImage(zipUtil, 2);
					} else if (detailHigh.isChecked()) {
						serDataFilename = "model_high.ser";
						imgData = ByteStreams.toByteArray(zipUtil.openEntry("texture.jpg"));
					}

					SerData serData = new SerData(zipUtil.openEntry(serDataFilename));

					// The output name is fixed, so each export overwrites the previous model.zip
					// in the cache.
					File outputZip = new File(getCacheDir(), "model.zip");
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputZip));
					ZipOutputStream zipOutputStream = new ZipOutputStream(out);

					// Only 3ds and x3d get a separate texture.jpg entry. html embeds the texture
					// as a data URI, and obj is written without one.
					String format = "";
					if (format3ds.isChecked()) {
						writeModel(serData, zipOutputStream, new A3DSModelWriter3D(), "model.3ds");

						writeTexture(imgData, zipOutputStream);
						format = "3ds";
					} else if (formathtml.isChecked()) {
						writeModel(serData, zipOutputStream,
								new HTMLModelWriter3D(getInlineImage(imgData), getResources()), "model.html");
						format = "html";
					} else if (formatobj.isChecked()) {
						writeModel(serData, zipOutputStream, new OBJModelWriter3D(), "model.obj");
						format = "obj";
					} else if (formatx3d.isChecked()) {
						writeModel(serData, zipOutputStream, new X3DModelWriter3D(), "model.x3d");
						writeTexture(imgData, zipOutputStream);
						format = "x3d";
					}
					// finish writes the zip's central directory and close then closes the buffered
					// file stream, so the file is complete before it is shared.
					zipOutputStream.finish();
					zipOutputStream.close();

					// shareFile starts an activity, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							downloadButton.setEnabled(true);
							shareFile(outputZip, "application/zip");
						}
					});

					project3D.getProjects().logToServer("Share file " + project3D.getId() + serDataFilename + " " + format);
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DownloadActivity.this, "The model could not be exported", Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					// Runs after success and after an IOException alike, so the progress bar is
					// hidden and the button re-enabled in both cases; on success this repeats the
					// reset above.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							downloadButton.setEnabled(true);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * getUriForFile throws IllegalArgumentException unless the authority matches a provider the
	 * app declares and the file lies under a path that provider exposes.
	 */
	private void shareFile(File shareFile, String type) {
		Intent intentShareFile = new Intent(Intent.ACTION_SEND);
		intentShareFile.setType(type);

		Uri fileUri = FileProvider.getUriForFile(this,
				"com.brirario.testapplication1.fileprovider",
				shareFile);

		intentShareFile.putExtra(Intent.EXTRA_STREAM, fileUri);
		// The grant lets the receiving app read the content URI for the file.
		intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		intentShareFile.putExtra(Intent.EXTRA_SUBJECT,
				project3D.getName());
		intentShareFile.putExtra(Intent.EXTRA_TEXT, "3D model created from photos");

		startActivity(Intent.createChooser(intentShareFile, "share " + project3D.getName()));
	}

	private void writeTexture(byte[] imgData, ZipOutputStream out) throws IOException {
		out.putNextEntry(new ZipEntry("texture.jpg"));
		out.write(imgData);
		out.closeEntry();
	}

	/**
	 * inSampleSize shrinks each dimension by that factor during decoding. For example, 2 turns a
	 * 2048x2048 texture into 1024x1024, which is then re-encoded as JPEG at quality 90.
	 */
	private byte[] scaleImage(ZipUtil zipUtil, int sampleSize) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = sampleSize;
		Bitmap texture = BitmapFactory.decodeStream(zipUtil.openEntry("texture.jpg"), null, o);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		texture.compress(Bitmap.CompressFormat.JPEG, 90, bout);
		return bout.toByteArray();
	}

	/**
	 * The writer writes directly into the open entry, between putNextEntry and closeEntry, so each
	 * model becomes one zip entry named filename.
	 */
	private void writeModel(SerData serData, ZipOutputStream out, ModelWriter3D writer3D, String filename)
			throws IOException {
		out.putNextEntry(new ZipEntry(filename));
		writer3D.write(serData, out);
		out.closeEntry();
	}

	/**
	 * Prefixing the base64 text with the JPEG data-URI header lets the HTML writer reference the
	 * texture inline.
	 */
	private static String getInlineImage(byte[] imgData) {
		return "data:image/jpeg;base64," + Base64.encodeToString(imgData, Base64.DEFAULT);
	}
}
