package unnamed;

/**
 * Trig - Integer-based trigonometry and square root for feature-phone performance.
 *
 * ALL ANGLES ARE IN RADIANS SCALED BY 4096 (fixed-point, base-2^12).
 * ALL RETURN VALUES ARE INTEGERS SCALED BY 4096 (e.g. 1.0 == 4096).
 *
 * sin/cos use a 91-entry lookup table with linear interpolation - no floats.
 * sqrt uses Newton-Raphson iteration - no floats.
 */
public abstract class Trig {

	/**
	 * Precomputed sin values for the first quadrant (0 deg to 90 deg).
	 * Index = degrees (0-90). Values are sin(deg_rad) * 4096.
	 * Quadrants 2-4 are derived by symmetry in sin()/cos().
	 * Used by sin() for linear interpolation between integer degree steps.
	 */
	private static final int[] SIN_TABLE = new int[] { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096 };

	/**
	 * Private constructor - this is a static utility class and must not be
	 * instantiated. All callers use Trig.sqrt(), Trig.sin(), etc. directly.
	 */
	private Trig() {
	}

	/**
	 * Returns the absolute value of x.
	 *
	 * @param x any integer
	 * @return {@code |x|} - always non-negative
	 */
	public static int abs(int x) {
		return x < 0 ? -x : x;
	}

	/**
	 * Integer square root using Newton-Raphson iteration.
	 * Input and output are both scaled by 4096 (fixed-point base-2^12).
	 * For example: sqrt(4096) returns ~4096 (i.e. sqrt(1.0) = 1.0).
	 *
	 * The number of iterations scales with input magnitude to maintain
	 * sufficient precision for the fixed-point representation.
	 *
	 * @param value value to take the square root of, scaled by 4096
	 * @return sqrt(value) scaled by 4096
	 * @throws ArithmeticException if value is negative or if the result overflows
	 */
	public static int sqrt(int value) {
		int iterations = 8;

		// More iterations for larger inputs
		if (value > 409600) {
			iterations = 12;
		}
		if (value > 4096000) {
			iterations = 16;
		}

		int x = value;

		if (x < 0) {
			throw new ArithmeticException("Input Error");
		}
		if (x == 0) {
			return 0;
		}

		// Initial guess: (x + 4096) >> 1  (roughly x/2 + 2048)
		int s = 0;
		int t = x;

		t = x + 4096 >> 1;
		for (int i = 0; i < iterations; i++) {
			s = t;
			int denom = t;
			int numer = x;

			// Determine result sign based on operand signs
			boolean negResult = false;

			int result;
			if (denom == 4096) {
				// Dividing by 1.0 (in fixed-point) - result is just the numerator
				result = numer;
			} else if ((denom & 0xfff) == 0) {
				// Denominator is a whole integer (exact divisor) - simple integer divide
				result = numer / (denom >> 12);
			} else {
				// General case: inputs have signs - extract absolute values first
				if (numer < 0) {
					numer = -numer;
					negResult = true;
				}

				if (denom < 0) {
					denom = -denom;
					// If both operands were negative, result is positive (toggle sign)
					negResult = negResult ? false : true;
				}

				// Guard shift that keeps the scaled numerator from overflowing
				int guard = 0;
				if (numer > 413695) {
					guard = 3;
				}
				if (numer > 4100095) {
					guard = 4;
				}
				if (numer > 8257535) {
					guard = 6;
				}
				if (numer > 32833535) {
					guard = 8;
				}
				if (numer > 132120575) {
					guard = 10;
				}

				if (guard > 0) {
					// Offset numerator and denominator by 2^guard before shifting
					int h = 2 << guard - 1;
					numer += h;
					denom += h;
				}

				// Perform the scaled 32-bit integer divide, sign-adjusted
				result = 12 - guard;
				result = numer << result;
				denom = denom >> guard;
				result /= denom;

				if (negResult) {
					result = -result;
				}
			}

			// Average the old and new estimates
			result += s;
			t = result >> 1;
		}

		if (t < 0) {
			throw new ArithmeticException("Overflow");
		}

		return t;
	}

	/**
	 * Integer sine using a 91-entry lookup table with linear interpolation.
	 * Accepts angles in radians * 4096. Values outside [0, 25736] are normalised
	 * by addition / modulo to wrap correctly.
	 * Returns sin(theta) * 4096.
	 *
	 * Table covers 0 deg to 90 deg in 1 deg steps. Quadrants 2-4 are derived:
	 *   Q2 (90-180 deg): sin(180-theta) == sin(theta)
	 *   Q3 (180-270 deg): sin(theta-180) == -sin(theta)
	 *   Q4 (270-360 deg): -sin(360-theta)
	 *
	 * @param theta angle in radians * 4096
	 * @return sin(theta) * 4096, in the range [-4096, 4096]
	 */
	public static int sin(int theta) {
		// Normalise so that theta is in [0, 2*pi * 4096] == [0, 25736]
		for (; theta < 0; theta += 25736) {
		}
		if (theta > 25736) {
			theta %= 25736;
		}

		// Convert from radians * 4096 to degrees (integer arithmetic only).
		// deg = theta * 180 / (pi * 4096) ~ theta * 10 / 714
		int deg10 = theta * 10 / 714;

		// Handle exact multiples of 90 deg - no sub-degree interpolation needed
		int subDeg = 0;
		if (theta == 0 || theta == 6434 || theta == 12868 || theta == 19302 || theta == 25736) {
			subDeg = 0;
		} else {
			// Interpolation fraction in tenths of a degree
			subDeg = theta * 100 / 714 - deg10 * 10;
		}

		// Fold into Q1 (0-90 deg) using quadrant symmetry
		int idx;
		if (deg10 <= 90) {
			idx = deg10;
			return interpolate(idx, subDeg);
		} else if (deg10 <= 180) {
			idx = 180 - deg10;
			return interpolate(idx, subDeg);
		} else if (deg10 <= 270) {
			idx = deg10 - 180;
			return -interpolate(idx, subDeg);
		} else {
			idx = 360 - deg10;
			return -interpolate(idx, subDeg);
		}
	}

	/**
	 * Linear interpolation within the sin table.
	 * Returns SIN_TABLE[idx] + fraction * (SIN_TABLE[idx+1] - SIN_TABLE[idx]) / 10.
	 * If idx == 90 or fraction is 0, returns the exact table entry (no interpolation needed).
	 *
	 * @param idx      table index (0-90)
	 * @param fraction sub-degree fraction in tenths (0-9)
	 * @return interpolated sin value * 4096
	 */
	private static int interpolate(int idx, int fraction) {
		if (fraction > 0 && fraction < 10 && idx < 90) {
			return SIN_TABLE[idx] + (SIN_TABLE[idx + 1] - SIN_TABLE[idx]) / 10 * fraction;
		}
		return SIN_TABLE[idx];
	}

	/**
	 * Integer cosine: delegates to sin() with a 90 deg phase shift (6435 radians * 4096).
	 * cos(theta) == sin(theta + pi/2)
	 *
	 * @param theta angle in radians * 4096
	 * @return cos(theta) * 4096, in the range [-4096, 4096]
	 */
	public static int cos(int theta) {
		return sin(theta + 6435);
	}

	/**
	 * Reverse lookup: given a cosine value, returns its angle (arc cosine) in
	 * radians * 4096, using the nearest entry of the 91-entry SIN_TABLE.
	 *
	 * Throws ArithmeticException if abs(cosine) > 4096 (no valid angle exists).
	 *
	 * @param cosine cosine value * 4096 to reverse-lookup
	 * @return estimated angle in radians * 4096, in [0, pi * 4096]
	 */
	public static int angleOf(int cosine) {
		int val = cosine;
		boolean neg = false;
		if (val < 0) {
			neg = true;
		}

		if (abs(val) > 4096) {
			throw new ArithmeticException("Input error");
		}

		// Linear scan to find the closest table entry to abs(val)
		int tab = abs(val);
		int bestDiff = SIN_TABLE.length;
		int bestIdx = 0;

		for (int i = 0; i < SIN_TABLE.length; i++) {
			int diff;
			if ((diff = abs(tab - SIN_TABLE[i])) < bestDiff) {
				bestDiff = diff;
				bestIdx = i;
			}
		}

		// pi/2 minus the arc sine (about 72 per degree) gives the arc cosine
		return 6434 - (neg ? -(72 * bestIdx) : 72 * bestIdx);
	}
}
