/*
 * Shows one stored project's 3D model full screen. onCreate finds the project from the directory
 * path in the "project3DPath" intent extra. It then opens the project's model zip, reads the mesh
 * from the "model_med.ser" entry and the texture from "texture.jpg", and hands both to an M3DView.
 * Any failure while loading leaves the activity without content and shows a toast. The action-bar
 * home button behaves like back.
 */
package com.brirario.testapplication1.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.brirario.testapplication1.model.Project3D;
import com.brirario.testapplication1.model.Projects;
import com.brirario.testapplication1.utils.ZipUtil;
import com.brirario.testapplication1.views.M3DView;
import com.brirario.testapplication1.writers.SerData;

import java.io.File;

public class View3DActivity extends AppCompatActivity  {


    private Project3D project3D;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry this extra. It is read outside the try, so a missing
        // extra is not turned into the toast below.
        String project3DPath = getIntent().getExtras().getString("project3DPath");
        project3D= new Projects(getFilesDir()).getProject(new File(project3DPath));

        super.setTitle(project3D.getName());
        super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.getSupportActionBar().setHomeButtonEnabled(true);


        try {
            ZipUtil zipUtil=new ZipUtil(project3D.getModelZipFile());
            SerData serData = new SerData(zipUtil.openEntry("model_med.ser"));

            BitmapFactory.Options options=new BitmapFactory.Options();
            // A sample size of 2 decodes at half width and half height, a quarter of the pixels,
            // so a 2048x2048 texture arrives as 1024x1024.
            options.inSampleSize=2;
            Bitmap texture = BitmapFactory.decodeStream(zipUtil.openEntry("texture.jpg"),null,options);

            M3DView m3DView=new M3DView(this, serData.texcoords, serData.coords,serData.indexarray,texture);

            // Reached only if every step above succeeds; any Throwable skips it, is printed and
            // told to the user.
            setContentView(m3DView);


        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(this, "The 3D model could not be shown", Toast.LENGTH_LONG).show();
        }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation simply leaves the way back does.
                this.onBackPressed();
                handled = true;
                break;
            default:
                Log.i("aa", "unhandled menu option:" + item);
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
