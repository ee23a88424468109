/*
 * Stand-in for the maker's decryption of encrypted visualizer scenes (".ddse" files and stored
 * "AES_" scenes). It needs the maker's key, which this build does not have, so every decryption
 * fails and nothing is decoded. Callers report the failure.
 */
package crypto;

import java.security.GeneralSecurityException;

public final class AesUtils {

    private AesUtils() {
    }

    /** Always fails: without the maker's key an encrypted scene cannot be read. */
    public static String decrypt(String encrypted) throws Exception {
        throw new GeneralSecurityException("no key for encrypted scenes in this build");
    }
}
