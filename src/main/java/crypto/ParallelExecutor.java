/*
 * Makes the terminal's ephemeral key pair for the master-key exchange off the calling thread:
 * submit() gives a Future of {private key d, public Qx, public Qy} on secp256r1, made by
 * java.security's EC key pair generator.
 */
package crypto;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ParallelExecutor {
    private final ExecutorService executor;

    public ParallelExecutor(int threads) {
        executor = Executors.newFixedThreadPool(threads);
    }

    public Future<BigInteger[]> submit() {
        return executor.submit(new Callable<BigInteger[]>() {
            @Override
            public BigInteger[] call() throws Exception {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec(PointCodec.CURVE));
                KeyPair pair = generator.generateKeyPair();
                ECPublicKey pub = (ECPublicKey) pair.getPublic();
                return new BigInteger[]{((ECPrivateKey) pair.getPrivate()).getS(),
                        pub.getW().getAffineX(), pub.getW().getAffineY()};
            }
        });
    }

    public void shutdown() {
        executor.shutdown();
    }
}
