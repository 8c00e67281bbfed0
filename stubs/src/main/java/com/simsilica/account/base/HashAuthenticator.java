/* Stand-in for com.simsilica.account.base.HashAuthenticator (not the real library): hashes passwords. */
package com.simsilica.account.base;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *  A named one-way hash of passwords, given as lower-case hex.  SHA512 is named
 *  "sha512", the credential key the client and server use.
 */
public class HashAuthenticator {

    public static final HashAuthenticator SHA512 = new HashAuthenticator("sha512", "SHA-512");

    private final String name;
    private final String algorithm;

    public HashAuthenticator( String name, String algorithm ) {
        this.name = name;
        this.algorithm = algorithm;
    }

    public String getName() {
        return name;
    }

    public String hash( String s ) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for( byte b : digest ) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch( NoSuchAlgorithmException e ) {
            throw new RuntimeException("No algorithm:" + algorithm, e);
        }
    }
}
