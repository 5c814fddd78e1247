package com.torretix.products.gateway.util.crypto;

import java.util.Base64;

/**
 * The inverse of DCodec: each byte goes through the inverse of DSubstcipher's table, then the
 * result is base64 encoded.
 */
public class ECodec {

    private byte[] encLUT = new byte[256];

    public ECodec() {
        // the inverse table is read off DSubstcipher by decoding every byte value once
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        byte[] decoded = new byte[256];
        new DSubstcipher().decode(all, decoded, 256);
        for (int i = 0; i < 256; i++) {
            encLUT[decoded[i] & 0xff] = (byte) i;
        }
    }

    public String encode(String value) {
        byte[] plain = value.getBytes();
        byte[] ciphered = new byte[plain.length];
        for (int j = 0; j < plain.length; j++) {
            ciphered[j] = encLUT[plain[j] & 0xff];
        }
        return Base64.getEncoder().encodeToString(ciphered);
    }
}
