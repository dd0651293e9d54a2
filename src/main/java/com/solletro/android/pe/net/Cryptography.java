/*
 * Encodes a string by shifting each byte by cs, mapping it through a 256-entry substitution table,
 * appending a one-byte checksum and Base64-encoding the result.
 */
package com.solletro.android.pe.net;

import android.util.Log;

import org.apache.commons.codec.binary.Base64;

public class Cryptography
{
	
	// Substitution codebook (256 entries); placeholder values, supply the real codebook
	protected static char [] s_rgEncryptionCodeBook = new char[256];

    public static String EncryptString(String szInput, int cs) {
        byte[] rgInput = szInput.getBytes();
        byte[] rgOutput = new byte[rgInput.length + 1];
        int length = rgInput.length;
        int outputOffset;
        int calculatedChecksum = 0;
        String encodedString = null;
        for (outputOffset = 0; outputOffset < length; ++outputOffset) {
            // Masking gives 0..255; e.g. byte 0xC8 with cs 100 gives 300, which wraps to index 44.
            int cb = rgInput[outputOffset] & 0xff;
            int encodedCB = cb + cs;
            encodedCB %= s_rgEncryptionCodeBook.length;
            calculatedChecksum += rgInput[outputOffset];
            rgOutput[outputOffset] = (byte) s_rgEncryptionCodeBook[encodedCB];
        }
        // The checksum sums signed input bytes and keeps the low 8 bits, e.g. 0xC8 and 0x10 give
        // -40, stored as 0xD8.
        rgOutput[length] = (byte) calculatedChecksum;
        rgOutput = Base64.encodeBase64(rgOutput);
        try {
            encodedString = new String(rgOutput, "ISO-8859-1");
        } catch (Exception e) {
    		Log.e("P", e.toString());
        	e.printStackTrace();
        }
        return encodedString;
    }

}
