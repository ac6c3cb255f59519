/*
 * Provides a rate-1/3 channel encoder. encode first appends parity cells to the bit array by
 * polynomial division, then runs the result through a tail-biting convolutional coder with three
 * generator rows, so 16 data bits become 24 bits and then 72 output bits. generateSequence
 * separately builds a pseudo-random bit sequence of length 2^n − 1 from a linear feedback shift
 * register. All working state lives in arrays made for each call, and the static tables are only
 * read.
 */
package com.example.xuyueqing.infohiding.utils;

public class ConvCoder {
    private static int outputCount = 3;
    private static int constraintLength = 7;
    private static int[] poly8 = {1, 0, 0, 1, 1, 0, 1, 1};
    private static int[] poly16 = {0, 0, 1, 1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1, 0, 1};

    /**
     * Each generator row has constraintLength cells and is dotted with the shift register, so
     * output k of each step is the parity of that dot product.
     */
    private static int[][] generators = new int[][]{{1, 0, 1, 1, 0, 1, 1}, {1, 1, 1, 1, 0, 0, 1}, {1, 1, 1, 0, 1, 0, 1}};

    /**
     * The taps in seq choose which register cells feed back. The register starts as 0…0 1 and each
     * step emits its last cell, so taps of length 3 yield 7 bits, the first of which is 1.
     */
    public static int[] generateSequence(int[] seq) {
        int bits = seq.length;
        int N = (int) Math.pow(2, bits) - 1;
        int[] shiftReg = new int[bits];
        int[] newSeq = new int[N];
        for (int i = 0; i < bits - 1; i++) shiftReg[i] = 0;
        shiftReg[bits - 1] = 1;

        newSeq[0] = shiftReg[bits - 1];
        for (int i = 1; i < N; i++) {
            int s = 0;
            for (int j = 0; j < bits; j++) {
                s += shiftReg[j] * seq[j];
            }
            int t = s % 2;

            for (int j = bits - 1; j > 0; j--) {
                shiftReg[j] = shiftReg[j - 1];
            }
            shiftReg[0] = t;
            newSeq[i] = shiftReg[bits - 1];
        }

        return newSeq;

    }

    public static int[] encode(int[] originData) {
        int[] paddedData = padAndInterleave(originData);
        int[] encodedData = convolve(paddedData);
        return encodedData;
    }

    private static int[] padAndInterleave(int[] originData) {//奇偶校验矩阵填充并交织
        int dataNum = originData.length;
        int codeLength = dataNum / 2;
        int resultLength = codeLength + codeLength * 2;
        int[] newData = new int[resultLength];
        for (int i = 0; i < dataNum; i++) newData[i] = originData[i];
        for (int i = dataNum; i < resultLength; i++) newData[i] = 0;
        for (int i = 0; i < dataNum; i++) {
            // The feedback bit is the input bit plus the leading parity cell, mod 2. Parity cells
            // may hold sums above 1 until the final loop reduces them, and that reduction keeps
            // their parity intact.
            int data = (newData[dataNum] + originData[i]) % 2;

            for (int j = dataNum; j < resultLength - 1; j++) {
                // Only 16 or 32 data bits (codeLength 8 or 16) select a polynomial; for any other
                // length the parity cells stay 0.
                if (codeLength == 8) {
                    newData[j] = newData[j + 1] + poly8[j - dataNum] * data;
                } else if (codeLength == 16) {
                    newData[j] = newData[j + 1] + poly16[j - dataNum] * data;
                }

            }
            if (codeLength == 8) {
                newData[resultLength - 1] = data * poly8[7];
            } else if (codeLength == 16) {
                newData[resultLength - 1] = data * poly16[15];
            }

        }
        for (int i = dataNum; i < resultLength; i++) {
            newData[i] = newData[i] % 2;
        }
        return newData;
    }

    private static int[] convolve(int[] paddedData) {//卷积

        int dataNum = paddedData.length;
        int[] shiftReg = new int[constraintLength];//约束长度通常指卷积码编码器中移位寄存器的级数
        int[] newData = new int[dataNum * outputCount];//卷积码输出项

        // Preloads the register with the last six bits in reverse order. After the final bit, its
        // first six cells match this start state (tail-biting), so the input needs at least six
        // bits.
        for (int i = 0; i < constraintLength - 1; i++) {
            shiftReg[i] = paddedData[dataNum - i - 1];
        }
        shiftReg[constraintLength - 1] = 0;


        for (int i = 0; i < dataNum; i++) {
            for (int j = constraintLength - 1; j > 0; j--) {
                shiftReg[j] = shiftReg[j - 1];
            }
            shiftReg[0] = paddedData[i];
            for (int k = 0; k < outputCount; k++) {
                int num = 0;
                for (int c = 0; c < constraintLength; c++) {
                    num += shiftReg[c] * generators[k][c];//生成多项式
                }
                // Each input bit yields three consecutive outputs, so the result is three times
                // the input length.
                newData[outputCount * i + k] = num % 2;//模2求和
            }
        }

        return newData;
    }
}
