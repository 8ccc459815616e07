/*
 * Polynomials over a GenericGF field, with coefficients stored highest degree first. The
 * constructor strips leading zeros so that getDegree, isZero and the leading coefficient stay
 * meaningful, and every arithmetic result is built through it. Sums go through
 * GenericGF.addOrSubtract and products through the field's multiply, and add and multiply reject
 * polynomials from different fields. No method here changes an instance after construction, so
 * shortcuts can return this, other or the field's zero directly.
 */
package coding.gf;

final class GenericGFPoly {
    private final GenericGF field;
    private final int[] coefficients;

    /**
     * An empty array is rejected; an array without a leading zero is kept as given rather than
     * copied.
     */
    GenericGFPoly(GenericGF field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int coefficientsLength = coefficients.length;
        // Example: {0, 0, 3, 5} becomes {3, 5} with degree 1, while {0, 0} collapses to {0}, the
        // single form of zero.
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            // Leading term must be non-zero for anything except the constant polynomial "0"
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == coefficientsLength) {
                this.coefficients = new int[]{0};
            } else {
                this.coefficients = new int[coefficientsLength - firstNonZero];
                System.arraycopy(
                        coefficients,
                        firstNonZero,
                        this.coefficients,
                        0,
                        this.coefficients.length);
            }
        } else {
            this.coefficients = coefficients;
        }
    }

    int getCoefficient(int degree) {
        // Indexing counts from the end, so degree 0 is the last element; a degree outside
        // 0..getDegree() falls outside the array.
        return coefficients[coefficients.length - 1 - degree];
    }

    boolean isZero() {
        // Relies on normalisation: only the zero polynomial can have a zero leading coefficient.
        return coefficients[0] == 0;
    }

    int getDegree() {
        return coefficients.length - 1;
    }

    int evaluateAt(int a) {
        // At 0 only the constant term survives.
        if (a == 0) {
            return getCoefficient(0);
        }
        // Every power of 1 is 1, so no multiplications are needed.
        if (a == 1) {
            // sum of all coefficients
            int result = 0;
            for (int coefficient : coefficients) {
                result = GenericGF.addOrSubtract(result, coefficient);
            }
            return result;
        }
        // Horner's rule from the highest coefficient: for {c2, c1, c0} the result is (c2·a + c1)·a
        // + c0 in field arithmetic.
        int result = coefficients[0];
        int size = coefficients.length;
        for (int i = 1; i < size; i++) {
            result = GenericGF.addOrSubtract(field.multiply(a, result), coefficients[i]);
        }
        return result;
    }

    GenericGFPoly add(GenericGFPoly other) {
        if (!field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }

        // The shorter array is aligned to the low-degree end: for {1, 2, 3} plus {4, 5},
        // lengthDiff is 1, so sumDiff[0] copies 1 and the other slots combine 2 with 4 and 3 with
        // 5.
        int[] smallerCoefficients = this.coefficients;
        int[] largerCoefficients = other.coefficients;
        if (smallerCoefficients.length > largerCoefficients.length) {
            int[] temp = smallerCoefficients;
            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
        }
        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
        for (int i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = GenericGF.addOrSubtract(smallerCoefficients[i - lengthDiff], largerCoefficients[i]);
        }

        // Leading terms can cancel, and the constructor then strips them.
        return new GenericGFPoly(field, sumDiff);
    }

    GenericGFPoly multiply(GenericGFPoly other) {
        if (!field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (isZero() || other.isZero()) {
            return field.getZero();
        }
        int[] aCoefficients = this.coefficients;
        int aLength = aCoefficients.length;
        int[] bCoefficients = other.coefficients;
        int bLength = bCoefficients.length;
        // Degrees add, so lengths m and n need m + n − 1 slots; each pair of terms i, j
        // accumulates into slot i + j.
        int[] product = new int[aLength + bLength - 1];
        for (int i = 0; i < aLength; i++) {
            int aCoeff = aCoefficients[i];
            for (int j = 0; j < bLength; j++) {
                product[i + j] = GenericGF.addOrSubtract(product[i + j], field.multiply(aCoeff, bCoefficients[j]));
            }
        }
        return new GenericGFPoly(field, product);
    }

    GenericGFPoly multiplyByScalar(int scalar) {
        if (scalar == 0) {
            return field.getZero();
        }
        if (scalar == 1) {
            return this;
        }
        int size = coefficients.length;
        int[] product = new int[size];
        for (int i = 0; i < size; i++) {
            product[i] = field.multiply(coefficients[i], scalar);
        }
        return new GenericGFPoly(field, product);
    }

    GenericGFPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return field.getZero();
        }
        int size = coefficients.length;
        // The extra degree slots stay zero from array initialisation, shifting every term up: {a,
        // b} at degree 2 with coefficient c becomes {a·c, b·c, 0, 0}.
        int[] product = new int[size + degree];
        for (int i = 0; i < size; i++) {
            product[i] = field.multiply(coefficients[i], coefficient);
        }
        return new GenericGFPoly(field, product);
    }

    @Override
    public String toString() {
        if (isZero()) {
            return "0";
        }
        // Terms are written from the highest degree down, zero coefficients skipped, each
        // coefficient printed through field.log; a coefficient of 1 is left out except on the
        // constant term.
        StringBuilder result = new StringBuilder(8 * getDegree());
        for (int degree = getDegree(); degree >= 0; degree--) {
            int coefficient = getCoefficient(degree);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    result.append(degree == getDegree() ? "-" : " - ");
                    coefficient = -coefficient;
                } else {
                    if (result.length() > 0) {
                        result.append(" + ");
                    }
                }
                if (degree == 0 || coefficient != 1) {
                    int alphaPower = field.log(coefficient);
                    if (alphaPower == 0) {
                        result.append('1');
                    } else if (alphaPower == 1) {
                        result.append('a');
                    } else {
                        result.append("");
                        result.append(alphaPower);
                    }
                }
                if (degree != 0) {
                    if (degree == 1) {
                        result.append('x');
                    } else {
                        result.append("");
                        result.append(degree);
                    }
                }
            }
        }
        return result.toString();
    }

}
