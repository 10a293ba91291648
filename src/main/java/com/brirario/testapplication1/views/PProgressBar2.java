/*
 * A non-cancelable horizontal progress dialog on a 0 to 1000 scale that eases toward a target
 * value while it is shown. animTo records a start point, a target, a time constant and a start
 * time. While the dialog is started, a handler runs updateProgressRunnable every 500 ms to compute
 * progress from the elapsed time, and onStop removes those callbacks.
 */
package com.brirario.testapplication1.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.WindowManager;

public class PProgressBar2 extends ProgressDialog {

    /**
     * Measured in System.currentTimeMillis terms, since updateProgress subtracts it from that
     * clock.
     */
    private long statusStartMillis;
    private int startProgress;
    private int endProgress;
    /**
     * Elapsed time at which the bar is halfway from start to end. Until animTo is called, all four
     * fields are 0 and setProgress receives 0.
     */
    private int timeMillis;

    private Handler handler = new Handler();

    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The runnable re-posts itself, so updates repeat until onStop removes it.
            handler.postDelayed(updateProgressRunnable, 500);
        }
    };

    private Runnable onStopRunnable;

    public void setOnStopRunnable(Runnable onStopRunnable) {
        this.onStopRunnable = onStopRunnable;
    }

    public PProgressBar2(Context context) {
        super(context);
        setMax(1000);
        setProgress(0);
        setCancelable(false);
        setMessage("Calculating 3D model ...");
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // An empty format hides the numeric count next to the bar.
        setProgressNumberFormat("");
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setButton(BUTTON_NEGATIVE, "Hide", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        handler.postDelayed(updateProgressRunnable, 500);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(updateProgressRunnable);
    }

    // Progress approaches endProgress asymptotically as time passes
    public void updateProgress() {
        long currentTimeMillis = System.currentTimeMillis();
        double localProgress = (double)(currentTimeMillis - statusStartMillis) / timeMillis;
        // With f the elapsed time over timeMillis, this is f/(1+f): 0.5 at f=1 and 0.75 at f=3, so
        // the bar never quite reaches its end. From 200 toward 600 it shows 400 after one
        // timeMillis.
        localProgress = 1 - 1 / (1 + localProgress);
        setProgress(
                (int) ((endProgress-startProgress) * localProgress + startProgress));
    }

    public void animTo(int startProgress, int endProgress, int timeMillis,
                              long statusStartMillis) {
        // The bar's current value becomes the start, so a new animTo carries on from where the bar
        // is instead of jumping.
        this.startProgress = getProgress();
        this.endProgress = endProgress;
        this.timeMillis = timeMillis;
        this.statusStartMillis = statusStartMillis;
    }
}
