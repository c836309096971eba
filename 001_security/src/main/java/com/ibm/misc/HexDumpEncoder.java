/*
 * Renders bytes as hex-dump text lines, all built in one StringBuilder; an empty array yields an
 * empty string.
 */
package com.ibm.misc;

/**
 * Formats bytes as a readable hex dump: each line holds the offset, up to
 * sixteen bytes in hex and the same bytes as printable characters.
 */
public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    public String encodeBuffer(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < buffer.length; offset += BYTES_PER_LINE) {
            int end = Math.min(offset + BYTES_PER_LINE, buffer.length);
            sb.append(String.format("%04X: ", offset));
            // Loops over all sixteen slots and pads missing bytes with three spaces, so a short
            // last line keeps its printable column aligned: 20 bytes give a second line at 0010
            // with 4 hex pairs and 12 blanks.
            for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
                sb.append(i < end ? String.format("%02X ", buffer[i] & 0xFF) : "   ");
            }
            sb.append(' ');
            for (int i = offset; i < end; i++) {
                // Masking with 0xFF keeps negative bytes in 0..255; anything outside 0x20..0x7E
                // prints as a dot.
                char c = (char) (buffer[i] & 0xFF);
                sb.append(c >= 0x20 && c < 0x7F ? c : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
