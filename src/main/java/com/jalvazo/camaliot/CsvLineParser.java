/*
 * Walks one comma-separated line with a cursor pos: setLine loads a line and resets the state, and
 * each next_ or skip_ call consumes one field up to and past its comma. Numbers are built digit by
 * digit from the characters, with no check that they are digits. m_bLineEnded marks that the
 * cursor has reached the end, and a read attempted after that sets overflow, which callers can
 * check through isOverflow or didMatchPerfectly.
 */
package com.jalvazo.camaliot;

public class CsvLineParser {
    private String line;
    private int length;
    private int pos;
    private boolean overflow;


    private boolean m_bLineEnded;

    /**
     * Called at the start of every read; a read that starts once the flag is already set is one
     * field too many and sets overflow. On "1,2" two next_int calls return 1 and 2, the second
     * setting the flag, so a third returns 0 with overflow. On "1," the second call finds pos ==
     * length, sets the flag and returns true, so the empty last field reads as 0 without overflow.
     */
    private boolean isEnded() {
        if (m_bLineEnded) {
            overflow = true;
        }
        if (pos==length) {
            m_bLineEnded = true;
        }
        return m_bLineEnded;
    }


    public void setLine(String Line) {
        line = Line;
        pos = 0;
        overflow = false;
        // A null or empty line is ended from the start, so even the first read sets overflow and
        // returns the default value.
        if ((Line == null) || (Line.length() == 0)) {
            length = 0;
            m_bLineEnded = true;
        } else {
            length = Line.length();
            m_bLineEnded = false;
        }
    } // setLine

    public void skip_next_value() {
        if (isEnded()) return;

        while (pos < length) {
            if (line.charAt(pos++)==',') { // position ist nun hinter dem ',', pos kann auf length umspringen
                return;
            }
            // hier ist pos auch auf length, wenn dies vorher noch nicht +1 war
        }
        if (pos==length) {
            m_bLineEnded = true;
        }
    }

    /**
     * Skips nr_of_values fields; the count is checked only after a comma, so 0 or less still skips
     * one. On "a,b,c" a call with 2 leaves pos at 4, on the c.
     */
    public void skip_next_values(int nr_of_values) {
        if (isEnded()) return;

        while (pos < length) {
            if (line.charAt(pos++)==',') { // position ist nun hinter dem ',', pos kann auf length umspringen
                if (--nr_of_values <= 0)
                    return;
            }
            // hier ist pos auch auf length, wenn dies vorher noch nicht +1 war
        }
        if (pos==length) {
            m_bLineEnded = true;
        }
    }

    public int next_Hash() {
        if (isEnded()) return 0;

        int Hash = 0; // no valid hash in case of no data (null); but no exception get_string() returns null
        while (pos < length) {
            char c = line.charAt(pos++);
            if (c==',')
                return Hash;
            // Each character shifts the earlier ones left by 8 bits, so only the last few
            // characters of a long field remain. "AB" gives 65 * 256 + 66 = 16706, and an empty
            // field gives 0.
            Hash = (Hash << 8) + c;
        } // pos==length
        if (pos==length) {
            m_bLineEnded = true;
        }
        return Hash;
    }  // next_hash




    public String next_String() {
        // null only when the line had already ended; an empty field gives an empty string.
        if (isEnded()) return null;

        StringBuilder sb = new StringBuilder();
        while (pos < length) {
            char c = line.charAt(pos++);
            if (c == ',')
                return sb.toString();
            sb.append(c);
        } // pos==length
        if (pos==length) {
            m_bLineEnded = true;
        }

        return sb.toString();
    }  // next_String



    /**
     * Powers of ten indexed by the exponent after 'E' in next_double; the exponent's magnitude
     * must stay within 0 to 99, the bounds of this array.
     */
    private static final double[] Exponents =
            {
                    1.0d
                    ,1E1
                    ,1E2
                    ,1E3
                    ,1E4
                    ,1E5
                    ,1E6
                    ,1E7
                    ,1E8
                    ,1E9
                    ,1E10           // 10^10
                    ,1E11
                    ,1E12
                    ,1E13
                    ,1E14
                    ,1E15
                    ,1E16
                    ,1E17
                    ,1E18
                    ,1E19
                    ,1E20           // 10^20
                    ,1E21
                    ,1E22
                    ,1E23
                    ,1E24
                    ,1E25
                    ,1E26
                    ,1E27
                    ,1E28
                    ,1E29
                    ,1E30           // 10^30
                    ,1E31
                    ,1E32
                    ,1E33
                    ,1E34
                    ,1E35
                    ,1E36
                    ,1E37
                    ,1E38
                    ,1E39
                    ,1E40           // 10^40
                    ,1E41
                    ,1E42
                    ,1E43
                    ,1E44
                    ,1E45
                    ,1E46
                    ,1E47
                    ,1E48
                    ,1E49
                    ,1E50           // 10^50
                    ,1E51
                    ,1E52
                    ,1E53
                    ,1E54
                    ,1E55
                    ,1E56
                    ,1E57
                    ,1E58
                    ,1E59
                    ,1E60           // 10^60
                    ,1E61
                    ,1E62
                    ,1E63
                    ,1E64
                    ,1E65
                    ,1E66
                    ,1E67
                    ,1E68
                    ,1E69
                    ,1E70           // 10^70
                    ,1E71
                    ,1E72
                    ,1E73
                    ,1E74
                    ,1E75
                    ,1E76
                    ,1E77
                    ,1E78
                    ,1E79
                    ,1E80           // 10^80
                    ,1E81
                    ,1E82
                    ,1E83
                    ,1E84
                    ,1E85
                    ,1E86
                    ,1E87
                    ,1E88
                    ,1E89
                    ,1E90           // 10^90
                    ,1E91
                    ,1E92
                    ,1E93
                    ,1E94
                    ,1E95
                    ,1E96
                    ,1E97
                    ,1E98
                    ,1E99
            };


    /**
     * Only an optional leading '-' and digits are expected; any other character is added as c -
     * '0'. On "-12," the '-' leaves Number at 0, then 1 and 12 follow, and the comma returns -12.
     * An empty field, whose first character is ',', returns 0.
     */
    public long next_long() {
        if (isEnded()) {  // if (pos==length)
            return 0;
        }

        long Number=0;
        boolean negative;
        int c = line.charAt(pos++);
        if (c==',')
            return 0;
        if (c=='-') {
            negative = true;
        }
        else {
            negative = false;
            Number = c - '0';
        }

        while (pos < length) {
            c = line.charAt(pos++);
            if (c==',')
                return (negative) ? -Number : Number;
            else {
                c = c - '0';
                Number = Number * 10 + c;
            }
        } // pos==length
        if (pos==length) {
            m_bLineEnded = true;
        }
        return (negative) ? -Number : Number;
    }




    /**
     * Reads an optional '-', integer digits, an optional '.' with fraction digits, and after the
     * '.' an optional 'E' exponent; an empty field returns 0.
     */
    public double next_double() {
        if (isEnded()) {  // if (pos==length)
            return 0;
        }

        long intNumber  ;
        long fractNumber = 0;
        int sign;

        int c = line.charAt(pos++);
        if (c==',')
            return 0;
        if (c=='-') {
            sign = -1;
            intNumber = 0;
        }
        else {
            sign = 1;
            intNumber = c - '0';
        }

        // integer part, up to ',' or '.'
        while (pos < length) {
            c = line.charAt(pos++);
            if (c==',')
                return sign * intNumber;
            if (c=='.')
                break;
            c = c - '0';
            intNumber = intNumber * 10 + c;
        }
        if (pos==length) { // nothing follows the integer part or the '.'
            m_bLineEnded = true;
            return sign * intNumber;
        }

        // fractional part; fractFactor carries the sign, i.e. -10^2 for -x.12
        long fractFactor = sign;
        // Here fractFactor still equals sign, so intValue is the signed integer part. On "-3.25"
        // intValue is -3, the fraction gives fractNumber 25 and fractFactor -100, and the result
        // is -3 + 25 / -100 = -3.25.
        double intValue = intNumber * fractFactor;
        while (pos < length) {
            c = line.charAt(pos++);
            if (c==',')
                return intValue + ((double) fractNumber / fractFactor);
            if (c=='E') {  // scientific notation
                // next_int reads the rest of the field as the exponent, including its comma or the
                // line end. On "1.5E2" the mantissa 1 + 5 / 10 = 1.5 is multiplied by
                // Exponents[2], giving 150.
                int power = next_int();
                if (power >= 0) {
                    return (intValue + ((double) fractNumber / fractFactor))
                            * Exponents[power];
                }
                else {
                    return (intValue + ((double) fractNumber / fractFactor))
                            / Exponents[-power];
                }
            } // scientific notation
            c = c - '0';
            fractNumber = fractNumber * 10 + c;
            fractFactor *= 10;
        } // while length: pos==length
        if (pos==length) {
            m_bLineEnded = true;
        }
        return intValue + ((double) fractNumber / fractFactor);
    } // function




    public int next_int() {
        // The long is cast down, so values beyond int range wrap.
        return (int) next_long();
    } // next_int



    public float next_float() {
        return (float) next_double();
    } // next_float




    /**
     * True when every character has been consumed and no read went past the end.
     */
    public boolean didMatchPerfectly() {
        return ((pos==length) && (!overflow));
    }

    public boolean isOverflow() {
        return overflow;
    }
} // CsvLineParser
