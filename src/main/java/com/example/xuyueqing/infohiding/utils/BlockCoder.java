package com.example.xuyueqing.infohiding.utils;

/**
 * Block code over GF(2) for the packets of one message of k rows of 16 bits.
 *
 * The intermediate symbols are the k message rows followed by n parity rows, defined by the n base
 * rows [P | I_n] (each base row times the symbols is zero). Packet seq (1-based) carries the row
 * getRow(seq - 1) times the symbols: the first k packets are the message rows themselves, later
 * ones pseudo-random combinations of all k + n symbols, fixed by (k, seq) so that encoder and
 * decoder agree. A decoder stacks the base rows (with zero data) over the rows of the packets it
 * has, solves with reduce() and takes the message rows with getDecodeMatrix().
 */
public class BlockCoder {
    private final int k;
    private final int n;

    public BlockCoder(int k) {
        this.k = k;
        // Parity row count: k = 20 gives 4 and k = 7 gives 2, so there are never fewer than 2.
        this.n = k / 8 + 2;
    }

    public int getParityCount() {
        return n;
    }

    /**
     * The n base rows [P | I_n], k + n wide.
     */
    public int[][] getMatrix() {
        int[][] rows = new int[n][k + n];
        for (int i = 0; i < n; i++) {
            // Base rows use seeds -1 to -n. Packet rows use indices of k or more, so no base row
            // shares a seed with a packet row.
            long state = seed(k, -1 - i);
            for (int j = 0; j < k; j++) {
                state = next(state);
                // Each coefficient is a single bit taken from bit 40 of the 48-bit state.
                rows[i][j] = (int) (state >>> 40) & 1;
            }
            rows[i][k + i] = 1;
        }
        return rows;
    }

    /**
     * The coefficients of packet index (seq - 1) over the k + n intermediate symbols.
     */
    public int[] getRow(int index) {
        int[] row = new int[k + n];
        // The first k packets are systematic: each has a single 1, on its own message row.
        if (index < k) {
            row[index] = 1;
            return row;
        }
        long state = seed(k, index);
        boolean any = false;
        for (int j = 0; j < k + n; j++) {
            state = next(state);
            row[j] = (int) (state >>> 40) & 1;
            any |= row[j] == 1;
        }
        // An all-zero row would carry nothing, so one bit is forced. With k = 16, n = 4 and index
        // 25, that is column 5.
        if (!any) {
            row[index % (k + n)] = 1;
        }
        return row;
    }

    /**
     * Row-reduces a (rows x (k + n)) and applies the same row operations to inv, which starts as
     * the identity. Returns 1 when a has full column rank: then inv times the stacked data has the
     * intermediate symbols in its first k + n rows. Returns 0 otherwise.
     */
    public int reduce(int[][] a, int[][] inv) {
        int rows = a.length;
        int cols = k + n;
        // inv must be at least rows x rows, and a must have at least k + n rows for a result of 1.
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < rows; j++) {
                inv[i][j] = i == j ? 1 : 0;
            }
        }
        for (int col = 0; col < cols; col++) {
            int pivot = col;
            // Rows above col already hold earlier pivots, so the search starts at col.
            while (pivot < rows && a[pivot][col] == 0) {
                pivot++;
            }
            if (pivot == rows) {
                return 0;
            }
            MatrixUtils.swapRows(a, pivot, col, cols);
            MatrixUtils.swapRows(inv, pivot, col, rows);
            for (int r = 0; r < rows; r++) {
                // Clears col in every other row, above as well as below, so the first k + n rows
                // of a end as the identity.
                if (r != col && a[r][col] == 1) {
                    MatrixUtils.addRows(a, col, r);
                    MatrixUtils.addRows(inv, col, r);
                }
            }
        }
        return 1;
    }

    /**
     * Picks the message rows out of the k + n intermediate symbols: [I_k | 0], messageRows x (k +
     * n).
     */
    public int[][] getDecodeMatrix(int messageRows) {
        // messageRows must not exceed k + n.
        int[][] matrix = new int[messageRows][k + n];
        for (int i = 0; i < messageRows; i++) {
            matrix[i][i] = 1;
        }
        return matrix;
    }

    /**
     * Encodes the first k rows of info into packCount packet payloads of 16 bits.
     */
    public int[][] encodeBlocks(int[][] info, int packCount) {
        // info must have at least k rows of 16 bits, and rows beyond k are ignored. symbols holds
        // the same arrays as info, not copies.
        int[][] symbols = new int[k + n][16];
        for (int i = 0; i < k; i++) {
            symbols[i] = info[i];
        }
        // The parity rows are still zero, so [P | I_n] times the symbols is P times the message rows.
        int[][] parity = MatrixUtils.multiply(getMatrix(), symbols);
        for (int i = 0; i < n; i++) {
            symbols[k + i] = parity[i];
        }
        int[][] packets = new int[packCount][];
        for (int p = 0; p < packCount; p++) {
            packets[p] = MatrixUtils.multiply(new int[][]{getRow(p)}, symbols)[0];
        }
        return packets;
    }

    private static long seed(int k, int index) {
        // Depends only on (k, index), so the encoder and decoder compute identical rows.
        return (k * 1000003L + index) ^ 0x5DEECE66DL;
    }

    private static long next(long state) {
        // The mask keeps the state within 48 bits.
        return (state * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
    }
}
