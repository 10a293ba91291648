/*
 * Models one project kept in its own directory. The directory holds numbered photos (photoN.jpg
 * with thumbN.jpg), a "cstatus" calculation-status file, a "retries" counter and the resulting
 * "model.zip". reload() rebuilds the photo list and next free number from the thumb files, and
 * runs at construction and after each photo is added or deleted. createFilePhoto stores an input
 * image as a 1600 px wide photo plus a 200 px thumbnail under nextPhotoNumber. importFrom and
 * exportZip move the directory's flat set of files into and out of one zip archive.
 */
package com.brirario.testapplication1.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brirario.testapplication1.utils.BitmapUtil;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Closeables;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Project3D   {




    /**
     * A handle on one photo number. Its file paths come from the project directory, and nothing
     * checks that the files exist.
     */
    public class Photo {

        private final int number;

        public Photo(int n) {
            number = n;
        }

        public File getLargePhotoFile(  ) {
            return new File(projectDir.getDir(), "photo" + number + ".jpg");
        }

        public File getThumbFile(  ) {
            return new File(projectDir.getDir(), "thumb" + number + ".jpg");
        }

        public Bitmap getThumb(  ) {
            return BitmapFactory.decodeFile(getThumbFile().getAbsolutePath());
        }

        public int getPhotoNumber() {
            return number;
        }

        /**
         * reload() recomputes nextPhotoNumber from the remaining thumbs, so a number can come
         * back: deleting 4 from photos 1, 3, 4 makes the next number 4 again.
         */
        public void delete() {
            Log.i("aa","delete file:"+number);
            getLargePhotoFile().delete();
            getThumbFile().delete();
            reload();
        }

        @Override
        public String toString() {
            return "photo:"+number+" "+getThumbFile();
        }
    }

    private final ProjectDir projectDir;
    /**
     * An immutable snapshot sorted by number. reload() replaces it, so a list obtained earlier
     * goes stale.
     */
    private List<Photo> photos;
    private int nextPhotoNumber;
    private final Projects projects;

    public void incRetries() {
        // A missing or empty "retries" file reads as 0, so the first call writes "1". Text that is
        // not a number makes getRetries throw NumberFormatException.
        projectDir.setString("retries",""+(getRetries()+1) );
    }

    public int getRetries() {
        String retries = projectDir.getAsString("retries");
        if ( retries.isEmpty() ) {
            return 0;
        } else {
            return Integer.parseInt(retries);
        }
    }

    /**
     * Writes each entry into the project directory through entryTarget and returns once
     * getNextEntry gives null. The passed stream is not closed here.
     */
    public void importFrom(InputStream inputStream) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(inputStream);

        while (true) {
            ZipEntry zipEntry = zipIn.getNextEntry();
            if ( zipEntry==null ) {
                return;
            }
            FileOutputStream out = new FileOutputStream(entryTarget(zipEntry.getName()));
            try {
                ByteStreams.copy(zipIn,out);
                out.flush();
            } finally {
                out.close();
            }
        }

    }

    /**
     * Both paths are canonicalised, and the target must lie strictly inside the directory. An
     * entry such as "../x" resolves outside and throws IOException, which ends the import with
     * earlier entries already written.
     */
    private File entryTarget(String entryName) throws IOException {
        File dir = getDir().getCanonicalFile();
        File target = new File(dir, entryName).getCanonicalFile();
        if ( !target.getPath().startsWith(dir.getPath() + File.separator) ) {
            throw new IOException("Invalid zip entry: " + entryName);
        }
        return target;
    }

    /**
     * Constant names are stored verbatim in the cstatus file, so renaming a constant makes
     * existing files fail valueOf.
     */
    public static enum CalculationStatus {
        INITIAL,
        STARTING_CALCULATION,
        CALCULATING1,
        CALCULATING2,
        CALCULATED,
        FAILED,
        FAILED_BAD_PHOTOS
    }

    public static class StatusAndTime {
        public final CalculationStatus status;
        /**
         * The cstatus file's modification time. It is null when the status was derived rather than
         * read.
         */
        public final Long statusStartMillis;

        StatusAndTime(CalculationStatus status, Long statusStartMillis) {
            this.status = status;
            this.statusStartMillis = statusStartMillis;
        }

        @Override
        public String toString() {
            return "StatusAndTime{" +
                    "status=" + status +
                    ", statusStartMillis=" + statusStartMillis +
                    '}';
        }
    }

    public  Project3D(ProjectDir projectDir, Projects parent) {
        this.projectDir = projectDir;
        this.projects = parent;
        reload();
    }

    public Projects getProjects() {
        return projects;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public StatusAndTime getCalculationStatus() {
        File cstatus = new File(projectDir.getDir(), "cstatus");
        try {
            StatusAndTime statusAndTime;
            if ( cstatus.exists() ) {
                // The file must hold exactly a constant name. Any other text, even with a trailing
                // newline, makes valueOf throw IllegalArgumentException, and that is not caught
                // here.
                CalculationStatus status = CalculationStatus.valueOf(Files.toString(cstatus, Charsets.UTF_8));
                Long time = cstatus.lastModified();
                // an in-progress status older than five minutes counts as failed
                if ( status==CalculationStatus.CALCULATED || status==CalculationStatus.INITIAL || status==CalculationStatus.FAILED_BAD_PHOTOS || (System.currentTimeMillis()-time)<=1000*60*5 ) {
                    statusAndTime = new StatusAndTime(status, time);
                } else {
                    statusAndTime = new StatusAndTime(CalculationStatus.FAILED, null);
                }
            } else {
                // With no status file, an existing model.zip alone means the model is done, as for
                // an imported project.
                if ( getModelZipFile().exists() ) {
                    statusAndTime = new StatusAndTime(CalculationStatus.CALCULATED, null);
                } else {
                    statusAndTime = new StatusAndTime(CalculationStatus.INITIAL, null);
                }
            }

            return statusAndTime;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setCalculationStatus(CalculationStatus currentStatus) {
        try {
            StatusAndTime oldStatus = getCalculationStatus();
            // The comparison uses the effective status. Setting the same live status again leaves
            // the file and its timestamp alone, so it still times out five minutes after the first
            // write. A stale CALCULATING1 reads as FAILED, so setting CALCULATING1 again rewrites
            // the file and restarts the clock.
            if (oldStatus.status != currentStatus) {
                File cstatus = new File(projectDir.getDir(), "cstatus");
                Files.write(currentStatus.name(), cstatus, Charsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    public void reload() {
        List<File> thumbFiles = getThumbFiles();
        List<Photo> photos = new ArrayList<Photo>();
        int max=0;
        for (File existingPhotoFile : thumbFiles) {
            // For example, "thumb12.jpg" gives 12.
            int number = numberForPhotoFile(existingPhotoFile.getName());
            max=Math.max(max,number);
            photos.add(new Photo(number ));
        }
        // max starts at 0, so a project with no thumbs gets 1.
        nextPhotoNumber=max+1;
        Collections.sort(photos, new Comparator<Photo>() {
            @Override
            public int compare(Photo o1, Photo o2) {
                return o1.getPhotoNumber()-o2.getPhotoNumber();
            }
        });
        this.photos= ImmutableList.copyOf(photos);
        Log.i("aa","photos:"+photos);

    }

    public File getModelFile(String name) {
        return new File(projectDir.getDir(),name);
    }
    public File getModelZipFile() {
        return new File(projectDir.getDir(),"model.zip");
    }


    public File getDir() {
        return projectDir.getDir();
    }

    public String getId(  ){
        return projectDir.getId();
    }

    /**
     * Thumbs 1 and 3 give 4, and no thumbs give 1.
     */
    public int getNextPhotoNumber() {
        return nextPhotoNumber;
    }


    private List<File> getThumbFiles() {
        File[] photos = projectDir.getDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Only regular files named "thumb..." count, so a large photo without a thumbnail
                // is not listed.
                return pathname.isFile() && pathname.getName().startsWith("thumb");
            }
        });
        // The project directory must exist and be listable, or listFiles returns null.
        return Arrays.asList(photos);
    }


    /**
     * Concatenates every digit anywhere in the name: "thumb3.jpg" gives 3, "t_v2_7.jpg" gives 27,
     * and a name without digits gives 0. A digit run too large for an int throws
     * NumberFormatException.
     */
    private int numberForPhotoFile(String name) {
        StringBuilder sb=new StringBuilder();
        for (char ch : name.toCharArray()) {
            if ( Character.isDigit(ch) ) {
                sb.append(ch);
            }
        }
        if ( sb.length()==0 ) {
            return 0;
        } else {
            return Integer.parseInt(sb.toString());
        }
    }


    public void createFilePhoto(InputStream inputStream,String name) {

        // The whole stream is buffered in memory so the decoder gets a byte array. The
        // 1,000,000-byte starting capacity grows as needed.
        ByteArrayOutputStream bout=new ByteArrayOutputStream(1000000);

        try {
            byte[] buf=new byte[8192];
            while(true) {
                int read = inputStream.read(buf);
                if ( read==-1 ) {
                    break;
                }

                bout.write(buf,0,read);
            }

            inputStream.close();

            Bitmap bm=BitmapUtil.decodeSampledBitmapFromResource(bout.toByteArray(),1600);

            Log.i("aa","raw image :"+bm.getWidth()+" "+bm.getHeight());

            // The height keeps the aspect ratio with integer division: a 2000x1500 decode becomes
            // 1600x1200. Narrower images are scaled up to 1600.
            Bitmap sizedPhoto = Bitmap.createScaledBitmap(bm, 1600, bm.getHeight() * 1600 / bm.getWidth(),true);
            // Frees the decoded source before the thumbnail is made, so only the scaled copies are
            // held. A source already 1600 px wide is the scaled photo itself and stays.
            if ( bm!=sizedPhoto ) {
                bm.recycle();
            }
            bm=null;
            saveBitmap("photo" + nextPhotoNumber + ".jpg", sizedPhoto);

            // A 1600x1200 photo gives a 200x150 thumbnail.
            Bitmap thumb = Bitmap.createScaledBitmap(sizedPhoto, 200, sizedPhoto.getHeight() * 200 / sizedPhoto.getWidth(), true);

            saveBitmap("thumb" + nextPhotoNumber + ".jpg", thumb);

            Log.i("aa","save image "+nextPhotoNumber+" "+name);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Closeables.closeQuietly(inputStream);
        }
        // Picks up the new thumb and moves nextPhotoNumber past it.
        reload();

    }



    private void saveBitmap(String name, Bitmap photo) throws IOException {
        File photoFile=new File(projectDir.getDir(),name);
        photoFile.createNewFile();
        OutputStream fout=new FileOutputStream(photoFile);
        // JPEG at quality 95. FileOutputStream truncates any existing file of that name.
        photo.compress(Bitmap.CompressFormat.JPEG,95,fout);
        fout.flush();
        fout.close();
    }



    public void delete() {
        projectDir.delete();

    }

    public String getName() {
        return projectDir.getName();
    }

    /**
     * Each file is read whole into memory and stored under its bare name, so the archive is flat
     * and importFrom can unpack it into another project directory. The directory is expected to
     * hold only regular files.
     */
    public void exportZip(File destinationFile) throws IOException {
        ZipOutputStream zipOut=new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destinationFile)));
        File[] files = getDir().listFiles();

        for (File file : files) {
            byte[] bytes = Files.toByteArray(file);
            ZipEntry zipEntry = new ZipEntry(file.getName());
            zipOut.putNextEntry(zipEntry);
            zipOut.write(bytes);
            zipOut.closeEntry();
        }
        zipOut.finish();
        zipOut.close();
    }
}
