/*
 * Reads a text file one line at a time through a BufferedReader and counts the lines handed out.
 * The constructor opens the file at once, and nextLine calls open first, which just reports true
 * while the reader is open. close drops the reader and resets the flags, so rewind starts again
 * from the first line. A failed open clears isValid, after which every open returns false and
 * nextLine yields only null.
 */
package com.jalvazo.camaliot;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CsvFileParser implements Closeable {

    boolean isOpened = false;
    boolean isValid = true;
    boolean isDone = false;
    FileReader fr;
    BufferedReader br;
    String filename;
    File file;
    int LineNr = 0;

    public CsvFileParser(String FullPathFilename) {
        filename = FullPathFilename;
        open();
    } // CsvFileParser (Konstruktor)


    private boolean open() {
        if (!isValid) {
            return false;
        }

        if (isOpened) {
            return true;
        }

        if (!isDone) {
            try {
                file = new File(filename);
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                isOpened = true;
                isDone = false;
                LineNr = 0;
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
                isOpened = false;
                isValid = false;
            } finally {
                // Returning from finally makes the result isOpened whether or not the try
                // succeeded.
                return isOpened;
            }
        }
        return false;
    }


    @Override
    public void close() {
        if (isOpened) {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                file = null;
                isOpened = false;
                isValid = true;
                isDone = false;
            }
        }
    }


    public void rewind() {
        close();
        open();
    }
    public boolean isValid() { return isValid; }
    /**
     * Needs an open file: file is null after close or a failed open.
     */
    public String getFolder() {
        return file.getParent();
    }


    /**
     * liest die nächste Zeile der Datei, falls diese noch geöffnet werden kann
     * @return String (gelesene Zeile ) oder null (dann keine weitere Zeile vorhanden)
     */
    public String nextLine() {
        if (open()) {
            try {
                // LineNr is raised before reading, so it still rises on each call after end of
                // file, when readLine returns null.
                LineNr ++;
                return br.readLine();
            } catch (IOException e) {
                // readLine()-Exception
                LineNr--;
                return null;
            }
        } else return null;
    }

    public int getLineNr() {
        return LineNr;
    }

}
