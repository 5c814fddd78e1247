package com.torretix.products.gateway.util.crypto;

import java.util.Arrays;
import java.util.Base64;

/**
 * Standard base64 decoding for DCodec.
 */
class DBase64 {

    /**
     * Largest number of bytes that s_len base64 characters decode to.
     */
    int getDecodedLength(int s_len) {
        return s_len * 3 / 4;
    }

    /**
     * Decodes the first len characters of ins into decs.
     *
     * @return the number of bytes written, or -1 when the input is not base64.
     */
    int decode(byte[] ins, byte[] decs, int len) {
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(Arrays.copyOf(ins, len));
        } catch (IllegalArgumentException e) {
            return -1;
        }
        System.arraycopy(decoded, 0, decs, 0, decoded.length);
        return decoded.length;
    }
}
