/*
 * A point on the master-key exchange curve (secp256r1, see PointCodec), by its affine x and y.
 */
package crypto;

import java.math.BigInteger;

public class EcPoint {
    final BigInteger x;
    final BigInteger y;

    public EcPoint(BigInteger x, BigInteger y) {
        this.x = x;
        this.y = y;
    }
}
