package JalbeBex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CsvFileParser {
	File file;
	FileReader fr;
	BufferedReader br;
	boolean isOpened = false;
	boolean isValid = true;
	boolean isDone = false;
	int LineNr = 0;
	String filename;
	
	public CsvFileParser(String filename) {
		this.filename = filename;
		this.open();
	}
	
	/** Opens the file. Does nothing if it is already open */
	private boolean open() {
		if (false == isValid)	return false;			// Don't bother trying to reopen again
		if (isOpened)			return true;
		if (isDone)				return false;
		
		try {
			file = new File(filename);
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			isOpened = true;
			isDone = false;
			LineNr = 0;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
			isOpened = false;
			isValid = false;
		} finally {
			// This return overrides the one in try; both give isOpened.
			return isOpened;
		}
	}
	
	private void close() {
		if (false == isOpened)	return;
		
		try {
			// Closing the FileReader also ends the BufferedReader that wraps it.
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			file = null;
			isOpened = false;
			// Resets state so the next open starts again from the first line.
			isValid = true;
			isDone = false;
		}
	}
	
	public void rewind() {
		close();
		open();
	}
	
	public boolean isValid() { return isValid; }
	
	public String getFolder() {
		return file.getParent();
	}
	
	public String nextLine() {
		if (false == open())	return null;
		
		try {
			// Counted before reading, so once readLine returns null at end of file the number is
			// one past the last line. The file is released there; rewind opens it again.
			LineNr++;
			String line = br.readLine();
			if (null == line)	br.close();
			return line;
		} catch (IOException e) {
			LineNr--;
			return null;
		}	
	}
	
	/** Returns number of last line read by nextLine() */
	public int getLineNr() { return LineNr; }
}
