/*
 * Folds the array passed at construction to any requested length. fold first sums output-sized
 * slices of the rotated repetition into ints, then propagates carries with an end-around wrap.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * The n-fold operation of RFC 3961, section 5.1: the input is repeated, each
 * copy rotated right by 13 bits more than the one before, until the length
 * is a multiple of the output's, and the output-sized blocks are added with
 * one's-complement addition.
 */
public class NFold {

    private final byte[] input;

    public NFold(byte[] input) {
        this.input = input;
    }

    public byte[] fold(int bytes) {
        int inBits = input.length * 8;
        // The repeated input must cover a whole number of outputs: 8 input bytes folded to 7 give
        // an lcm of 56, which is 7 copies and 8 output blocks.
        int lcm = bytes * input.length / gcd(bytes, input.length);
        int[] sum = new int[bytes];

        for (int i = 0; i < lcm; i++) {
            // byte i of the repeated input: copy i / length, rotated right by 13 bits per copy
            int rotation = 13 * (i / input.length) % inBits;
            // The bit offset, counted from the top, of this byte within the rotated copy. With 2
            // input bytes, copy 1 is rotated by 13 bits, so its byte 0 starts at bit 3 and comes
            // from input bits 3 to 10.
            int bit = ((i % input.length) * 8 - rotation + inBits) % inBits;
            int hi = input[bit / 8] & 0xFF;
            int lo = input[(bit / 8 + 1) % input.length] & 0xFF;
            sum[i % bytes] += ((hi << 8 | lo) >>> (8 - bit % 8)) & 0xFF;
        }

        // one's-complement addition: carries wrap around from the top byte
        byte[] out = new byte[bytes];
        int carry = 0;
        // Repeats because adding a wrapped carry into the low byte can carry again.
        do {
            for (int i = bytes - 1; i >= 0; i--) {
                carry += sum[i];
                sum[i] = carry & 0xFF;
                carry >>>= 8;
            }
        } while (carry != 0);
        for (int i = 0; i < bytes; i++) {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
