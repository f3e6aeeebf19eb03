/*
 * Reads a whole file into memory and returns its bytes as a Base64 string, calling
 * FileDownloader.splitFile on the same file after reading it. getFileSize reports a file's length
 * in whole megabytes, which callers use as a size limit.
 */
package com.syvedor.quantumedenschat;

import io.socket.engineio.parser.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Base64Helper {


    public String encodeFileToBase64Binary(File selected) throws IOException{

        FileInputStream fis = null;
        FileDownloader downloader = new FileDownloader();
        // This buffer is sized from the file length but is then replaced by the array that
        // readAllBytes returns.
        byte[] b = new byte[(int) selected.length()];
        try {
            fis = new FileInputStream(selected);
            b= fis.readAllBytes();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The exception is printed and then rethrown, so callers still see the missing file;
            // the finally block closes the stream on both paths.
            throw e;
        }finally{
            if(fis!=null){
                fis.close();
            }
        }

            downloader.splitFile(selected);


        return Base64.encodeToString(b,Base64.DEFAULT);
    }

    public long getFileSize(File file){
        long fileSizeInBytes = file.length();
        // Integer division truncates at each step, e.g. 3,000,000 bytes gives 2929 KB and then 2
        // MB.
        long fileSizeInKB = fileSizeInBytes / 1024;
        long fileSizeInMB = fileSizeInKB / 1024;
        return fileSizeInMB;
    }

}
