/*
 * Reads and writes whole text files in one directory fixed by the constructor, and both methods
 * create that directory when it is missing. IOExceptions are printed, not thrown, so failure shows
 * only as false from writeFile or as short text from readFile.
 */
package com.pridenex.rimo.fungsi;

import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class InputOutputFile {
    String path;

    /**
     * The base, DIR_ROOT when _path is null, is joined to _dir without a separator, so it must end
     * in '/'; base "/x/" and dir "err" give "/x/err/".
     */
    public InputOutputFile(String _path, String _dir) {
        if (_path == null) {
            this.path = KonfigSistem.DIR_ROOT;
        } else {
            this.path = _path;
        }
        if (_dir == null || _dir.equals("")) {
        } else {
            this.path = this.path + _dir + "/";
        }
    }

    /**
     * Truncates any existing file rather than appending to it.
     */
    public boolean writeFile(String sFileName, String sBody) {
        try {
            File root = new File(this.path);
            if (!root.exists()) {
                root.mkdirs();
            }
            try (FileWriter writer = new FileWriter(new File(root, sFileName))) {
                writer.append(sBody);
                writer.flush();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each line comes back followed by "\n", so a missing final newline is added; a missing file
     * gives "" and a read error gives the lines read so far.
     */
    public String readFile(String sFileName) {
        BufferedReader br = null;
        StringBuilder text = new StringBuilder();
        try {
            File root = new File(this.path);
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, sFileName);
            if (gpxfile.exists()) {
                br = new BufferedReader(new FileReader(gpxfile));
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    text.append(line + "\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e2) {
                }
            }
        }
        return text.toString();
    }
}
