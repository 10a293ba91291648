/*
 * Builds one list row for a Project3D: the thumbnail of its first photo, its name and a delete
 * icon. Tapping the row opens ProjectActivity with the project's absolute directory path in the
 * extra "project3DPath". The delete icon asks for confirmation, then deletes the project and calls
 * refreshGUI on the Add3dProjectActivity. The activity is kept as a typed field so that this
 * callback can reach refreshGUI.
 */
package com.brirario.testapplication1.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirario.testapplication1.R;
import com.brirario.testapplication1.activities.Add3dProjectActivity;
import com.brirario.testapplication1.activities.ProjectActivity;
import com.brirario.testapplication1.model.Project3D;

public class Project3DView extends LinearLayout {

    private final Add3dProjectActivity add3dProject;
    private final Project3D project3D;

    public Project3DView(final Add3dProjectActivity context, final Project3D project3D) {
        super(context);
        this.add3dProject = context;
        this.project3D = project3D;

        setOrientation(HORIZONTAL);

        // With a null parent, the root layout params from the XML are not applied, and addView
        // gives the row default LinearLayout params instead.
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.project_3d_view_layout, null, false);

        addView(linearLayout);

        ImageView imageView = linearLayout.findViewById(R.id.project3DImage);
        // With no photos, the image view keeps whatever the layout gives it.
        if (!project3D.getPhotos().isEmpty()) {
            Project3D.Photo photo = project3D.getPhotos().get(0);
            imageView.setImageBitmap(photo.getThumb());
        }

        TextView textView = linearLayout.findViewById(R.id.project3DText);
        textView.setText(project3D.getName());

        ImageView deleteButton = linearLayout.findViewById(R.id.project3DDelete);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        linearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("aa", "ProjectView clicked");
                Intent intent = new Intent(context, ProjectActivity.class);
                // ProjectActivity has to read the path back under this same key.
                intent.putExtra("project3DPath", project3D.getDir().getAbsoluteFile().toString());
                context.startActivity(intent);
            }
        });
    }

    private void showDeleteDialog() {
        // getContext() returns the activity passed to super, which the dialog needs in order to
        // show.
        new AlertDialog.Builder(getContext())
            .setTitle("Delete project")
            .setMessage("Do you want to delete this project and all photos in it?")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // delete runs before refreshGUI, so the refresh happens after the project is
                    // removed.
                    project3D.delete();
                    add3dProject.refreshGUI();
                }
            })
            .setNegativeButton(android.R.string.no, null).show();
    }
}
