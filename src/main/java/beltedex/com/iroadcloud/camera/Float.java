/*
 * Supplies software versions of log, exp, pow, asin, acos and atan built from series and argument
 * reduction, used by LinearMap for squares and a square root. Out-of-domain inputs return the
 * sentinel -999999999999.0 instead of NaN, and acos checks for that sentinel before transforming
 * the result of asin.
 */
package beltedex.com.iroadcloud.camera;

public class Float {
    public static final double PIdiv2 = Math.PI / 2.0;
    public static final double PIdiv6 = Math.PI / 6.0;
    public static final double PIdiv12 = Math.PI / 12.0;
    public static final double SQRT3 = 1.7320508075688772;


    /**
     * Computes ln x as 2 times the sum of k^n/n over odd n from 1 to 49 (25 terms) with k =
     * (x-1)/(x+1); it converges fastest near x = 1, which is why log first scales x into (0, 1].
     */
    private static double _log(double x) {

        //check if the number is valid
        if (!(x > 0)) return (-999999999999.0);
        else {

            double sum = 0;
            double k = (x - 1) / (x + 1);
            double mulVal = k * k;
            for (long i = 1; i < 50; i += 2) {

                sum = sum + k / i;
                k = k * mulVal;
            }

            return 2 * sum;

        }

    }

    public static double log(double x) {
        boolean bNeg = false;
        double d;
        int shift = 0;
        double log2 = _log(0.5);

        if (x < 0) {
            bNeg = true;
            x = -x;
        }

        // scale x down into (0, 1], compensating with log(0.5) per halving
        while (x > 1) {
            shift++;
            x = x / 2;
        }
        d = _log(x);
        // Each halving lowered the log by ln 0.5, so subtracting log2 once per halving restores
        // it; for x = 8, shift is 3 and d becomes ln 1 + 3 ln 2.
        for (int i = 0; i < shift; i++)
            d = d - log2;
        if (bNeg)
            d = 1 / d;

        return d;

    }


    public static double exp(double x) {
        boolean bNeg;
        if (x == 0) return 1.0;
        else {
            if (x < 0) bNeg = true;
            else bNeg = false;
            if (bNeg) x = -x;
            double sum = 1;
            double k = x;
            // Taylor series
            for (long i = 2; i < 50; i++) {
                // Before the loop sum is 1 and k is x; step i adds x^(i-1)/(i-1)!, ending with
                // x^48/48!. A negative x is handled afterwards as 1/e^|x|.
                sum = sum + k;
                k = k * x / i;
            }
            if (bNeg) sum = 1 / sum;
            return sum;

        }

    }

    public static double pow(double x, double y) {
        boolean bNeg;
        double z;
        // These shortcuts run before any sign checks, so x = 0 gives 0 even when y is 0 or
        // negative.
        if (x == 0.0) return 0;
        else if (x == 1.0) return 1;
        else if (y == 0.0) return 1;
        else if (y == 1.0) return x;
        else {
            long l = (long) y;
            boolean bInteger = (y == l);
            if (bInteger) {
                bNeg = false;
                if (y < 0) bNeg = true;
                z = x;
                // Multiplies |y|-1 times onto z = x: pow(3, 2) loops once for 9, and pow(2, -3)
                // builds 8 then returns 1/8.
                for (long i = 1; i < (bNeg ? -l : l); i++) z = z * x;
                if (bNeg) z = 1 / z;
                return z;
            }
            else if (x > 0) return exp(log(x) * y);
            else return (-999999999999.0);

        }
    }


    public static double acos(double x) {
        double y = asin(x);
        if (y != -999999999999.0) y = PIdiv2 - y;
        return y;

    }

    public static double asin(double x) {
        if ((x < -1) || (x > 1)) return -999999999999.0;
        else if (x == -1) return -PIdiv2;
        else if (x == 1) return PIdiv2;
        else return atan(x / Math.sqrt(1 - x * x));

    }

    public static double atan(double x) {
        double a, b, z = x;
        boolean bInvert = false, bReverseSign = false;
        int sp = 0;

        if (z < 0) {
            b = -z;
            bReverseSign = true;

        }
        else
            b = z;


        // For |z| > 1 it works on 1/|z| and afterwards uses atan z = PI/2 - atan(1/z).
        if (b > 1) {

            b = 1 / b;
            bInvert = true;

        }


        // reduce the argument below PI/12, counting PI/6 steps
        while (b > PIdiv12) {

            sp++;
            a = b + SQRT3;
            a = 1 / a;
            // Applies atan b = PI/6 + atan((b*SQRT3 - 1)/(b + SQRT3)); for b = 1 the first step
            // gives about 0.268, still above PI/12, and the second about -0.268, so atan 1 becomes
            // 2*PI/6 + atan(-0.268), about 0.785.
            b = (b * SQRT3 - 1) * a;

        }


        // rational approximation for small arguments
        z = b * b;
        a = z + 1.4087812;
        a = 0.55913709 / a + 0.60310579;
        a = a - 0.05160454 * z;
        a = a * b;
        while (sp > 0) {

            a = a + PIdiv6;
            sp--;

        }

        if (bInvert)
            a = PIdiv2 - a;
        if (bReverseSign)
            a = -a;
        return a;
    }

}
