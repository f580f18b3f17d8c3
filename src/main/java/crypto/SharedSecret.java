/*
 * The ECDH step of the master-key exchange: the x coordinate of d times the server's point,
 * computed by java.security's ECDH key agreement on secp256r1.
 */
package crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;

public class SharedSecret {

    public static BigInteger computeSharedX(BigInteger privateKey, EcPoint peer) {
        try {
            ECParameterSpec spec = PointCodec.params();
            KeyFactory factory = KeyFactory.getInstance("EC");
            PrivateKey own = factory.generatePrivate(new ECPrivateKeySpec(privateKey, spec));
            PublicKey other = factory.generatePublic(new ECPublicKeySpec(new ECPoint(peer.x, peer.y), spec));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(own);
            agreement.doPhase(other, true);
            return new BigInteger(1, agreement.generateSecret());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
