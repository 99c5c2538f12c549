/*
 * Reads comma-separated fields from one line, one call per field, each call moving a shared cursor
 * past the field and its comma. setLine must come first; the typed readers then return null or 0
 * once the line is used up, and a read after that marks overflow. Digits are converted by
 * subtracting '0', without checking the character.
 */
package JalbeBex;

public class CsvLineParser {
	/**
	 * Powers of ten indexed by a decimal exponent, so exponents from -99 to 99 can be applied.
	 */
	private static final double[] Exponents = {
		1e0, 1e1, 1e2, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9,
		1e10, 1e11, 1e12, 1e13, 1e14, 1e15, 1e16, 1e17, 1e18, 1e19,
		1e20, 1e21, 1e22, 1e23, 1e24, 1e25, 1e26, 1e27, 1e28, 1e29,
		1e30, 1e31, 1e32, 1e33, 1e34, 1e35, 1e36, 1e37, 1e38, 1e39,
		1e40, 1e41, 1e42, 1e43, 1e44, 1e45, 1e46, 1e47, 1e48, 1e49,
		1e50, 1e51, 1e52, 1e53, 1e54, 1e55, 1e56, 1e57, 1e58, 1e59,
		1e60, 1e61, 1e62, 1e63, 1e64, 1e65, 1e66, 1e67, 1e68, 1e69,
		1e70, 1e71, 1e72, 1e73, 1e74, 1e75, 1e76, 1e77, 1e78, 1e79,
		1e80, 1e81, 1e82, 1e83, 1e84, 1e85, 1e86, 1e87, 1e88, 1e89,
		1e90, 1e91, 1e92, 1e93, 1e94, 1e95, 1e96, 1e97, 1e98, 1e99
	};
	
	private String line;
	private StringBuilder sb = new StringBuilder(50);
	private int pos;
	private int length;
	private boolean lineEnded;
	private boolean overflow;
	
	/**
	 * A read that starts at the end of the line, as after a trailing comma, only records the end
	 * and yields null or 0; a read after the end was recorded sets overflow, which is how a line
	 * with too few fields shows up.
	 */
	private boolean checkEnd() {
		if (lineEnded)							overflow = true;
		if (pos == length)						lineEnded = true;
		return lineEnded;
	}
	
	public void setLine(String line) {
		this.line = line;
		pos = 0;
		overflow = false;
		if (null == line || 0 == line.length()) {
			length = 0;
			lineEnded = true;
			return;
		}
		length = line.length();
		lineEnded = false;
	}
	
	public String next_String() {
		if (checkEnd())			return null;
				
		sb.setLength(0);
		while (pos < length) {
			char c = this.line.charAt(pos++);
			if (c == ',')	return sb.toString();
			else			sb.append(c);
		}
		
		if (pos == length)		lineEnded = true;
		return sb.toString();
	}
	
	public long next_long() {
		if (checkEnd())			return 0;
		
		long sign = 1;
		long result = 0;
		
		int c = this.line.charAt(pos++);
		// An empty field yields 0 and the cursor moves past its comma.
		if (c == ',')			return 0;
		else if (c == '-')		sign = -1;
		else					result = c - 48;	// Convert to digit
		
		while (pos < length) {
			c = this.line.charAt(pos++);
			if (c == ',')		return sign * result;
			else 				result = 10*result + (c-48);
		}
		
		if (pos == length)		lineEnded = true;
		return sign * result;
	}
	
	private static double calcDoubleResult(long intpart, long fract, long divisor) {
		return intpart + (double)fract / divisor;
	}

	private static double calcDoubleResult(long intpart, long fract, long divisor, int expo10) {
		double res = calcDoubleResult(intpart, fract, divisor);
		if (expo10 < 0)				return res /  Exponents[-expo10];
		else						return res * Exponents[expo10];
	}
	
	public double next_double() {
		if (checkEnd())			return 0.0d;
		
		long sign = 1;
		long intpart, fract;
		
		int c = this.line.charAt(pos++);
		if (c == ',') 			return 0.0d;
		else if (c == '-') {	sign = -1; intpart = 0; }
		else					intpart = c-48;
		
		while (pos < length) {
			c = this.line.charAt(pos++);
			if (c == ',') 		return sign * intpart;
			else if (c == '.') 	break;
			else				intpart = 10*intpart + (c-48);
		}
		intpart *= sign;
		
		// Reached with the line used up, either with no decimal point or with one as the very last
		// character; the signed integer part is the value.
		if (pos == length) {
			lineEnded = true;
			return intpart;
		}
		
		// sign keeps the sign and becomes the divisor of the fraction
		fract = 0;
		// Each fraction digit multiplies the divisor by ten: "-1.25" gives intpart -1, fract 25,
		// divisor -100, so -1 + 25/-100 = -1.25; for "-0.5" the divisor -10 is the only place the
		// sign survives.
		while (pos < length) {
			c = this.line.charAt(pos++);
			// An E after the fraction reads the rest of the field as an int exponent, so "1.5E3"
			// gives 1.5 * 1e3.
			if (c == ',')		return calcDoubleResult(intpart, fract, sign);
			else if (c == 'E')	return calcDoubleResult(intpart, fract, sign, next_int());
			else				{ fract = 10*fract + (c-48); sign *= 10; }
		}
		
		if (pos == length)		lineEnded = true;
		return calcDoubleResult(intpart, fract, sign);
	}
	
	public int next_int() {
		return (int)next_long();
	}
	
	public float next_float() {
		return (float)next_double();
	}
	
	/**
	 * True only if the cursor reached the end and no read went past it.
	 */
	public boolean didMatchPerfectly() {
		if (pos != length)		return false;
		if (overflow)			return false;
		return true;
	}
	
	public boolean isOverflow() {
		return overflow;
	}
}
