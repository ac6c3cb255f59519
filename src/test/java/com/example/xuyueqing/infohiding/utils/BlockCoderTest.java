/*
 * Tests the block code used for packets, without any audio. Info rows from GbCodec are encoded
 * into numbered packets, and a local solver rebuilds the message from a chosen set of received
 * packets.
 */
package com.example.xuyueqing.infohiding.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class BlockCoderTest {

    /** Solves as the decoders do: base rows with zero data, then one row per received packet. */
    private static int[][] decode(int k, int[][] packets, int[] seqs) {
        BlockCoder coder = new BlockCoder(k);
        int n = coder.getParityCount();
        // Starts from the coder's own rows with room for one more row per received packet.
        // Arrays.copyOf leaves the new slots null until the loop fills them.
        int[][] a = Arrays.copyOf(coder.getMatrix(), n + seqs.length);
        // Rows are 16 ints wide; the first n stay all zero, matching the base rows.
        int[][] data = new int[n + seqs.length][16];
        for (int i = 0; i < seqs.length; i++) {
            // Sequence numbers start at 1, so packet s uses coder row s - 1 and packets[s - 1].
            a[n + i] = coder.getRow(seqs[i] - 1);
            data[n + i] = packets[seqs[i] - 1];
        }
        int[][] inv = new int[a.length][a.length];
        // reduce returns 1 only when the system solves; any other value means there were too few
        // independent rows.
        if (coder.reduce(a, inv) != 1) {
            return null;
        }
        // inv times data solves the system, and the decode matrix maps that back to the k info
        // rows.
        return MatrixUtils.multiply(coder.getDecodeMatrix(k), MatrixUtils.multiply(inv, data));
    }

    /**
     * Inclusive range: range(1, 8) gives the eight numbers 1 to 8.
     */
    private static int[] range(int from, int to) {
        int[] seqs = new int[to - from + 1];
        for (int i = 0; i < seqs.length; i++) {
            seqs[i] = from + i;
        }
        return seqs;
    }

    @Test
    public void messageComesBackFromTheFirstKPackets() {
        int[][] info = GbCodec.encodeToBitMatrix("声波信息", 33);
        int[][] packets = new BlockCoder(33).encodeBlocks(info, 40);
        assertArrayEquals(Arrays.copyOf(info, 33), decode(33, packets, range(1, 33)));
        // The first packet equals the first info row.
        assertArrayEquals(packets[0], info[0]);
    }

    @Test
    public void messageComesBackWithLostPacketsReplacedByLaterOnes() {
        int[][] info = GbCodec.encodeToBitMatrix("声波", 4);
        int[][] packets = new BlockCoder(4).encodeBlocks(info, 12);
        // Packets 2 and 3 are lost, and packets 4 to 10 make up for them.
        int[] seqs = {1, 4, 5, 6, 7, 8, 9, 10};
        assertArrayEquals(Arrays.copyOf(info, 4), decode(4, packets, seqs));
    }

    @Test
    public void tooFewPacketsDoNotSolve() {
        int[][] info = GbCodec.encodeToBitMatrix("声波", 8);
        int[][] packets = new BlockCoder(8).encodeBlocks(info, 8);
        // With k = 8, seven packets do not solve, while eight do and give eight rows.
        assertNull(decode(8, packets, range(1, 7)));
        assertEquals(8, decode(8, packets, range(1, 8)).length);
    }
}
