package com.qualavio.bell.util;

/**
 * Base64 encoding/decoding utility using the standard alphabet.
 */
public final class Base64Utils {
    /**
     * Number of characters in the Base64 alphabet
     */
    private static final int BASE64_CHAR_COUNT = 64;

    /**
     * Number of bits in a byte
     */
    private static final int BYTE_BITS = 8;

    /**
     * Number of bits in three bytes
     */
    private static final int TRIPLET_BITS = 24;

    /**
     * Number of Base64 characters in one encoded group
     */
    private static final int QUARTET_BITS = 4;

    /**
     * Mask for a byte's sign bit
     */
    private static final int SIGN_MASK = -128;

    /**
     * Padding character
     */
    private static final char PAD_CHAR = '=';

    /**
     * URL-safe alphabet flag; the standard alphabet is always used.
     */
    private static final boolean URL_SAFE = false;

    /**
     * The Base64 standard character set.
     */
    private static final char[] ENCODE_TABLE;

    /**
     * Fill in the character encoding table.
     */
    static {
        ENCODE_TABLE = new char[BASE64_CHAR_COUNT];

        int nextChar = 0;

        for (char ch = 'A'; ch <= 'Z'; ch++) { // (26 chars)
            ENCODE_TABLE[nextChar++] = ch;
        }
        for (char ch = 'a'; ch <= 'z'; ch++) { // (26 chars)
            ENCODE_TABLE[nextChar++] = ch;
        }
        for (char ch = '0'; ch <= '9'; ch++) { // (10 chars)
            ENCODE_TABLE[nextChar++] = ch;
        }

        // These two are (62,63, 0x3e,0x3f, 00111110b,00111111b)
        ENCODE_TABLE[nextChar++] = '+';
        ENCODE_TABLE[nextChar] = '/';
    }

    /*
     * Decoding table covering the ASCII range; -1 marks invalid characters
     */
    private static final int ASCII_LIMIT = 128;

    private static final byte[] DECODE_TABLE;

    static {
        DECODE_TABLE = new byte[ASCII_LIMIT];

        for (int asciiCode = 0; asciiCode < ASCII_LIMIT; asciiCode++) {
            DECODE_TABLE[asciiCode] = -1;
        }

        for (int encodeIndex = 0; encodeIndex < ENCODE_TABLE.length; encodeIndex++) {
            DECODE_TABLE[ENCODE_TABLE[encodeIndex]] = (byte) encodeIndex;
        }

    }

    /**
     * Number of bits in two bytes
     */
    private static final int SHIFT_16 = 16;

    private static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t';
    }

    private static boolean isPadding(char ch) {
        return ch == PAD_CHAR;
    }

    private static boolean isValidBase64Char(char ch) {
        return ch < ASCII_LIMIT && DECODE_TABLE[ch] != -1;
    }

    /**
     * Encode raw bytes as a Base64 string.
     *
     * @param rawData
     *            the bytes to encode
     * @return the encoded string, "" for an empty array or <code>null</code>
     *         for <code>null</code> input
     */
    public static String encode(byte[] rawData) {
        String outputString = null;

        if (rawData != null) {
            int rawBitCount = rawData.length * BYTE_BITS;

            if (rawBitCount == 0) {
                // Handle degenerate case
                outputString = "";
            } else {
                // Bits left after the last complete three-byte group (0, 8 or 16)
                int leftover = rawBitCount % TRIPLET_BITS;

                int rawByteGroupCount = rawBitCount / TRIPLET_BITS;
                int encodedCharCount = (rawByteGroupCount + (leftover != 0 ? 1
                        : 0))
                        * QUARTET_BITS;

                char[] encodedCharArray = new char[encodedCharCount];

                // Indices to raw byte and encoded char arrays
                int rawDataIndex = 0;
                int encodedCharIndex = 0;

                // Every three bytes produce four characters
                for (int rawByteGroupIndex = 0; rawByteGroupIndex < rawByteGroupCount; rawByteGroupIndex++) {
                    byte rawByte0 = rawData[rawDataIndex++];
                    byte rawByte1 = rawData[rawDataIndex++];
                    byte rawByte2 = rawData[rawDataIndex++];

                    byte lowNibble1 = (byte) (rawByte1 & 0xf);
                    byte lowBits0 = (byte) (rawByte0 & 0x3);

                    // Right shifts that drop the sign extension of negative bytes
                    byte highBits0 = (rawByte0 & SIGN_MASK) == 0 ? (byte) (rawByte0 >> 2)
                            : (byte) ((rawByte0 >> 2) ^ 0xc0);
                    byte highBits1 = (rawByte1 & SIGN_MASK) == 0 ? (byte) (rawByte1 >> 4)
                            : (byte) ((rawByte1 >> 4) ^ 0xf0);
                    byte highBits2 = (rawByte2 & SIGN_MASK) == 0 ? (byte) (rawByte2 >> 6)
                            : (byte) ((rawByte2 >> 6) ^ 0xfc);

                    encodedCharArray[encodedCharIndex++] = ENCODE_TABLE[highBits0];
                    encodedCharArray[encodedCharIndex++] = ENCODE_TABLE[highBits1 | (lowBits0 << 4)];
                    encodedCharArray[encodedCharIndex++] = ENCODE_TABLE[highBits2 | (lowNibble1 << 2)];
                    encodedCharArray[encodedCharIndex++] = ENCODE_TABLE[rawByte2 & 0x3f];
                }

                // So we're left with either one or two bytes
                switch (leftover) {
                case BYTE_BITS: {
                    // One byte of leftover
                    byte rawByte0 = rawData[rawDataIndex];
                    byte lowBits0 = (byte) (rawByte0 & 0x3);
                    byte highBits0 = (rawByte0 & SIGN_MASK) == 0 ? (byte) (rawByte0 >> 2)
                            : (byte) ((rawByte0 >> 2) ^ 0xc0);

                    encodedCharArray[encodedCharIndex++] = ENCODE_TABLE[highBits0];
                    encodedCharArray[encodedCharIndex++] = ENCODE_TABLE[lowBits0 << 4];

                    // Two pad bytes
                    encodedCharArray[encodedCharIndex++] = PAD_CHAR;
                    encodedCharArray[encodedCharIndex++] = PAD_CHAR;
                    break;
                }

                case SHIFT_16: {
                    // Two bytes of leftover
                    byte rawByte0 = rawData[rawDataIndex];
                    byte rawByte1 = rawData[rawDataIndex + 1];
                    byte lowNibble1 = (byte) (rawByte1 & 0xf);
                    byte lowBits0 = (byte) (rawByte0 & 0x3);
                    byte highBits0 = (rawByte0 & SIGN_MASK) == 0 ? (byte) (rawByte0 >> 2)
                            : (byte) ((rawByte0 >> 2) ^ 0xc0);
                    byte highBits1 = (rawByte1 & SIGN_MASK) == 0 ? (byte) (rawByte1 >> 4)
                            : (byte) ((rawByte1 >> 4) ^ 0xf0);

                    encodedCharArray[encodedCharIndex++] = ENCODE_TABLE[highBits0];
                    encodedCharArray[encodedCharIndex++] = ENCODE_TABLE[highBits1 | (lowBits0 << 4)];
                    encodedCharArray[encodedCharIndex++] = ENCODE_TABLE[lowNibble1 << 2];

                    // One pad byte
                    encodedCharArray[encodedCharIndex++] = PAD_CHAR;
                    break;
                }

                default:
                    break;
                }

                // Construct the string from the array of characters
                outputString = new String(encodedCharArray);
            }
        }

        return outputString;
    }

    /**
     * Return the original bytes from an encoded string.
     *
     * @param encodedString
     *            the character data (must be a multiple of four
     *            characters once whitespace is removed).
     * @return a result byte array or <code>null</code> if the decode failed
     */
    public static byte[] decode(String encodedString) {
        byte[] decodedBytes = null;

        if (encodedString != null) {
            char[] rawCharData = encodedString.toCharArray();

            int rawCharCount = removeWhitespace(rawCharData);

            // The data must consist of whole groups of four characters
            if (rawCharCount % QUARTET_BITS != 0) {
                return null;
            }

            int charGroupCount = rawCharCount / QUARTET_BITS;

            if (charGroupCount != 0) {
                byte[] tempBytes = new byte[(charGroupCount * 3)];

                int encodedCharIndex = 0;
                int byteIndex = 0;

                // Parse all groups but the last one, which may carry padding
                for (int charGroupIndex = 0; charGroupIndex < (charGroupCount - 1); charGroupIndex++) {
                    char encodedChar0 = rawCharData[encodedCharIndex++];
                    if (!isValidBase64Char(encodedChar0)) {
                        return null;
                    }

                    char encodedChar1 = rawCharData[encodedCharIndex++];
                    if (!isValidBase64Char(encodedChar1)) {
                        return null;
                    }

                    char encodedChar2 = rawCharData[encodedCharIndex++];
                    if (!isValidBase64Char(encodedChar2)) {
                        return null;
                    }

                    char encodedChar3 = rawCharData[encodedCharIndex++];
                    if (!isValidBase64Char(encodedChar3)) {
                        return null;
                    }
                    byte decodedByte0 = DECODE_TABLE[encodedChar0];
                    byte decodedByte1 = DECODE_TABLE[encodedChar1];
                    byte decodedByte2 = DECODE_TABLE[encodedChar2];
                    byte decodedByte3 = DECODE_TABLE[encodedChar3];

                    // A,B -> byte0: 6bits A + 2bits B,
                    // B,C -> byte1: 4bits B + 4bits C,
                    // C,D -> byte2: 2bits C + 6bits D
                    decodedByte0 <<= 2;
                    decodedByte0 |= (decodedByte1 >> 4);
                    tempBytes[byteIndex++] = decodedByte0;

                    decodedByte1 &= 0xF;
                    decodedByte1 <<= 4;
                    decodedByte1 |= (decodedByte2 >> 2) & 0xF;
                    tempBytes[byteIndex++] = decodedByte1;

                    decodedByte2 <<= 6;
                    decodedByte2 |= decodedByte3;
                    tempBytes[byteIndex++] = decodedByte2;
                }

                // The trailing four characters (could represent three, two or
                // one actual byte)
                char encodedChar0 = rawCharData[encodedCharIndex++];
                if (!isValidBase64Char(encodedChar0)) {
                    return null;
                }
                char encodedChar1 = rawCharData[encodedCharIndex++];
                if (!isValidBase64Char(encodedChar1)) {
                    return null;
                }
                byte decodedByte0 = DECODE_TABLE[encodedChar0];
                byte decodedByte1 = DECODE_TABLE[encodedChar1];

                char encodedChar2 = rawCharData[encodedCharIndex++];
                char encodedChar3 = rawCharData[encodedCharIndex++];

                if (isValidBase64Char(encodedChar2)
                        && isValidBase64Char(encodedChar3)) {

                    // Four characters of data, no padding
                    byte decodedByte2 = DECODE_TABLE[encodedChar2];
                    byte decodedByte3 = DECODE_TABLE[encodedChar3];

                    tempBytes[byteIndex++] = (byte) ((decodedByte0 << 2) | (decodedByte1 >> 4));
                    tempBytes[byteIndex++] = (byte) (((decodedByte1 & 0xF) << 4) | ((decodedByte2 >> 2) & 0xF));
                    tempBytes[byteIndex++] = (byte) ((decodedByte2 << 6) | decodedByte3);

                    // Now tempBytes contains the all of the original bytes
                    decodedBytes = tempBytes;
                } else if (isPadding(encodedChar2) && isPadding(encodedChar3)) {
                    // The unused low bits of the second character must be zero
                    if ((decodedByte1 & 0xF) != 0) {
                        return null;
                    }

                    decodedBytes = new byte[((charGroupCount - 1) * 3) + 1];

                    // Copy over all but the last group
                    System.arraycopy(tempBytes, 0, decodedBytes, 0,
                            (charGroupCount - 1) * 3);

                    decodedBytes[byteIndex++] = (byte) ((decodedByte0 << 2) | (decodedByte1 >> 4));
                } else if (isValidBase64Char(encodedChar2) && isPadding(encodedChar3)) {
                    byte decodedByte2 = DECODE_TABLE[encodedChar2];

                    // The unused low bits of the third character must be zero
                    if ((decodedByte2 & 0x3) != 0) {
                        return null;
                    }

                    decodedBytes = new byte[((charGroupCount - 1) * 3) + 2];

                    // Copy over all but the last group
                    System.arraycopy(tempBytes, 0, decodedBytes, 0,
                            (charGroupCount - 1) * 3);

                    decodedBytes[byteIndex++] = (byte) ((decodedByte0 << 2) | (decodedByte1 >> 4));
                    decodedBytes[byteIndex++] = (byte) (((decodedByte1 & 0xF) << 4) | ((decodedByte2 >> 2) & 0xF));
                } else {
                    // Invalid characters or misplaced padding
                    return null;
                }
            } else {
                decodedBytes = new byte[0]; // empty array
            }
        }

        return decodedBytes;
    }

    /**
     * Remove all whitespace characters from the input array.
     *
     * @param rawCharData
     *            the raw character data array
     * @return the number of non-whitespace characters
     */
    private static int removeWhitespace(char[] rawCharData) {
        int encodedCharIndex = 0;

        if (rawCharData != null) {
            for (int rawCharIndex = 0, rawCharCount = rawCharData.length; rawCharIndex < rawCharCount; ++rawCharIndex) {
                if (!isWhitespace(rawCharData[rawCharIndex])) {
                    rawCharData[encodedCharIndex++] = rawCharData[rawCharIndex];
                }
            }
        }

        return encodedCharIndex;
    }
}
