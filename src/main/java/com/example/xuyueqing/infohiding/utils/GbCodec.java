package com.example.xuyueqing.infohiding.utils;

import java.io.UnsupportedEncodingException;

public class GbCodec {
    private static char toUnsignedChar(byte b) {
        // Byte default is signed !
        int c = 0;
        // Maps signed bytes to 0..255; zero also takes this branch and becomes 256.
        if (b <= 0) {
            c = b + 256;
        } else {
            c = b;
        }
        return (char) c;
    }

    public static int bitsToInt(int[] data) {//二进制转换成整数
        int num = 0;
        // Reads only the first 16 entries as a big-endian binary number.
        for (int i = 0; i < 16; i++) {
            num = num * 2 + data[i];
        }
        return num;
    }

    public static int bitsToIntRange(int[] data, int start, int end) {
        int num = 0;
        for (int i = start; i < end; i++) {
            num = num * 2 + data[i];
        }
        return num;
    }

    public static String bitsToGb2312(int[][] data) {//二进制转换成字符串
        int arrayLength = data.length;
        byte b1, b2;
        byte[] s = new byte[arrayLength * 2];
        for (int i = 0; i < arrayLength; i++) {
            b1 = 0;
            // Each 16-bit row becomes two bytes, high byte first, decoded as GB2312. Returns null
            // if the charset is unavailable.
            for (int j = 0; j < 8; j++)
                b1 = (byte) (b1 * 2 + data[i][j]);
            s[i * 2] = b1;
            b2 = 0;
            for (int j = 8; j < 16; j++)
                b2 = (byte) (b2 * 2 + data[i][j]);
            s[i * 2 + 1] = b2;
        }
        String s1 = null;
        try {
            s1 = new String(s, "GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s1;
    }

    /**
     * Writes value in binary, right-aligned in length cells. The leading 1 is forced, so 0
     * comes out as 1, and values needing more than length bits overflow the array.
     */
    public static int[] intToBits(int value, int length) {//把整数转换成指定长度的二进制数组
        int[] data = new int[length];
        int index = length - 1;
        int temp = value;
        while (temp / 2 != 0) {
            data[index] = temp % 2;
            temp = temp / 2;
            index--;
        }
        data[index] = 1;
        return data;
    }

    /**
     * Each row holds headerValue in the first headerLength bits and the 1-based row number in the
     * next indexLength bits; the pair should fill 16.
     */
    public static int[][] buildSymbolHeaders(int indexLength, int headerLength, int headerValue, int dataLength) {//每行由headerValue的二进制和行序号的二进制拼接而成
        int[][] headers = new int[dataLength][16];
        int[] header;
        header = intToBits(headerValue, headerLength);

        for (int i = 0; i < dataLength; i++) {
            int[] seq = intToBits(i + 1, indexLength);
            for (int j = 0; j < headerLength; j++) {
                headers[i][j] = header[j];
            }

            for (int k = headerLength; k < headerLength + indexLength; k++) {
                headers[i][k] = seq[k - headerLength];
            }
        }

        return headers;
    }

    /**
     * Packs each two-byte GB2312 character into 16 bits, pads with 32 up to numLength and adds a
     * trailer row. Example: numLength 8 gives trailer 8*2*256 + 28 = 4124.
     */
    public static int[][] encodeToBitMatrix(String str, int numLength) {//字符串的编码，根据指定长度生成二进制矩阵（不包括奇偶校验信息）
        byte[] s = null;
        try {
            s = str.getBytes("GB2312");

            int length = (s.length + 1) / 2;

            int[] data = new int[numLength + 1];
            // An odd trailing byte is paired with a space; more than numLength characters overflow data.
            for (int i = 0; i < length; i++) {
                data[i] = toUnsignedChar(s[i * 2]) * 256 + (i * 2 + 1 < s.length ? toUnsignedChar(s[i * 2 + 1]) : 32);
            }
            for (int i = length; i < numLength; i++) {
                data[i] = 32;
            }
            data[numLength] = numLength * 2 * 256 + 28;
            return intsToBitMatrix(data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Each integer becomes a 16-bit big-endian row; the top bit is always set to 1, so 0 reads as
     * 1.
     */
    public static int[][] intsToBitMatrix(int[] data) {//整数转换成二进制
        int length = data.length;
        int[][] newData = new int[length][16];
        int index = 15;
        for (int i = 0; i < length; i++) {
            index = 15;
            int temp = data[i];
            while (temp / 2 != 0) {
                newData[i][index] = temp % 2;
                temp = temp / 2;
                index--;
            }
            newData[i][index] = 1;
        }
        return newData;
    }
}
