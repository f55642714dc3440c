/*
 * Corrects symbol errors in place in a received Reed-Solomon codeword over GaloisField.DEFAULT.
 * decode evaluates twoS syndromes and returns 0 at once if all are zero. Otherwise
 * runEuclideanAlgorithm turns the syndromes into an error locator sigma and an evaluator omega.
 * findErrorLocations then finds sigma's roots, and findErrorMagnitudes applies Forney's formula at
 * each root. decode adds each magnitude into the matching symbol and returns the count fixed. Any
 * inconsistency throws ChecksumException.
 */
package unnamed;

import com.google.zxing.ChecksumException;

/**
 * <p>Implements Reed-Solomon decoding, as the name implies.</p>
 */
public final class ReedSolomonDecoder {

  public final GaloisField field = GaloisField.DEFAULT;

  public int decode(int[] received, int twoS, int[] erasures) throws ChecksumException {
    GaloisPolynomial poly = new GaloisPolynomial(field, received);

    int[] syndromes = new int[twoS];
    boolean error = false;
    for (int i = twoS; i > 0; i--) {
      int eval = poly.evaluateAt(field.exp(i));
      // Stored in reverse: for twoS = 4, the value at exp(4) goes to index 0 and the value at
      // exp(1) to index 3.
      syndromes[twoS - i] = eval;

      if (eval != 0) {
        error = true;
      }
    }

    if (!error)
      return 0;

    GaloisPolynomial knownErrorLocator = field.getOne();
    if (erasures != null) {
      for (int erasure : erasures) {
        int erasurePosition = received.length - 1 - erasure;

        int gfErrorIndex = field.exp(erasurePosition);
        knownErrorLocator =
                knownErrorLocator.multiply(
                        new GaloisPolynomial(field, new int[] { (field.add(0, gfErrorIndex)), 1 }));
      }
    }

    GaloisPolynomial syndrome = new GaloisPolynomial(field, syndromes);
    GaloisPolynomial[] sigmaOmega =
            runEuclideanAlgorithm(field.buildMonomial(twoS, 1), syndrome, twoS);
    GaloisPolynomial sigma = sigmaOmega[0];
    GaloisPolynomial omega = sigmaOmega[1];

    int[] errorLocations = findErrorLocations(sigma);
    int[] errorMagnitudes = findErrorMagnitudes(omega, sigma, errorLocations);
    for (int i = 0; i < errorLocations.length; i++) {
      // The log of a location is a power counted back from the last symbol. With length 10 and log
      // 2, position is 7. A power at or past the length gives a negative position and is rejected.
      int position = received.length - 1 - field.log(errorLocations[i]);
      if (position < 0) {
        throw ChecksumException.getChecksumInstance();
      }
      received[position] = field.add(received[position], errorMagnitudes[i]);
    }
    return errorLocations.length;
  }

  public final int[] findErrorLocations(GaloisPolynomial errorLocator) throws ChecksumException {
    // This is a direct application of Chien's search
    int numErrors = errorLocator.getDegree();
    int[] result = new int[numErrors];
    int e = 0;
    // Each nonzero element i that is a root yields location inverse(i); the loop stops early once
    // degree-many roots are found.
    for (int i = 1; i < field.getSize() && e < numErrors; i++) {
      if (errorLocator.evaluateAt(i) == 0) {
        result[e] = field.inverse(i);
        e++;
      }
    }
    // Fewer roots than sigma's degree means the locator does not fully factor, so the word cannot
    // be corrected.
    if (e != numErrors) {
      throw ChecksumException.getChecksumInstance();
    }
    return result;
  }

  public final int[] findErrorMagnitudes(GaloisPolynomial errorEvaluator,
                                         GaloisPolynomial errorLocator,
                                         int[] errorLocations) {
    int errorLocatorDegree = errorLocator.getDegree();
    int[] formalDerivativeCoefficients = new int[errorLocatorDegree];
    for (int i = 1; i <= errorLocatorDegree; i++) {
      // The x^i coefficient times i becomes the derivative's next-lower term, stored at index
      // degree - i. For a degree-3 locator, i = 3 lands at index 0.
      formalDerivativeCoefficients[errorLocatorDegree - i] =
              field.multiply(i, errorLocator.getCoefficient(i));
    }
    GaloisPolynomial formalDerivative =
            new GaloisPolynomial(field, formalDerivativeCoefficients);

    // This is directly applying Forney's Formula
    int s = errorLocations.length;
    int[] result = new int[s];
    for (int i = 0; i < s; i++) {
      int xiInverse = field.inverse(errorLocations[i]);
      int numerator = field.add(0, errorEvaluator.evaluateAt(xiInverse));
      // Forney's quotient omega(Xi^-1) / sigma'(Xi^-1) is formed by multiplying the numerator by
      // this inverse.
      int denominator = field.inverse(formalDerivative.evaluateAt(xiInverse));
      result[i] = field.multiply(numerator, denominator);
    }
    return result;
  }

  public final GaloisPolynomial[] runEuclideanAlgorithm(GaloisPolynomial a, GaloisPolynomial b, int R) throws ChecksumException {
    // Assume a's degree is >= b's
    if (a.getDegree() < b.getDegree()) {
      GaloisPolynomial temp = a;
      a = b;
      b = temp;
    }

    GaloisPolynomial rLast = a;
    GaloisPolynomial r = b;
    GaloisPolynomial tLast = field.getZero();
    // t starts at 1 against tLast 0, so each t is the multiplier of b that yields the current
    // remainder.
    GaloisPolynomial t = field.getOne();

    // Run Euclidean algorithm until r's degree is less than R/2
    while (r.getDegree() >= R / 2) {
      GaloisPolynomial rLastLast = rLast;
      GaloisPolynomial tLastLast = tLast;
      rLast = r;
      tLast = t;

      // Divide rLastLast by rLast, with quotient in q and remainder in r
      if (rLast.isZero()) {
        // Oops, Euclidean algorithm already terminated?
        throw ChecksumException.getChecksumInstance();
      }
      r = rLastLast;
      GaloisPolynomial q = field.getZero();
      int denominatorLeadingTerm = rLast.getCoefficient(rLast.getDegree());
      int dltInverse = field.inverse(denominatorLeadingTerm);
      // Long division: each pass cancels r's leading term by subtracting rLast shifted by
      // degreeDiff and scaled, and q collects those monomials.
      while (r.getDegree() >= rLast.getDegree() && !r.isZero()) {
        int degreeDiff = r.getDegree() - rLast.getDegree();
        int scale = field.multiply(r.getCoefficient(r.getDegree()), dltInverse);
        q = q.add(field.buildMonomial(degreeDiff, scale));
        r = r.subtract(rLast.multiplyByMonomial(degreeDiff, scale));
      }

      // t follows the same recurrence as the remainders, using the new quotient.
      t = q.multiply(tLast).subtract(tLastLast).normalize();
    }

    int sigmaTildeAtZero = t.getCoefficient(0);
    // A zero constant term cannot be normalized to 1, so the locator is rejected.
    if (sigmaTildeAtZero == 0) {
      throw ChecksumException.getChecksumInstance();
    }

    int inverse = field.inverse(sigmaTildeAtZero);
    // Dividing t and r by the same constant gives sigma a constant term of 1 and keeps omega
    // consistent with it.
    GaloisPolynomial sigma = t.scale(inverse);
    GaloisPolynomial omega = r.scale(inverse);
    return new GaloisPolynomial[] { sigma, omega };
  }
}
