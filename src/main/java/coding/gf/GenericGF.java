package coding.gf;

/**
 * The Galois field GF(size) over which GenericGFPoly's coefficients live: addition is XOR,
 * multiplication goes through exponent and logarithm tables built from the primitive polynomial.
 */
final class GenericGF {
    private final int[] expTable;
    private final int[] logTable;
    private final GenericGFPoly zero;
    private final int size;

    /** primitive: the field's irreducible polynomial as bits; size: 2^degree. */
    GenericGF(int primitive, int size) {
        this.size = size;
        expTable = new int[size];
        logTable = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1;
            if (x >= size) {
                x = (x ^ primitive) & (size - 1);
            }
        }
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }
        zero = new GenericGFPoly(this, new int[]{0});
    }

    GenericGFPoly getZero() {
        return zero;
    }

    static int addOrSubtract(int a, int b) {
        return a ^ b;
    }

    int log(int a) {
        if (a == 0) {
            throw new IllegalArgumentException();
        }
        return logTable[a];
    }

    int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return expTable[(logTable[a] + logTable[b]) % (size - 1)];
    }
}
