/*
 * Writes and reads curve points of the master-key exchange (secp256r1) in the SEC 1 forms:
 * encode gives the compressed form (02/03 and x), decode takes hex of the compressed or the
 * uncompressed (04, x, y) form. The curve constants come from java.security.
 */
package crypto;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import util.codec.HexUtils;

public class PointCodec {
    static final String CURVE = "secp256r1";
    private static final int SIZE = 32;

    public static byte[] encode(EcPoint point) {
        byte[] out = new byte[SIZE + 1];
        out[0] = (byte) (point.y.testBit(0) ? 3 : 2);
        byte[] x = point.x.toByteArray();
        int skip = x.length > SIZE ? x.length - SIZE : 0;
        System.arraycopy(x, skip, out, 1 + SIZE - (x.length - skip), x.length - skip);
        return out;
    }

    public static EcPoint decode(String hex) {
        byte[] data = HexUtils.fromHexString(hex);
        BigInteger x = new BigInteger(1, java.util.Arrays.copyOfRange(data, 1, 1 + SIZE));
        if (data[0] == 4) {
            return new EcPoint(x, new BigInteger(1, java.util.Arrays.copyOfRange(data, 1 + SIZE, 1 + 2 * SIZE)));
        }
        // y^2 = x^3 + ax + b; p = 3 mod 4, so y = (y^2)^((p+1)/4)
        ECParameterSpec spec = params();
        BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
        BigInteger rhs = x.pow(3).add(spec.getCurve().getA().multiply(x)).add(spec.getCurve().getB()).mod(p);
        BigInteger y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        if (y.testBit(0) != (data[0] == 3)) {
            y = p.subtract(y);
        }
        return new EcPoint(x, y);
    }

    static ECParameterSpec params() {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(CURVE));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
