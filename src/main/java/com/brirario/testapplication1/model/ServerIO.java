/*
 * Client for a calculation server. Each operation is one POST to a URL taken from the
 * "calc.server.url" system property or a built-in default. The request body is a "0;" line, then
 * ';'-terminated tokens for calculation id, command and an optional argument, then optional raw
 * file bytes. The reply begins with two ';'-terminated tokens. A first token of "failed" raises
 * ServerCalculationException with the second token as its code, and any IOException becomes
 * NetworkException.
 */
package com.brirario.testapplication1.model;

import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerIO {


    /**
     * in is set only when the caller asked to keep the stream open.
     */
    private static  class ServerResponse {
        String token1;
        String token2;
        InputStream in;


        @Override
        public String toString() {
            return "t1="+token1+" t2="+token2+" in="+(in!=null);
        }

        public boolean isError() {
            return "failed".equals(token1);
        }
    }


    public void uploadPhoto(String calculationId, File photo) {
        sayToServer(calculationId,"photo",photo.getName(),photo,false);
    }




    public void startCalculation1(String calculationId,String quality) {
        sayToServer(calculationId,"start",quality,null,false);
    }

    public void startCalculation2(String calculationId,String quality) {
        sayToServer(calculationId,"calculate2",quality,null,false);
    }


    public String checkStatus(String calculationId) {
        ServerResponse response = sayToServer(calculationId, "status", null, null, false);
        // Returns the first reply token exactly as sent.
        return response.token1;
    }


    public void download(String calculationId, File downloadInFile ) {

        // The stream stays open so the body after the two tokens can be copied into the file,
        // overwriting it.
        ServerResponse response = sayToServer(calculationId, "download", null, null, true);
        try {
            FileOutputStream fout=new FileOutputStream(downloadInFile);
            ByteStreams.copy(response.in,fout);
            fout.flush();
            fout.close();

            response.in.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new NetworkException();
        }



    }


    public void delete(String calculationId) {
        sayToServer(calculationId,"delete",null,null,false);

    }

    public void log(String text) {
        // "NA" fills the calculation-id field for messages that belong to no calculation.
        sayToServer("NA","log",text,null,false);
    }

    private ServerResponse sayToServer( String calculationId, String token1,String token2, File binaryFileData,boolean keepInputStreamOpen) {
        Log.i("aa","sayToServer("+calculationId+" "+token1+" "+token2+" "+binaryFileData+" "+keepInputStreamOpen);
        try {
            URL url = new URL(System.getProperty("calc.server.url", "https://calc-api.example/prod"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/octet-stream");
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");

            // request body: ';'-separated tokens followed by optional raw file bytes
            OutputStream out=urlConnection.getOutputStream();
            PrintStream pout=new PrintStream(out);
            // println ends this line with the platform line separator.
            pout.println("0;");
            pout.print(calculationId+";");
            pout.print(token1+";");
            // A null token2 leaves the field out, so the server receives only two tokens.
            if ( token2!=null ) {
                pout.print(token2+";");
            }
            if ( binaryFileData!=null ) {
                FileInputStream fin=new FileInputStream(binaryFileData);
                ByteStreams.copy(fin,out);
                fin.close();
            }
            out.flush();
            out.close();


            // For a status of 400 or more, getInputStream throws IOException, which ends up as
            // NetworkException.
            int statusCode = urlConnection.getResponseCode();
            Log.i("Response code:",  statusCode+"");
            InputStream in=urlConnection.getInputStream();

            ServerResponse response=new ServerResponse();
            response.token1=findToken(in);
            response.token2=findToken(in);

            if ( keepInputStreamOpen) {
                response.in=in;
            } else {
                in.close();
            }
            Log.i("aa","response: "+response);
            if ( response.isError() ) {
                throw new ServerCalculationException(response.token2);
            }
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            throw new NetworkException();
        }

    }

    /**
     * Reads one byte at a time and casts it to char, so only single-byte characters come through
     * intact. It stops at ';' or at end of stream, so a missing token reads as "". A reply
     * "ok;12;" gives "ok" and then "12".
     */
    private String findToken(InputStream in) throws IOException {
        StringBuilder sb=new StringBuilder();
        while( true ) {
            int i = in.read();
            if ( i==';' || i==-1  ) {
                return sb.toString();
            }
            sb.append((char)i);
        }
    }




}
