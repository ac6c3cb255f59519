/*
 * Helpers for in-place row and column operations on 0/1 matrices, and for their product over
 * GF(2).
 */
package com.example.xuyueqing.infohiding.utils;

public class MatrixUtils {
    public static void swapColumns(int[][] h, int m, int n){//交换矩阵的两列
        for (int i = 0; i < h.length; i++) {
            int temp = h[i][m];
            h[i][m] = h[i][n];
            h[i][n] = temp;
        }
    }

    /**
     * Only the first length cells of each row are swapped.
     */
    public static void swapRows(int[][] h, int m, int n, int length){//交换矩阵的两行
        for (int i = 0; i < length; i++) {
            int temp = h[m][i];
            h[m][i] = h[n][i];
            h[n][i] = temp;
        }
    }

    public static int[][] multiply(int[][] matrix1, int[][] matrix2) {//矩阵相乘（模2）
        int[][] answer = new int[matrix1.length][matrix2[0].length];

        for (int i = 0; i < matrix1.length; i++) {
            for (int j = 0; j < matrix2[0].length; j++) {
                int num = 0;
                for (int m = 0; m < matrix1[0].length; m++) {
                    // AND followed by XOR is multiply-and-add mod 2, which holds only for entries
                    // that are 0 or 1.
                    num ^= (matrix1[i][m] & matrix2[m][j]);
                }
                answer[i][j] = num;
            }
        }
        return answer;
    }

    /**
     * Works in place; when m equals n the row becomes all zeros.
     */
    public static void addRows(int h[][], int m, int n) {//把H的第m行加到第n行上
        for (int i = 0; i < h[0].length; i++)
        {
            h[n][i] = h[n][i] ^ h[m][i];//异或
        }
    }
}
