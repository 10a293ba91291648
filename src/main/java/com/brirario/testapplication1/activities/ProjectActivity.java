/*
 * Shows one saved 3D project's photos in a grid, lets the user add photos (from the gallery or the
 * camera, up to six) or remove them, and drives a server-side model calculation through a status
 * stored in the project. Each call to runCurrentStatus starts a background pass. The pass reads
 * the project's status and posts the matching screen to the UI thread while the activity is
 * resumed. It then performs that status's server step, and either moves the project to the next
 * status and polls again ten seconds later through a main-thread Handler, or stops. Because the
 * status lives in Project3D rather than in this screen, onResume picks a calculation back up after
 * the screen is reopened or made anew. Server, network and unknown errors end in the statuses
 * FAILED_BAD_PHOTOS or FAILED, which the following pass shows.
 */
package com.brirario.testapplication1.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirario.testapplication1.R;
import com.brirario.testapplication1.model.NetworkException;
import com.brirario.testapplication1.model.Project3D;
import com.brirario.testapplication1.model.Project3D.CalculationStatus;
import com.brirario.testapplication1.model.Project3D.Photo;
import com.brirario.testapplication1.model.Project3D.StatusAndTime;
import com.brirario.testapplication1.model.Projects;
import com.brirario.testapplication1.model.ServerCalculationException;
import com.brirario.testapplication1.model.ServerIO;
import com.brirario.testapplication1.views.PProgressBar2;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ProjectActivity extends AppCompatActivity {

    /**
     * Set true in onResume and false in onPause; background passes read it to decide whether to
     * post screen changes, while their server steps run regardless.
     */
    private boolean isActive;
    /**
     * Set once in onDestroy; it stops the delayed poll runnable and keeps the network error dialog
     * from being built on a finished screen.
     */
    private boolean isDestroyed;
    Button calculateButton, share, view3DButton, retryButton;
    PProgressBar2 spinner;

    /**
     * Shared by the UI thread and the status threads; it holds the photo list, the calculation
     * status with its start time, and the retry count.
     */
    private Project3D project3D;

    GridView photoView;

    private ImageView addFromGallery;
    private ImageView addFromCamera;
    TextView statusText;
    /**
     * The file the camera app writes into; it is created just before the camera starts and read
     * back when result code 124 arrives.
     */
    File imgFile;
    /**
     * Checked before either picker opens and used to cap a multi-photo gallery import.
     */
    private static final int MAX_PHOTOS = 6;
    /**
     * The handler that was default before onCreate, and the handler installed in its place;
     * onDestroy compares against printingHandler before restoring.
     */
    private Thread.UncaughtExceptionHandler previousHandler, printingHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("aa", "onCreate start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_project);

        // Replaces the process-wide default handler. Uncaught exceptions on any thread, including
        // the status threads, are printed and then passed to the handler that was set before,
        // which onDestroy puts back.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        printingHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                if(previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(printingHandler);
        // The camera's file outlives this instance when the screen is made anew.
        if(savedInstanceState != null) {
            imgFile = (File) savedInstanceState.getSerializable("imgFile");
        }
        // The starting intent must carry the project directory's path under "project3DPath", the
        // same key this screen passes on to DownloadActivity and View3DActivity.
        String project3DPath = getIntent().getExtras().getString("project3DPath");
        project3D = new Projects(getFilesDir()).getProject(new File(project3DPath));
        super.setTitle(project3D.getName());
        super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.getSupportActionBar().setHomeButtonEnabled(true);

        calculateButton = findViewById(R.id.qualityCalculateButton);
        retryButton = findViewById(R.id.retryButton);
        // The spinner is built in code rather than found in the layout; the status branches show,
        // hide and animate it, and onStop dismisses it.
        spinner = new PProgressBar2(this);
        share = findViewById(R.id.qualityShareButton);
        view3DButton = findViewById(R.id.qualityViewModelButton);
        statusText = findViewById(R.id.qualityStatusText);

        photoView = findViewById(R.id.photoProjectPhotos);
        addFromGallery = findViewById(R.id.photoProjectGalleryButton);
        addFromCamera = findViewById(R.id.photoProjectCameraButton);
        initPhotoButtons();
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCalculation();
            }
        });
        // The stop runnable only resets the stored status to INITIAL; the screen follows the next
        // time a status pass runs.
        spinner.setOnStopRunnable(new Runnable() {
            @Override
            public void run() {
                project3D.setCalculationStatus(Project3D.CalculationStatus.INITIAL);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProjectActivity.this, DownloadActivity.class);
                intent.putExtra("project3DPath", project3D.getDir().getAbsoluteFile().toString());
                startActivity(intent);
            }
        });
        view3DButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProjectActivity.this, View3DActivity.class);
                intent.putExtra("project3DPath", project3D.getDir().getAbsoluteFile().toString());
                startActivity(intent);
            }
        });
        // The retry count rises on every retry; the FAILED screen offers this button only while
        // fewer than three retries have been made. The pass started here shows the INITIAL screen,
        // so the user presses calculate again to restart.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                project3D.setCalculationStatus(Project3D.CalculationStatus.INITIAL);
                project3D.incRetries();
                runCurrentStatus();
            }
        });
        updatePhotoView();

        Log.i("aa", "onCreate end");
    }

    /**
     * The action bar's home arrow behaves like the back button; other items go to the default
     * handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                Log.i("aa", "unhandled menu option:" + item);
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("aa", "onResume end");
        // Set before the pass starts so that the pass posts its screen. onResume also follows a
        // return from the camera or gallery, so the screen is rebuilt after every pick.
        isActive = true;
        runCurrentStatus();
    }

    @Override
    protected void onPause() {
        // Passes that run while paused still upload, poll and change the status, but skip every
        // screen change.
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onStart() {
        Log.i("aa", "onStart end");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.i("aa", "onStop end");
        // When the activity is visible again, onResume's pass shows the spinner again if the
        // project is still calculating.
        spinner.dismiss();
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        Log.i("aa", "onPostResume end");
        super.onPostResume();
    }

    @Override
    protected void onDestroy() {
        Log.i("aa", "onDestroy end");
        isDestroyed = true;
        // Drops any queued poll; a pass that was already running can still queue one, which the
        // runnable's isDestroyed check then ignores.
        handler.removeCallbacks(runStatusDelayedRunnable);
        // The handler is restored only if nobody replaced printingHandler in the meantime, so a
        // handler installed later is not overwritten.
        if(Thread.getDefaultUncaughtExceptionHandler() == printingHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("aa", "onSaveInstanceState end");
        // Keeps the camera output path when the activity is made anew while the camera app is
        // open, so result 124 can still read the file.
        outState.putSerializable("imgFile", imgFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onContentChanged() {
        Log.i("aa", "onContentChanged end");
        super.onContentChanged();
    }

    // adapter class for showing photos in the devices grid
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        List<Photo> photos;

        public ImageAdapter(Context c) {
            mContext = c;
            photos = project3D.getPhotos();
        }

        public int getCount() {
            return photos.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Views handed back by the grid are reused; only new ones get the padding.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageBitmap(photos.get(position).getThumb());
            return imageView;
        }
    }

    private void updatePhotoView() {
        // A fresh adapter makes the grid read the current photo list again.
        photoView.setAdapter(new ImageAdapter(this));
        photoView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                new AlertDialog.Builder(ProjectActivity.this)
                        .setTitle("Remove photo")
                        .setMessage("Remove photo from projekt?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Remove", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The photo is looked up by position only when Remove is tapped,
                                // and the grid is rebuilt afterwards so the adapter sees the
                                // shortened list.
                                Photo photo = project3D.getPhotos().get(position);
                                photo.delete();
                                updatePhotoView();
                                Toast.makeText(ProjectActivity.this, "Photo removed", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
            }
        });
    }

    private void initPhotoButtons() {
        addFromGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Counts the photos already in the project; at six or more, no picker opens.
                if(project3D.getPhotos().size() >= MAX_PHOTOS) {
                    new AlertDialog.Builder(ProjectActivity.this)
                            .setTitle("Max number of photos")
                            .setMessage("Max " + MAX_PHOTOS + " photos can be added")
                            .setPositiveButton("OK", null).show();
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // With multiple selection the gallery may answer with one URI in getData or
                    // with several in ClipData; onActivityResult handles both.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    // Request code 123 marks a gallery result in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "Choose photos"), 123);
                }
            }
        });

        addFromCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(project3D.getPhotos().size() >= MAX_PHOTOS) {
                    new AlertDialog.Builder(ProjectActivity.this)
                            .setTitle("Max number of photos")
                            .setMessage("Max " + MAX_PHOTOS + " photos can be added")
                            .setPositiveButton("OK", null).show();
                } else {
                    // The file is created in the app's cache dir; the camera writes the full-size
                    // photo there through a content URI from FileProvider, whose authority must
                    // match a provider the app declares.
                    imgFile = createImageFile();

                    Uri photoURI = FileProvider.getUriForFile(ProjectActivity.this,
                            "com.brirario.testapplication1.fileprovider",
                            imgFile);

                    Intent intentCamera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // Request code 124 marks a camera result, which is read back from imgFile.
                    startActivityForResult(intentCamera, 124);
                }
            }
        });

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("aa" + requestCode, "intent: " + data + " " + resultCode);
        // A cancelled or failed pick returns without touching the project or the grid.
        if(resultCode != RESULT_OK){
            Log.e("e", "result not ok");
            return;
        }
        if(requestCode == 123) {
            try {
                // A single selected image arrives as getData; several arrive as ClipData. In both
                // cases the stored name is the URI's last path segment.
                if(data.getData() != null) {
                    Uri uri = data.getData();
                    InputStream in = getContentResolver().openInputStream(uri);
                    String filename = uri.getLastPathSegment();
                    project3D.createFilePhoto(in, filename);
                } else if(data.getClipData() != null) {
                    int itemCount = data.getClipData().getItemCount();
                    // Only as many items as there are free slots are imported: with 4 photos and 5
                    // picked, min(5, 6 - 4) = 2, so only the first two are added.
                    int importSize = Math.min(itemCount, MAX_PHOTOS - project3D.getPhotos().size());
                    for(int i = 0; i < importSize; i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        String filename = uri.getLastPathSegment();
                        Toast.makeText(this, "Loading photo " + filename, Toast.LENGTH_SHORT).show();
                        InputStream in = getContentResolver().openInputStream(uri);
                        project3D.createFilePhoto(in, filename);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Photo could not be added", Toast.LENGTH_LONG).show();
            }
            // The grid is rebuilt even after a failure, so a partial import still shows.
            updatePhotoView();
        }
        if(requestCode == 124) {
            try {
                // Reads the photo the camera wrote into the cache file and adds it under that
                // file's name.
                InputStream in = new FileInputStream(imgFile);
                project3D.createFilePhoto(in, imgFile.getName());
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Photo could not be added", Toast.LENGTH_LONG).show();
            }
            updatePhotoView();
        }
    }

    /**
     * createTempFile adds a unique part between the timestamped prefix and ".jpg", so two shots in
     * the same second still get different files. If creation fails, the trace is printed and null
     * is returned.
     */
    private File createImageFile() {
        File image = null;
        try {
            SimpleDateFormat sdfTime = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String timeStamp = sdfTime.format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getCacheDir();
            image = File.createTempFile(imageFileName, /* prefix */
                    ".jpg", /* suffix */
                    storageDir /* directory */
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return image;
    }

    private void startCalculation() {
        // The calculate button is visible only in INITIAL. A second tap before the background pass
        // hides it finds another status and is ignored.
        if(project3D.getCalculationStatus().status != CalculationStatus.INITIAL) {
            return;
        }
        // With fewer than two photos a dialog appears and the status stays INITIAL.
        if(project3D.getPhotos().size() < 2) {
            new AlertDialog.Builder(ProjectActivity.this)
                    .setTitle("At least two photos needed")
                    .setMessage("You need at least two photos of the same object to create a 3D model")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        } else {
            // The status is stored before the pass starts, so the pass sees STARTING_CALCULATION
            // and uploads the photos.
            project3D.setCalculationStatus(CalculationStatus.STARTING_CALCULATION);
            runCurrentStatus();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * the runnable itself then starts a new background pass.
     */
    private Handler handler = new Handler();
    private Runnable runStatusDelayedRunnable = new Runnable() {
        public void run() {
            // Polling ends with the screen. A pass that was still running may have queued this
            // after onDestroy.
            if(!isDestroyed) {
                runCurrentStatus();
            }
        }
    };

    /**
     * Reads a raw resource as UTF-8 HTML into the status text. It touches the view, so it runs on
     * the UI thread, and every caller here posts it through runOnUiThread. On an IOException the
     * old text stays.
     */
    private void setStatusText(int resourceId) {
        try {
            InputStream is = getResources().openRawResource(resourceId);
            String html = new String(ByteStreams.toByteArray(is), Charsets.UTF_8);
            is.close();
            statusText.setText(Html.fromHtml(html));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new thread on every call, so the server calls in runCurrentStatusInternal never
     * block the UI thread. Passes run one at a time, also across instances of this screen, so a
     * pass reads the status only once the one before it has finished.
     */
    private void runCurrentStatus() {
        new Thread(new Runnable() { // run in background thread
            @Override
            public void run() {
                synchronized (ProjectActivity.class) {
                    runCurrentStatusInternal();
                }
            }
        }).start();
    }

    /**
     * Removing first leaves at most one poll queued at a time; the next pass then runs ten seconds
     * after the last call.
     */
    private void runStatusDelayed() {
        handler.removeCallbacks(runStatusDelayedRunnable);
        handler.postDelayed(runStatusDelayedRunnable, 10000);
    }

    /**
     * One step of the calculation's state machine. Every case posts its screen only while active.
     * STARTING_CALCULATION, CALCULATING1 and CALCULATING2 also talk to the server, then either
     * store the next status and poll again or fail by throwing. CALCULATED, FAILED and
     * FAILED_BAD_PHOTOS are end points that cancel polling.
     */
    private void runCurrentStatusInternal() {
        // get current status, then update UI and server status
        final ServerIO serverIO = new ServerIO();
        // A snapshot taken once per pass; the screen runnables and the catch blocks read this
        // snapshot, not any status stored later in the same pass.
        final StatusAndTime statusAndTime = project3D.getCalculationStatus();
        try {
            Log.i("aa", "currentStatus: " + statusAndTime + " currentTime:" + new Date());
            switch (statusAndTime.status) {
                case INITIAL:
                    if(isActive) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calculateButton.setVisibility(View.VISIBLE);
                                spinner.hide();
                                share.setVisibility(View.GONE);
                                view3DButton.setVisibility(View.GONE);
                                addFromCamera.setVisibility(View.VISIBLE);
                                addFromGallery.setVisibility(View.VISIBLE);
                                retryButton.setVisibility(View.GONE);
                                if(project3D.getPhotos().size() < 2) {
                                    setStatusText(R.raw.initial);
                                } else {
                                    statusText.setText("Press the calculate button to generate a 3D model.");
                                }
                                photoView.setEnabled(true);
                            }
                        });
                    }
                    break;
                case STARTING_CALCULATION:
                    if(isActive) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calculateButton.setVisibility(View.GONE);
                                spinner.show();
                                share.setVisibility(View.GONE);
                                view3DButton.setVisibility(View.GONE);
                                spinner.animTo(0, 100, 20000, statusAndTime.statusStartMillis);
                                setStatusText(R.raw.calculating);
                                photoView.setEnabled(false);
                                addFromCamera.setVisibility(View.GONE);
                                addFromGallery.setVisibility(View.GONE);
                                retryButton.setVisibility(View.GONE);
                            }
                        });
                    }

                    // Every photo's large file is uploaded before stage one starts. If any upload
                    // or the start throws, the catch blocks replace STARTING_CALCULATION with a
                    // failure status.
                    for(Photo photo : project3D.getPhotos()) {
                        Log.i("aa", "uploading photo:" + photo + " size" + photo.getLargePhotoFile().length());
                        serverIO.uploadPhoto(project3D.getId(), photo.getLargePhotoFile());
                    }
                    serverIO.startCalculation1(project3D.getId(), "medium");
                    // CALCULATING1 is stored only after the server accepted the start, and the
                    // first status check follows ten seconds later.
                    project3D.setCalculationStatus(Project3D.CalculationStatus.CALCULATING1);
                    runStatusDelayed();
                    break;
                case CALCULATING1: {
                    if(isActive) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calculateButton.setVisibility(View.GONE);
                                spinner.show();
                                share.setVisibility(View.GONE);
                                view3DButton.setVisibility(View.GONE);
                                spinner.animTo(100, 500, 100000, statusAndTime.statusStartMillis);
                                setStatusText(R.raw.calculating);
                                photoView.setEnabled(false);
                                addFromCamera.setVisibility(View.GONE);
                                addFromGallery.setVisibility(View.GONE);
                                retryButton.setVisibility(View.GONE);
                            }
                        });
                    }
                    // "calculated1" starts stage two, "working1" polls again, and "working2" skips
                    // straight to CALCULATING2. Any other answer throws IllegalStateException,
                    // which the general catch turns into FAILED.
                    final String status = serverIO.checkStatus(project3D.getId());
                    if("calculated1".equals(status)) {
                        serverIO.startCalculation2(project3D.getId(), "");
                        project3D.setCalculationStatus(Project3D.CalculationStatus.CALCULATING2);
                        runStatusDelayed();
                    } else if("working1".equals(status)) {
                        runStatusDelayed();
                    } else if("working2".equals(status)) {
                        // assume first calculation completed (very likely)
                        project3D.setCalculationStatus(Project3D.CalculationStatus.CALCULATING2);
                        runStatusDelayed();
                    } else {
                        throw new IllegalStateException("unhandled:" + status);
                    }
                    break;
                }
                case CALCULATING2:
                {
                    if(isActive) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calculateButton.setVisibility(View.GONE);
                                spinner.show();
                                share.setVisibility(View.GONE);
                                view3DButton.setVisibility(View.GONE);
                                spinner.animTo(700, 1000, 40000, statusAndTime.statusStartMillis);
                                setStatusText(R.raw.calculating);
                                photoView.setEnabled(false);
                                addFromCamera.setVisibility(View.GONE);
                                addFromGallery.setVisibility(View.GONE);
                                retryButton.setVisibility(View.GONE);
                            }
                        });
                    }

                    final String status = serverIO.checkStatus(project3D.getId());
                    if("calculated2".equals(status)) {
                        // The model is downloaded into the project's "model.zip" and the server
                        // copy is deleted before CALCULATED is stored. If either step throws, the
                        // status stays CALCULATING2 until a catch block replaces it.
                        serverIO.download(project3D.getId(), project3D.getModelFile("model.zip"));
                        serverIO.delete(project3D.getId());
                        project3D.setCalculationStatus(CalculationStatus.CALCULATED);
                        // The new pass waits on the class lock until this one has logged and
                        // finished, then shows the CALCULATED screen.
                        runCurrentStatus();
                        project3D.getProjects().logToServer("calculated " + project3D.getId());
                    } else if("working2".equals(status)) {
                        runStatusDelayed();
                    } else if("calculated1".equals(status)) {
                        Log.i("aa", "still calculated1");
                        runStatusDelayed();
                    } else {
                        throw new IllegalStateException("unhandled:" + status);
                    }
                }
                break;
                case CALCULATED:
                    // End statuses cancel any queued poll, so no further pass runs on its own.
                    handler.removeCallbacks(runStatusDelayedRunnable);
                    if(isActive) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calculateButton.setVisibility(View.GONE);
                                spinner.hide();
                                share.setVisibility(View.VISIBLE);
                                view3DButton.setVisibility(View.VISIBLE);
                                setStatusText(R.raw.calculated);
                                photoView.setEnabled(false);
                                addFromCamera.setVisibility(View.GONE);
                                addFromGallery.setVisibility(View.GONE);
                                retryButton.setVisibility(View.GONE);
                            }
                        });
                    }
                break;
                case FAILED:
                    handler.removeCallbacks(runStatusDelayedRunnable);
                    if(isActive) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calculateButton.setVisibility(View.GONE);
                                spinner.hide();
                                share.setVisibility(View.GONE);
                                view3DButton.setVisibility(View.GONE);
                                setStatusText(R.raw.failed_unknown);
                                photoView.setEnabled(false);
                                addFromCamera.setVisibility(View.GONE);
                                addFromGallery.setVisibility(View.GONE);
                                // The count is checked when the screen is built: with 0, 1 or 2
                                // retries the button shows, and after the third retry fails (count
                                // 3) it stays hidden.
                                if(project3D.getRetries() < 3) {
                                    retryButton.setVisibility(View.VISIBLE);
                                } else {
                                    retryButton.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    break;
                case FAILED_BAD_PHOTOS:
                    handler.removeCallbacks(runStatusDelayedRunnable);
                    if(isActive) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calculateButton.setVisibility(View.GONE);
                                spinner.hide();
                                share.setVisibility(View.GONE);
                                view3DButton.setVisibility(View.GONE);
                                setStatusText(R.raw.failed_bad_photos);
                                photoView.setEnabled(false);
                                addFromCamera.setVisibility(View.GONE);
                                addFromGallery.setVisibility(View.GONE);
                                retryButton.setVisibility(View.GONE);
                            }
                        });
                    }
                    break;
            }
        } catch (ServerCalculationException e) {
            // A pass that began in CALCULATED keeps that status; every other pass ends in
            // FAILED_BAD_PHOTOS, which the new pass started below then shows.
            if(statusAndTime.status != CalculationStatus.CALCULATED) {
                project3D.setCalculationStatus(Project3D.CalculationStatus.FAILED_BAD_PHOTOS);
            }
            project3D.getProjects().logToServer("Server calculation error " + project3D.getId(), e);
            runCurrentStatus();
        } catch (NetworkException e) {
            // The nested call a few lines down runs on this thread, which already holds the class
            // lock. Java monitors are reentrant, so it doesn't block. With FAILED or CALCULATED
            // stored it makes no server call, so it can't throw NetworkException again.
            if(statusAndTime.status != CalculationStatus.CALCULATED) {
                project3D.setCalculationStatus(Project3D.CalculationStatus.FAILED);
            }
            // Shows the status just set on this thread first, so its screen is posted before the
            // network text and does not replace it.
            runCurrentStatusInternal();
            // Posted whether or not the activity is resumed, unlike the status branches, but shown
            // only while the activity still has its window.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStatusText(R.raw.failed_network_error);
                    if(isDestroyed) {
                        return;
                    }
                    new AlertDialog.Builder(ProjectActivity.this)
                            .setTitle("Network error")
                            .setMessage("No internet connection. Please check your internet connection and try again.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("OK", null).show();
                }
            });
            project3D.getProjects().logToServer("Network Exception " + project3D.getId(), e);
        } catch (Exception e) {
            e.printStackTrace();
            // Posted whether or not the activity is resumed; the pass started below then shows the
            // stored status's screen when active.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStatusText(R.raw.failed_unknown);
                }
            });
            if(statusAndTime.status != CalculationStatus.CALCULATED) {
                project3D.setCalculationStatus(Project3D.CalculationStatus.FAILED);
            }
            project3D.getProjects().logToServer("Unknown error " + project3D.getId(), e);
            runCurrentStatus();
        }
    }
}
