package com.jalvazo.logger;

import android.util.Log;

import com.jalvazo.camaliot.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes comma-separated rows to a file through a byte buffer. appendC writes a value and ',',
 * appendE a value and '\n'; with has false only the separator is written, leaving an empty field.
 * Numbers go through ToAscii, so both CsvLineParsers read them back. After doHash() every character
 * written also goes into a KnutHash, which each open starts anew.
 */
public class CsvCreator implements Closeable {
    private static final String TAG = "CsvCreator";

    private static final byte COMMA = ',';
    private static final byte ENDL = '\n';
    private static final int BUFFER_SIZE = 8192;

    private final byte[] m_Buffer = new byte[BUFFER_SIZE];
    private int m_BufferLength = 0;
    private final ToAscii m_ToAscii = new ToAscii(this);
    private final Utils.KnutHash m_Hash = new Utils.KnutHash();
    private boolean m_bHash = false;
    private FileOutputStream m_Stream = null;
    private String m_Path = null;

    public CsvCreator() {
    }

    /**
     * Opens a new file like open_new, but throws when it cannot.
     */
    public CsvCreator(String path) throws IOException {
        open(path, false);
    }

    /**
     * Creates the file or truncates it.
     */
    public boolean open_new(String path) {
        return tryOpen(path, false);
    }

    /**
     * Writes behind what the file already holds, e.g. the header FileLogger wrote.
     */
    public boolean open_append(String path) {
        return tryOpen(path, true);
    }

    private boolean tryOpen(String path, boolean append) {
        try {
            open(path, append);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "could not open " + path + ": " + e);
            return false;
        }
    }

    private void open(String path, boolean append) throws IOException {
        close();
        m_Path = path;
        m_Hash.reset();
        m_Stream = new FileOutputStream(path, append);
    }

    public boolean isOpen() {
        return m_Stream != null;
    }

    /**
     * Hands the buffered text to the file; without an open file it is dropped.
     */
    public void flush() {
        try {
            if (m_Stream != null)
                m_Stream.write(m_Buffer, 0, m_BufferLength);
        } catch (IOException e) {
            Log.e(TAG, "could not write " + m_Path + ": " + e);
        }
        m_BufferLength = 0;
    }

    @Override
    public void close() {
        flush();
        if (m_Stream == null)
            return;
        try {
            m_Stream.close();
        } catch (IOException e) {
            Log.e(TAG, "could not close " + m_Path + ": " + e);
        }
        m_Stream = null;
    }

    /**
     * The modification time of the last opened file; read it after close.
     */
    public long getLastModified() {
        return new File(m_Path).lastModified();
    }

    public void doHash() {
        m_bHash = true;
        m_Hash.reset();
    }

    public void addToHash_asUnsignedText(long x) {
        m_Hash.addToHash_asUnsignedText(x);
    }

    public long getHash() {
        return m_Hash.getHash();
    }

    private void put(byte b) {
        if (m_bHash)
            m_Hash.addToHash(b);
        if (m_BufferLength == BUFFER_SIZE)
            flush();
        m_Buffer[m_BufferLength++] = b;
    }

    private void put(byte[] bytes, int begin, int count) {
        if (m_bHash)
            m_Hash.addToHash(bytes, begin, count);
        write(bytes, begin, count);
    }

    private void write(byte[] bytes, int begin, int count) {
        while (count > 0) {
            if (m_BufferLength == BUFFER_SIZE)
                flush();
            int n = Math.min(count, BUFFER_SIZE - m_BufferLength);
            System.arraycopy(bytes, begin, m_Buffer, m_BufferLength, n);
            m_BufferLength += n;
            begin += n;
            count -= n;
        }
    }

    private void put(String text) {
        // The hash takes the characters, as LogSessions._load reads them back from the UTF-8 file.
        if (m_bHash)
            m_Hash.addToHash(text);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }

    public void appendC(byte[] prefix) {
        put(prefix, 0, prefix.length);
        put(COMMA);
    }

    public void appendC(String text) {
        put(text);
        put(COMMA);
    }

    public void appendE(String text) {
        put(text);
        put(ENDL);
    }

    public void appendE(LogSessions.UploadStates state) {
        put(state.name());
        put(ENDL);
    }

    public void appendC(long v) {
        m_ToAscii.Convert(v);
        put(COMMA);
    }

    public void appendE(long v) {
        m_ToAscii.Convert(v);
        put(ENDL);
    }

    public void appendC(float v) {
        m_ToAscii.Convert(v);
        put(COMMA);
    }

    public void appendE(float v) {
        m_ToAscii.Convert(v);
        put(ENDL);
    }

    public void appendC(double v) {
        m_ToAscii.Convert(v);
        put(COMMA);
    }

    public void appendC(long v, boolean has) {
        if (has)
            m_ToAscii.Convert(v);
        put(COMMA);
    }

    public void appendC(float v, boolean has) {
        if (has)
            m_ToAscii.Convert(v);
        put(COMMA);
    }

    public void appendC(double v, boolean has) {
        if (has)
            m_ToAscii.Convert(v);
        put(COMMA);
    }

    public void appendE(double v, boolean has) {
        if (has)
            m_ToAscii.Convert(v);
        put(ENDL);
    }


    /**
     * Turns a number into ASCII text that both CsvLineParsers read back to the value: digits, one
     * '.', and an upper-case 'E' only after a fraction. The parsers gather the integer part and the
     * fraction digits in longs, so plain notation is used while each has at most 18 digits
     * (1575420000.0, 0.00001), else d.dddE-n. A double takes the digits of Java's text, a float
     * the fewest that read back as the same float; NaN and Infinity stay as Java writes them. Each
     * conversion goes on to the writer, if given.
     */
    public static class ToAscii {
        private static final int MAX_DIGITS = 18;
        private static final int FLOAT_DIGITS = 9;
        // 10^0 .. 10^54, enough to scale any float to 9 digits
        private static final double[] POW10 = new double[55];

        static {
            for (int i = 0; i < POW10.length; i++)
                POW10[i] = Double.parseDouble("1E" + i);
        }

        private final CsvCreator m_Writer;
        private final byte[] m_Text = new byte[48];
        private final byte[] m_Digits = new byte[32];
        private int m_Length;

        public ToAscii(CsvCreator writer) {
            m_Writer = writer;
        }

        /**
         * A character of the last conversion.
         */
        public char charAt(int index) {
            return (char) m_Text[index];
        }

        public void Convert(long v) {
            m_Length = 0;
            putLong(v);
            emit();
        }

        public void Convert(float v) {
            double a = Math.abs(v);
            if (a == 0 || Float.isNaN(v) || Float.isInfinite(v)) {
                convert(Float.toString(v));
                return;
            }
            m_Length = 0;
            if (v < 0)
                put('-');
            int e = FastLog.ilog10(a);
            for (int p = 1; ; p++) {
                // p digits: m * 10^-k
                int k = p - 1 - e;
                double m = Math.rint(k >= 0 ? a * POW10[k] : a / POW10[-k]);
                if (p == FLOAT_DIGITS || (float) (k >= 0 ? m / POW10[k] : m * POW10[-k]) == (float) a) {
                    int n = 0;
                    for (long t = (long) m; t != 0; t /= 10)
                        n++;
                    long digits = (long) m;
                    for (int i = n - 1; i >= 0; i--, digits /= 10)
                        m_Digits[i] = (byte) ('0' + digits % 10);
                    layout(n - 1 - k, n);
                    return;
                }
            }
        }

        public void Convert(double v) {
            convert(Double.toString(v));
        }

        /**
         * Lays out Java's text of a number, e.g. "-1.57542E9" or "0.0012345678901234567".
         */
        private void convert(String s) {
            m_Length = 0;
            int len = s.length();
            int i = 0;
            if (s.charAt(0) == '-') {
                m_Text[m_Length++] = '-';
                i = 1;
            }
            if (s.charAt(i) > '9') {   // NaN, Infinity
                for (; i < len; i++)
                    m_Text[m_Length++] = (byte) s.charAt(i);
                emit();
                return;
            }
            // the significant digits, and where the first one and the '.' stand among all digits
            int n = 0, pos = 0, first = 0, point = 0, exp = 0;
            for (; i < len; i++) {
                char c = s.charAt(i);
                if (c == '.') {
                    point = pos;
                } else if (c == 'E') {
                    boolean negative = s.charAt(++i) == '-';
                    if (negative)
                        ++i;
                    for (; i < len; i++)
                        exp = exp * 10 + s.charAt(i) - '0';
                    if (negative)
                        exp = -exp;
                } else {
                    if (c != '0' || n > 0) {
                        if (n == 0)
                            first = pos;
                        m_Digits[n++] = (byte) c;
                    }
                    pos++;
                }
            }
            layout(point - first - 1 + exp, n);
        }

        /**
         * Writes the n digits in m_Digits as d.ddd * 10^e and hands the text on.
         */
        private void layout(int e, int n) {
            while (n > 1 && m_Digits[n - 1] == '0')
                n--;
            if (n == 0) {
                put('0');
                put('.');
                put('0');
                emit();
                return;
            }
            int fraction = n - e - 1;           // digits after the '.' in plain notation
            if (e < MAX_DIGITS && fraction <= MAX_DIGITS) {
                if (e < 0) {
                    put('0');
                    put('.');
                    for (int z = -1; z > e; z--)
                        put('0');
                    putDigits(0, n);
                } else {
                    for (int k = 0; k <= e; k++)
                        put(k < n ? m_Digits[k] : '0');
                    put('.');
                    if (fraction > 0)
                        putDigits(e + 1, n);
                    else
                        put('0');
                }
            } else {
                put(m_Digits[0]);
                put('.');
                if (n > 1)
                    putDigits(1, n);
                else
                    put('0');
                put('E');
                putLong(e);
            }
            emit();
        }

        private void put(int c) {
            m_Text[m_Length++] = (byte) c;
        }

        private void putDigits(int from, int to) {
            for (int k = from; k < to; k++)
                m_Text[m_Length++] = m_Digits[k];
        }

        private void putLong(long v) {
            // counts down in negative numbers, so Long.MIN_VALUE has its digits too
            if (v < 0)
                put('-');
            else
                v = -v;
            int len = 1;
            for (long t = v; t <= -10; t /= 10)
                len++;
            m_Length += len;
            int pos = m_Length;
            do {
                m_Text[--pos] = (byte) ('0' - v % 10);
                v /= 10;
            } while (v != 0);
        }

        private void emit() {
            if (m_Writer != null)
                m_Writer.put(m_Text, 0, m_Length);
        }
    }


    /**
     * Decimal logarithms: log10 exact, fastLog10 an estimate from the bits of a normal number
     * (off by less than 0.003), ilog10 the decimal exponent floor(log10 |v|).
     */
    public static class FastLog {
        private static final double LOG10_2 = 0.30102999566398120;

        public static double log10(double v) {
            return Math.log10(v);
        }

        public static double fastLog10(double v) {
            long bits = Double.doubleToRawLongBits(v);
            int exp = (int) ((bits >>> 52) & 0x7ff) - 1023;
            double m = Double.longBitsToDouble((bits & 0x000fffffffffffffL) | 0x3ff0000000000000L);
            // log2(m) for 1 <= m < 2 as -m*m/3 + 2m - 5/3, exact at 1 and 2
            return (exp + ((-1.0 / 3) * m + 2) * m - 5.0 / 3) * LOG10_2;
        }

        public static int ilog10(double v) {
            return (int) Math.floor(Math.log10(Math.abs(v)));
        }
    }
}
