/*
 * Converts between bytes and standard Base64 text with '=' padding, using a 64-character alphabet
 * and a 256-entry reverse table, both filled once in the static initializer. encode packs each
 * three input bytes into four 6-bit indices. decode counts the trailing '=' characters to size its
 * output, then unpacks every four characters into up to three bytes.
 */
package com.norlalin.mimobile.noti.utils;

final class Base64Codec {

    private static final char[] alphabet = new char[64];

    private static final byte[] decodeTable = new byte[256];

    public static String encode(byte[] input) {
        StringBuilder out = new StringBuilder((input.length + 2) / 3 * 4);
        int i = 0;
        int inputLength = input.length;
        // With r = length - 2, the loop runs only while three bytes remain; for 5 bytes r is 3, so
        // one pass ends with i at 3 and two bytes are left for the tail.
        int r = inputLength - 2;
        while (i < r) {//只对完整的块（三个字节）执行本操作，余下的不足3字节的字节进行特殊处理
            int i0 = input[i++] & 0xff;//转码操作
            int i1 = input[i++] & 0xff;
            int i2 = input[i++] & 0xff;
            out.append(alphabet[i0 >> 2]);
            out.append(alphabet[(i0 & 3) << 4 | (i1 >> 4)]);
            out.append(alphabet[(i1 & 0x0F) << 2 | (i2 >> 6)]);
            out.append(alphabet[i2 & 0x3F]);
        }
        if (i < inputLength) {//特殊处理不完整块（即剩余1或2字节的字节）中的字节
            int i0 = input[i++] & 0xff;
            out.append(alphabet[i0 >> 2]);
            // Two leftover bytes give three characters and one '='; one leftover byte gives two
            // characters, then the '=' from the else branch and the final '='.
            if (i < inputLength) {
                int i1 = input[i] & 0xff;
                out.append(alphabet[(i0 & 3) << 4 | (i1 >> 4)]);
                out.append(alphabet[(i1 & 0x0F) << 2]);
            } else {
                out.append(alphabet[(i0 & 3) << 4]);
                out.append('=');
            }
            out.append('=');
        }
        return out.toString();
    }

    public static byte[] decode(String input) {
        // Input made only of '=' still fails below, with a negative length.
        int i = input.length() - 1;//从后开始去掉等号
        int equalCount = 0;
        while (i >= 0 && input.charAt(i) == '=') {
            equalCount++;
            i--;
        }
        // For "TWE=", 4 * 6 / 8 is 3, minus one '=' gives 2 bytes; the loop still produces three
        // bytes per group, so the index + j bound drops the padding byte.
        int decodeLength = input.length() * 6 / 8 - equalCount;
        byte[] out = new byte[decodeLength];
        int index = 0;
        i = 0;
        int inputLength = input.length();
        while (i < inputLength) {
            int input0 = decodeTable[input.charAt(i++)];
            int input1 = decodeTable[input.charAt(i++)];
            int input2 = decodeTable[input.charAt(i++)];
            int input3 = decodeTable[input.charAt(i++)];
            input0 = (input0 << 18) + (input1 << 12) + (input2 << 6) + input3;
            for (int j = 0; j < 3 && index + j < decodeLength; j++) {
                out[index + j] = (byte) (input0 >> ((8 * (2 - j))));
            }
            index += 3;
        }
        return out;
    }

    static {
        int i;
        for (i = 0; i < 26; i++)
            alphabet[i] = (char) (i + 65);
        int j = 0;
        for (i = 26; i < 52; i++, j++)
            alphabet[i] = (char) (j + 97);
        j = 0;
        for (i = 52; i < 62; i++, j++)
            alphabet[i] = (char) (j + 48);
        alphabet[62] = '+';
        alphabet[63] = '/';
        for (i = 0; i < 256; ++i)
            decodeTable[i] = -1;
        for (i = 'Z'; i >= 'A'; --i)
            decodeTable[i] = (byte) (i - 'A');
        for (i = 'z'; i >= 'a'; --i)
            decodeTable[i] = (byte) (i - 'a' + 26);
        for (i = '9'; i >= '0'; --i)
            decodeTable[i] = (byte) (i - '0' + 52);
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
        // '=' maps to 0, so padding adds no bits to the 24-bit group; characters outside the
        // alphabet keep the value -1.
        decodeTable['='] = 0;
    }
}
