/*
 * Lists, opens and creates projects as "proj"-prefixed directories under one base directory, each
 * wrapped in a Project3D that points back here. The base directory also holds "lastNumber", which
 * numbers default names, and "initialized", which holds a random client id. logToServer sends
 * text, tagged with that id, through ServerIO on a new background thread.
 */
package com.brirario.testapplication1.model;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class Projects {



    private static final String PROJ_PREFIX = "proj";

    private final File baseDir;
    /**
     * Cached after the first read.
     */
    private String clientId=null;


    public Projects(File baseDir) {
        this.baseDir=baseDir;
    }

    public List<Project3D> getProjects() {
        List<Project3D> result = new ArrayList<Project3D>();
        List<File> projectDirs = getProjectDirs();
        for (File projectDir : projectDirs) {
            result.add(getProject(projectDir));
        }
        return  result;
    }

    public List<File> getProjectDirs() {
        // baseDir must exist and be listable, or listFiles returns null.
        File[] projectDirs=baseDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && pathname.getName().startsWith(PROJ_PREFIX);
            }
        });
        // Names begin "proj_<millis>_", so this orders by creation time as long as the timestamps
        // have the same digit count.
        Arrays.sort(projectDirs, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return Arrays.asList(projectDirs);
    }

    public Project3D getProject(File projectDir) {
        return new Project3D(ProjectDir.fromDir(projectDir),this);
    }


    public Project3D createProject3D() {

        // A missing or unparsable counter counts as 0. The first project is "Model 0", and the
        // file then holds "1". A failed write is only printed, so a name can repeat.
        File lastNumberFile = new File(baseDir, "lastNumber");
        int lastNumber=0;
        try {
            if ( lastNumberFile.exists() ) {
                lastNumber= Integer.parseInt(Files.toString(lastNumberFile, Charsets.UTF_8));
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        String name="Model "+lastNumber;
        lastNumber++;
        try {
            Files.write(String.valueOf(lastNumber),lastNumberFile,Charsets.UTF_8);
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return createProject3D(name);
    }

    public Project3D createProject3D(String name) {
        // The millisecond time plus a random UUID make the directory name distinct. The name must
        // contain no '_' for fromDir to parse it.
        ProjectDir projectDir = new ProjectDir(baseDir, System.currentTimeMillis(),name, UUID.randomUUID().toString());
        return new Project3D(projectDir,this);
    }



    /**
     * Only existence matters here; the content is the client id.
     */
    public  boolean isInitialized() {
        File initFile = new File(baseDir, "initialized");
        return initFile.exists();
    }

    public void setInitialized() {
        try {
            String clientId= UUID.randomUUID().toString();
            Files.write(clientId.getBytes(Charsets.UTF_8),new File(baseDir,"initialized"));
            logToServer("New client: "+clientId);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    public String getClientId() {
        if ( clientId!=null ) {
            return clientId;
        }
        try {
            clientId = Files.toString(new File(baseDir, "initialized"), Charsets.UTF_8);
        } catch (IOException e) {
            // "unknown" is cached too, so the file is not read again.
            clientId="unknown";
        }
        return clientId;
    }

    public void logToServer(String text) {
        logToServer(text, null);
    }

    public void logToServer(final String text, final Throwable e) {
        // Each call starts its own thread and returns at once. The server request and
        // getClientId's file read run off the caller's thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String serror="";
                if ( e!=null ) {
                    StringWriter sw = new StringWriter();
                    PrintWriter s = new PrintWriter(sw);
                    e.printStackTrace(s);
                    // ';' separates tokens in the server protocol
                    serror=sw.toString().replace(";","_");
                }
                ServerIO serverIO= new ServerIO();
                // An unreachable server loses the message, not the app.
                try {
                    serverIO.log(getClientId()+": "+text+" "+serror);
                } catch (NetworkException networkError) {
                    networkError.printStackTrace();
                }


            }
        };
        thread.start();

    }
}
