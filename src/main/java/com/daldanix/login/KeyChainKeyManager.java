package com.daldanix.login;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The client certificate the user picked in the system key chain, under its alias. The key chain
 * is read when the manager is made, which blocks, so do it off the main thread.
 */
public class KeyChainKeyManager {

    private final String alias;
    private final X509Certificate[] certificateChain;
    private final PrivateKey privateKey;

    private KeyChainKeyManager(String alias, X509Certificate[] certificateChain, PrivateKey privateKey) {
        this.alias = alias;
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }

    /**
     * Throws when the key chain cannot be read or the app has no access to the alias.
     */
    public static KeyChainKeyManager fromAlias(Context context, String alias) throws KeyChainException, InterruptedException {
        X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
        PrivateKey key = KeyChain.getPrivateKey(context, alias);
        return new KeyChainKeyManager(alias, chain, key);
    }

    /**
     * The chain of the alias this manager was made for, or null for any other alias.
     */
    public X509Certificate[] getCertificateChain(String alias) {
        return this.alias.equals(alias) ? certificateChain : null;
    }

    public PrivateKey getPrivateKey(String alias) {
        return this.alias.equals(alias) ? privateKey : null;
    }
}
