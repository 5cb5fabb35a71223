package ru.evtevex.stubs;

import android.content.Context;
import android.security.KeyChain;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's KeyChain service, which Robolectric does not run: answers from the
 * key pairs that {@link DevicePolicyShadow} keeps. Used by the tests.
 */
@Implements(KeyChain.class)
public class KeyChainShadow {
    @Implementation protected static PrivateKey getPrivateKey(Context context, String alias) {
        return DevicePolicyShadow.KEYS.get(alias);
    }

    @Implementation protected static X509Certificate[] getCertificateChain(Context context, String alias) {
        X509Certificate[] chain = DevicePolicyShadow.CHAINS.get(alias);
        return chain == null ? null : chain.clone();
    }
}
