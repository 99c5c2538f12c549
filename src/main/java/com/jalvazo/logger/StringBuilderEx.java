/*
 * Wraps a StringBuilder that builds comma- and newline-separated text and hands out the builder's
 * own backing char array, read by reflection, so callers can use the text without copying it into
 * a String. The constructor finds the array field once with setField, and calcCharArray reads the
 * array and records the capacity. getCharArray reads the array again whenever the capacity has
 * changed, because growth replaces it. The appendC and appendE families add a value followed by a
 * comma or a newline. Their has overloads write only the separator when the value is missing.
 */
package com.jalvazo.logger;

import java.lang.reflect.Field;
import java.nio.CharBuffer;

public class StringBuilderEx {

    private static final String TAG = "RudisStringBuilderEx";

    private static final char comma = ',';
    private static final char endl = '\n';

    StringBuilder sb;
    Field stringbuilderCharField;
    /**
     * Capacity at the time charArray was read. If the current capacity differs, the builder has
     * reallocated and charArray is out of date.
     */
    int capacity;
    char[] charArray;

    /**
     * One String per UploadStates ordinal, built once so that appending an enum value converts
     * nothing on each call.
     */
    private static final String[] UploadStatesStrings = new String[LogSessions.UploadStates.values().length];

    static {
        for(int i = 0; i < UploadStatesStrings.length; i++)
            UploadStatesStrings[i] = String.valueOf(LogSessions.UploadStates.values()[i]);
    }

    public StringBuilderEx(int initialCapacity) {
        sb = new StringBuilder(initialCapacity);
        setField();
        calcCharArray();
    }

    public StringBuilder getBuilder() {
        return sb;
    }

    /**
     * Returns null if the field could not be found or read. Only the first length() chars are the
     * text; the rest of the array is spare capacity or left over from earlier content.
     */
    public char[] getCharArray() {
        if(capacity != sb.capacity())
            return calcCharArray();
        return charArray;
    }

	/**
	 * The buffer shares the builder's array and ends at the current length. Writing after reuse()
	 * overwrites the chars it shows, while growth moves the builder to a new array that the buffer
	 * no longer sees.
	 */
	public CharBuffer getBuffer() {
		return CharBuffer.wrap(getCharArray(), 0, sb.length());
	}

	// reads the builder's internal char array via reflection
	private char[] calcCharArray() {
		try {
			charArray = (char[])stringbuilderCharField.get(sb);
            capacity = sb.capacity();
            return charArray;
		} catch(Exception e) {
            charArray = null;
		}
        return null;
	}

    private void setField() {
		try {
            // The char array is declared in StringBuilder's superclass, hence getSuperclass(). Any
            // failure leaves the field null, and calcCharArray then catches the resulting
            // exception and returns null.
            stringbuilderCharField = StringBuilder.class.getSuperclass().getDeclaredField("value");
            stringbuilderCharField.setAccessible(true);
		} catch (Exception e) {
            stringbuilderCharField = null;
		}
    }

    /**
     * Keeps the capacity and the backing array, so the cached charArray stays valid.
     */
    public void reuse() {
        sb.setLength(0);
    }

    public int length() {
        return sb.length();
    }

    /**
     * Reads the raw array with no check against length(), so idx must be below length() to get
     * current text.
     */
    public char charAt(int idx) {
        return getCharArray()[idx];
    }

    public StringBuilderEx append(char val) {
        sb.append(val);
    	return this;
	}

    public StringBuilderEx append(int val) {
        sb.append(val);
    	return this;
	}

    public StringBuilderEx append(long val) {
        sb.append(val);
    	return this;
	}

    public StringBuilderEx append(float val) {
        sb.append(val);
    	return this;
	}

    public StringBuilderEx append(double val) {
        sb.append(val);
    	return this;
    }

    public StringBuilderEx append(String str) {
        sb.append(str);
    	return this;
    }

    /**
     * A char goes through String.valueOf because append(val, comma) with a char would pick the int
     * overload and write its code, for example 'A' as 65.
     */
    public StringBuilderEx appendC(char val) {
        append(String.valueOf(val), comma);
    	return this;
	}

    public StringBuilderEx appendC(int val) {
        append(val, comma);
    	return this;
	}

    public StringBuilderEx appendC(long val) {
        append(val, comma);
    	return this;
	}

    public StringBuilderEx appendC(float val) {
        append(val, comma);
    	return this;
	}

    public StringBuilderEx appendC(double val) {
        append(val, comma);
    	return this;
    }

    public StringBuilderEx appendC(String str) {
        append(str, comma);
    	return this;
    }

    /**
     * String.valueOf turns null into the text null instead of failing.
     */
    public StringBuilderEx appendC(Object obj) {
        append(String.valueOf(obj), comma);
        return this;
    }

    /**
     * val must not be null, since its ordinal() indexes the precomputed names.
     */
    public StringBuilderEx appendC(LogSessions.UploadStates val) {
        append(UploadStatesStrings[val.ordinal()], comma);
        return this;
    }



    public StringBuilderEx appendE(char val) {
        append(String.valueOf(val), endl);
    	return this;
	}

    public StringBuilderEx appendE(int val) {
        append(val, endl);
    	return this;
	}

    public StringBuilderEx appendE(long val) {
        append(val, endl);
    	return this;
	}

    public StringBuilderEx appendE(float val) {
        append(val, endl);
    	return this;
	}

    public StringBuilderEx appendE(double val) {
        append(val, endl);
    	return this;
    }

    public StringBuilderEx appendE(String str) {
        append(str, endl);
    	return this;
    }

    public StringBuilderEx appendE(Object obj) {
        append(String.valueOf(obj), endl);
        return this;
    }

    public StringBuilderEx appendE(LogSessions.UploadStates val) {
        append(UploadStatesStrings[val.ordinal()], endl);
        return this;
    }

    public StringBuilderEx appendC(char val, boolean has) {
        append(String.valueOf(val), has, comma);
    	return this;
	}

    public StringBuilderEx appendC(int val, boolean has) {
        append(val, has, comma);
    	return this;
	}

    public StringBuilderEx appendC(long val, boolean has) {
        append(val, has, comma);
    	return this;
	}

    public StringBuilderEx appendC(float val, boolean has) {
        append(val, has, comma);
    	return this;
	}

    public StringBuilderEx appendC(double val, boolean has) {
        append(val, has, comma);
    	return this;
    }

    public StringBuilderEx appendC(String str, boolean has) {
        append(str, has, comma);
    	return this;
    }

    public StringBuilderEx appendC(Object val, boolean has) {
        append(String.valueOf(val), has, comma);
        return this;
    }

    public StringBuilderEx appendE(char val, boolean has) {
        append(String.valueOf(val), has, endl);
    	return this;
	}

    public StringBuilderEx appendE(int val, boolean has) {
        append(val, has, endl);
    	return this;
	}

    public StringBuilderEx appendE(long val, boolean has) {
        append(val, has, endl);
    	return this;
	}

    public StringBuilderEx appendE(float val, boolean has) {
        append(val, has, endl);
    	return this;
	}

    public StringBuilderEx appendE(double val, boolean has) {
        append(val, has, endl);
    	return this;
    }

    public StringBuilderEx appendE(String str, boolean has) {
        append(str, has, endl);
    	return this;
    }
    public StringBuilderEx appendE(Object val, boolean has) {
        append(String.valueOf(val), has, endl);
        return this;
    }

    /**
     * These overloads are the base of the appendC and appendE families: they write the value, then
     * sep, through the matching StringBuilder.append overload.
     */
    public StringBuilderEx append(int val, char sep) {
        sb.append(val).append(sep);
    	return this;
	}

    public StringBuilderEx append(long val, char sep) {
        sb.append(val).append(sep);
    	return this;
	}

    public StringBuilderEx append(float val, char sep) {
        sb.append(val).append(sep);
    	return this;
	}

    public StringBuilderEx append(double val, char sep) {
        sb.append(val).append(sep);
    	return this;
    }

    public StringBuilderEx append(String str, char sep) {
        sb.append(str).append(sep);
    	return this;
    }

    /**
     * When has is false only the separator is written, leaving an empty field so later columns
     * keep their place. For example appendC(5, false) followed by appendE(7) gives ",7\n".
     */
    public StringBuilderEx append(int val, boolean has, char sep) {
        if(has)
            sb.append(val);
        sb.append(sep);
    	return this;
	}

    public StringBuilderEx append(long val, boolean has, char sep) {
        if(has)
            sb.append(val);
        sb.append(sep);
    	return this;
	}

    public StringBuilderEx append(float val, boolean has, char sep) {
        if(has)
            sb.append(val);
        sb.append(sep);
    	return this;
	}

    public StringBuilderEx append(double val, boolean has, char sep) {
        if(has)
            sb.append(val);
        sb.append(sep);
    	return this;
    }

    public StringBuilderEx append(String str, boolean has, char sep) {
        if(has)
            sb.append(str);
        sb.append(sep);
    	return this;
    }

}
