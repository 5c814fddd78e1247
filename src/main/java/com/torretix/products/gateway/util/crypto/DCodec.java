/*
 * Decodes in two stages held for the codec's lifetime: DBase64 first, then DSubstcipher, each
 * writing into a buffer sized by its own getDecodedLength. The String overload converts bytes in
 * both directions with the platform default charset and returns an empty string for null.
 */
package com.torretix.products.gateway.util.crypto;

public class DCodec {

    private DSubstcipher cipher;
    private DBase64 b64;
    
    public DCodec() {
        cipher = new DSubstcipher();
        b64 = new DBase64();
    }

    public String decode(String encryptedValue) {
        if (encryptedValue == null) {
            return new String();
        }
        byte[] results = decode(encryptedValue.getBytes());
        return new String(results);
    }

    /**
     * Each stage's reported length (len0, then len1) drives the next step, and the final copy
     * trims the cipher buffer to len1 bytes; empty input returns an empty array.
     */
    public byte[] decode(byte[] encryptedValues) {
        if (encryptedValues.length == 0) {
            return new byte[0];
        }
        
        byte[] b64Results = new byte[b64.getDecodedLength(encryptedValues.length)];
        int len0 = b64.decode(encryptedValues, b64Results, encryptedValues.length);
        
        byte[] cipherResults = new byte[cipher.getDecodedLength(len0)];
        int len1 = cipher.decode(b64Results, cipherResults, len0);
        
        byte[] tempCipherResults = new byte[len1];
        for (int j = 0; j < len1; j++) {
            tempCipherResults[j] = cipherResults[j];
        }

        return tempCipherResults;
    }
    
    /**
     * Applies the two length functions to the input length alone, so the result can differ from
     * the cipher buffer size decode gets from the actual len0.
     */
    public int getDecodedLength(int encryptedDataLength) {
        return cipher.getDecodedLength(b64.getDecodedLength(encryptedDataLength));
    }
    
    private void printArray(byte[] b) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < b.length; i++) {
            sb.append(b[i] + ", ");
        }
        if (sb.length() > 1) {
            sb.delete(sb.length() - 2, sb.length());
        }
        sb.append("]");
        System.out.println(sb.toString());
    }
}
