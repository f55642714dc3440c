package unnamed;

/**
 * Interpolation data
 */
public abstract class Interpolant {
    public abstract double[] getValues();

    public abstract void copyCoefficients(double value, double[] coefficients);

    public abstract void toFloatArray(double value, float[] coefficients);

    public abstract double coefficientAt(double value, int index);

    public abstract void fillZeros(double value, double[] coefficients);

    /**
     * Create an interpolant for interpolating among the specified coefficients
     *
     * @param splineType  the spline type
     * @param splineTimes the spline times
     * @param coeffs      the spline coeffs
     * @return an interpolant for interpolating among the specified coefficients
     */
    public static Interpolant create(int splineType, double[] splineTimes,
                                     double[][] coeffs) {
        // a single time always yields a scalar interpolant
        if (splineTimes.length == 1) {
            // Forcing type 2 means the first time and first coefficient row are used whatever type
            // was requested.
            splineType = 2;
        }
        // Type 0 builds a ZeroInterpolant, type 2 a scalar one, and any other value a
        // MultiValueInterpolant. With an empty splineTimes and type 2, reading splineTimes[0]
        // throws ArrayIndexOutOfBoundsException.
        switch (splineType) {
            case 0:
                return new ZeroInterpolant(splineTimes, coeffs);
            case 2:
                return new ScalarInterpolant(splineTimes[0], coeffs[0]);
            default:
                return new MultiValueInterpolant(splineTimes, coeffs);
        }
    }

    /**
     * Create an indexed interpolant for interpolating among the specified
     * coefficients
     *
     * @param interpIndexes the interpolation indexes
     * @param splineTimes   the spline times
     * @param coeffs        the spline coeffs
     * @return an indexed interpolant for interpolating among the specified
     * coefficients
     */
    public static Interpolant createIndexed(int[] interpIndexes,
                                            double[] splineTimes, double[][] coeffs) {
        return new IndexedInterpolant(interpIndexes, splineTimes, coeffs);
    }

    /**
     * Holds one value and one coefficient row. Every method ignores its time argument, so the
     * result is constant over time. The coeffs array is stored by reference, not copied.
     */
    public static class ScalarInterpolant extends Interpolant {
        public double value;
        public double[] coeffs;

        public ScalarInterpolant(double value, double[] coeffs) {
            this.value = value;
            this.coeffs = coeffs;
        }

        @Override
        public double[] getValues() {
            return new double[]{value};
        }

        @Override
        public void copyCoefficients(double time, double[] coefficients) {
            // The destination must hold at least coeffs.length entries; any entries beyond that
            // are left as they were.
            System.arraycopy(coeffs, 0, coefficients, 0, coeffs.length);
        }

        @Override
        public void toFloatArray(double time, float[] coefficients) {
            for (int i = 0; i < coeffs.length; i++) {
                coefficients[i] = (float) coeffs[i];
            }
        }

        @Override
        public double coefficientAt(double time, int index) {
            return coeffs[index];
        }

        @Override
        public void fillZeros(double time, double[] coefficients) {
            // Only the first coeffs.length entries are zeroed, matching what copyCoefficients
            // writes.
            for (int i = 0; i < coeffs.length; i++) {
                coefficients[i] = 0.0;
            }
        }
    }

}
