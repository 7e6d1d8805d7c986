package com.m2.client;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies the patcher's manifest signature: SHA256withECDSA over the payload sections joined by a
 * zero byte, with a base64 X.509 EC public key and a base64 signature.
 */
final class PatchSignature {

    private PatchSignature() {
    }

    /** Verifies {@code signatureB64} over the manifest sections. @return false on any mismatch or error. */
    static boolean verify(String publicKeyB64, String signatureB64, byte[]... payloadSections) {
        // A null or empty key or signature returns false without attempting verification.
        if (publicKeyB64 == null || publicKeyB64.isEmpty() || signatureB64 == null || signatureB64.isEmpty()) {
            return false; // a missing key or signature never verifies
        }
        try {
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyB64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            // Sections are separated by a single zero byte, with none before the first or after
            // the last. For example, "a" and "b" are verified as a, 0, b.
            for (int i = 0; i < payloadSections.length; i++) {
                if (i > 0) {
                    verifier.update((byte) 0); // zero byte between sections
                }
                verifier.update(payloadSections[i]);
            }
            // The signature is decoded from base64 and checked in the encoding Signature expects
            // for SHA256withECDSA (DER).
            return verifier.verify(Base64.decode(signatureB64, Base64.DEFAULT));
        } catch (Exception error) {
            return false;
        }
    }
}
