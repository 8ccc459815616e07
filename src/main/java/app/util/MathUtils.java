package app.util;

public class MathUtils {
    // Counts the halving steps (rounding odd values up) needed to bring the value down to 1.
    public static int halvingSteps(int v) {
        int count = 0;

        // Zero and negative input return 0. For example 5 → 3 → 2 → 1 takes 3 steps.
        while (v > 0 && v != 1) {
            int b = v & 1;
            v >>= 1;
            if (b == 1) {
                v++;
            }
            ++count;
        }

        return count;
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3.
     */
    public static int roundToInt(double val) {
        return val > 0.0 ? (int) (val + 0.5) : (int) (val - 0.5);
    }

    public static double square(double v) {
        return v * v;
    }

    /** The smallest n with 2^n >= v: 5 gives 3. */
    public static int ceilLog2(int v) {
        return halvingSteps(v);
    }

    public static int round(double val) {
        return roundToInt(val);
    }
}
