/*
 * Writes a Base64 payload to a file the user picks in a save dialog, and cuts a local file into
 * parts of at most PART_SIZE bytes, one megabyte. The two methods share nothing but that constant.
 */
package com.syvedor.quantumedenschat;

import io.socket.engineio.parser.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class FileDownloader {

    private static final int PART_SIZE = 1024 * 1024;

    public void download(Stage stage, String file, String filename) throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save file");
        fileChooser.setInitialFileName(filename);

        File selected = fileChooser.showSaveDialog(stage);
        // A cancelled dialog gives null, so nothing is decoded or written.
        if(selected == null){
            return;
        }
        Files.write(selected.toPath(), Base64.decode(file, Base64.DEFAULT));
    }

    // Splits the file into parts of one megabyte at the most
    public List<byte[]> splitFile(File file) throws IOException {
        // The whole file is read into memory before it is cut.
        byte[] bytes = Files.readAllBytes(file.toPath());
        List<byte[]> parts = new ArrayList<>();
        for(int from = 0; from < bytes.length; from += PART_SIZE){
            // Only the last part can be shorter: 2.5 MB gives parts of 1 MB, 1 MB and 0.5 MB. An
            // empty file gives an empty list.
            parts.add(Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + PART_SIZE)));
        }
        return parts;
    }
}
