/**
 * Small integer helpers: a time-seeded pseudo-random generator whose seed is static and shared by
 * every caller, an integer square root, rounded percentage arithmetic and 10-bit fixed-point
 * conversion.
 */
public final class MathUtil {
    private static long seed = 0;

    static {
        // sine of 0..90 degrees scaled by 1024; not referenced
        int[] sinTable = {0, 17, 36, 53, 72, 89, 107, 125, 142, 160, 178, 195, 213, 230, 248, 265, 283, 299, 316, 334, 350, 367, 384, 400, 417, 433, 448, 465, 480, 497, 512, 527, 543, 558, 572, 588, 602, 616, 630, 644, 658, 672, 685, 698, 712, 724, 736, 748, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 877, 887, 896, 904, 912, 920, 928, 936, 943, 949, 956, 962, 969, 974, 979, 984, 989, 993, 997, 1001, 1004, 1008, 1012, 1014, 1017, 1019, 1020, 1022, 1023, 1023, 1024, 1024};
    }

    public static final int randomInt(int n) {
        return nextRandom(n, System.currentTimeMillis());
    }

    private static int nextRandom(int n, long time) {
        if(n <= 0) {
            return 0;
        }
        // Each call adds the current time to the seed before the linear-congruential step.
        seed = ((seed + time) * 214013) + 2531011;
        int ret = (int)((seed >> 16) % n);
        // % keeps the sign of a negative seed, so the result is flipped back into 0..n-1.
        if(ret < 0) {
            ret = -ret;
        }
        return ret;
    }

    public static final int sqrt(int x) {
        // A guess chosen by magnitude, then Newton steps; the zero check stops a division by zero,
        // as x=0 goes 7, 3, 1, 0.
        int ans = x > 1000000 ? 2236 : x > 100000 ? 710 : x > 10000 ? 223 : x > 1000 ? 70 : x > 100 ? 22 : 7;
        for(int i = 0; i < 20; i++) {
            if(ans == 0) {
                return ans;
            }
            ans = (ans + (x / ans)) >> 1;
        }
        return ans;
    }

    public static final int mulPercent(int value, int percent) {
        // value*percent/100 rounded half away from zero: mulPercent(600, 75) gives 450.
        return (int)((((long)value * (long)percent * 100) + ((((long)value * (long)percent * 100) >= 0) ? 5000 : -5000)) / 10000);
    }

    public static final int ratioPercent(int num, int den) {
        // 300 of 400 gives (75000+500)/1000 = 75; a zero den throws ArithmeticException.
        return (int)((((num * 100000L) / den) + ((((num * 100000L) / den) >= 0) ? 500 : -500)) / 1000L);
    }

    // 10-bit fixed point; the shift is done in int arithmetic
    public static final long toFixed(int value) {
        return value << 10;
    }

    public static final int fromFixed(long value) {
        // Rounds half away from zero: 1536 gives 2 and -1536 gives -2.
        return (int)((value + ((value >= 0) ? 512 : -512)) >> 10);
    }
}
