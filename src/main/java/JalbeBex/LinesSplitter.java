package JalbeBex;

import java.util.ArrayList;
import java.util.List;

public class LinesSplitter {
	private static final char space = ' ';
	
	private LinesSplitter() {}
	
	/**
	 * Wraps text at spaces into lines of about Maxlength characters; every '\n' always ends a
	 * line.
	 */
	public static List<String> splitIntoLines(String text, final int Maxlength) {
		List<String> lines = new ArrayList<>();
		
		char[] data = text.toCharArray();
		final int len = text.length();
		int lineStart = 0;
		int i = 0;
		int lastSpace = 0;
		int nextLineStart = 0;
		
		while (i < len) {
			char c = data[i];
			if ('\r' == c) {
				// A '\r' never causes a break, but it stays inside the line text.
				;									// Ignore
			} else if ('\n' == c) {
				lines.add(text.substring(lineStart, i));	// Add line up to exclusively the current character
				lineStart = i + 1;
				lastSpace = lineStart;
				nextLineStart = lastSpace;
			} else if (space == c) {
				lastSpace = i;
				nextLineStart = i+1;					// Break after space
			} else {
				if (i < len && i-lineStart >= Maxlength) {
					// The cut lands on the last space, which is dropped; the next line starts
					// after it. A word longer than a line is cut right here.
					if (lastSpace <= lineStart)
						nextLineStart = lastSpace = i;
					lines.add(text.substring(lineStart, lastSpace));
					lineStart = nextLineStart;			// Line breaks are triggered by spaces
				}										//		the exclusive character is a space
			}
			i++;
		}
		
		// Text after the last '\n' is added; text ending in '\n' adds no empty final line.
		if (i > lineStart)
			lines.add(text.substring(lineStart, len));
		
		return lines;
	}
}
