/*
 * Names and owns one project directory, "proj_<timestamp>_<name>_<id>" under a parent, and creates
 * it if it is missing. fromDir and fromString parse such a name back by splitting on '_'.
 * getAsString and setString keep small text values in files inside the directory. A missing or
 * unreadable file reads as "", and write failures are only printed.
 */
package com.brirario.testapplication1.model;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class ProjectDir {

    private final File parentDir;
    private final long timeStamp;
    private String name;
    private final String id;
    /**
     * Replaced only when a rename succeeds.
     */
    private File dir;

    public ProjectDir(File parentDir, long timeStamp, String name, String id) {
        this.parentDir = parentDir;
        this.timeStamp=timeStamp;
        this.name=name;
        this.id=id;
        dir= new File(parentDir,getDirNameString());
        if ( !dir.exists() ) {
            dir.mkdir();
        }
    }

    public File getDir(  ) {
        return dir;
    }


    /**
     * The new name follows the same rule: no '_', or fromDir cannot parse the renamed directory.
     * If the rename fails, the files stay where they are and so does dir.
     */
    public void renameTo(String name) {
        this.name = name;
        File newDir = new File(parentDir, getDirNameString());
        if ( dir.renameTo(newDir) ) {
            dir=newDir;
        }
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }


    public String getDirNameString() {
        // For example, timestamp 1000, name "Model 3" and id "ab-cd" give "proj_1000_Model
        // 3_ab-cd". Splitting that on '_' yields proj, 1000, Model 3 and ab-cd, with random UUIDs
        // using '-' rather than '_'.
        return "proj_"+ timeStamp +"_"+name+"_"+id;
    }
    public static ProjectDir fromDir(File dir) {
        String[] split = dir.getName().split("_");
        return new ProjectDir(dir.getParentFile(),Long.parseLong(split[1]),split[2],split[3]);
    }

    public static ProjectDir fromString(File parentDir,String name) {
        String[] split = name.split("_");
        return new ProjectDir(parentDir,Long.parseLong(split[1]),split[2],split[3]);
    }

    /**
     * Removes one level only. Any subdirectory stays, and then the final dir.delete() fails.
     */
    public void delete() {
        Log.i("aa","delete project3d"+getName());
        File[] files = dir.listFiles();
        for (File file : files) {
            file.delete();
        }
        dir.delete();
    }

    public String getAsString(String name) {
        try {
            File file = new File(dir, name);
            if ( file.exists() ) {
                return Files.toString(file, Charsets.UTF_8);
            } else {
                return "";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setString(String name, String value) {
        try {
            Files.write(value.getBytes(Charsets.UTF_8), new File(dir,name));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
