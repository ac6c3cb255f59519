/*
 * Recovers hidden text from a wave file by scanning samples for sync markers with native FFT
 * routines, demodulating the 32-value packet after each sync and combining packets through a block
 * code. decode() slides a sample buffer fed from the base class's reader and searches 128 samples
 * at a time. It then tries small offsets around the expected data start until the native decoder
 * accepts a packet. Each accepted packet goes to decodePacket, which files it under its packet
 * count in a linked list of Nodes. Once enough packets arrive, decodePacket inverts the code
 * matrix to rebuild the text. Progress goes out with flag 0, then a final summary and flag 1.
 */
package com.example.xuyueqing.infohiding.codec;

import android.util.Log;

import com.example.xuyueqing.infohiding.jnifunc.JniFFTModeDec;
import com.example.xuyueqing.infohiding.utils.BlockCoder;
import com.example.xuyueqing.infohiding.utils.GbCodec;
import com.example.xuyueqing.infohiding.utils.MatrixUtils;
import com.example.xuyueqing.infohiding.utils.Node;
import com.example.xuyueqing.infohiding.utils.WeakHandler;

import java.util.Arrays;

public class VarLenFFTModeWaveDecoder extends BaseWaveDecoder {
    private static VarLenFFTModeWaveDecoder instance;
    private static WeakHandler messageHandler;
    /**
     * Packet layout read by decodePacket: values 0–5 give the packet count divided by
     * repeatFactor, 6–15 the packet number, and 16–31 the payload.
     */
    private static int headerBits = 6;
    private static int seqBits = 10;
    private static int repeatFactor = 2;
    /**
     * Largest sequence number the sequence field can express: 2^10 * 2 - 1 = 2047.
     */
    private static int maxSeq = (int) Math.pow(2, seqBits) * repeatFactor - 1;
    /**
     * Sentinel head; real groups start at stateHead.next, one Node per distinct packet count, and
     * decode() replaces it so nothing carries over between runs.
     */
    private Node stateHead;
    /**
     * Set only when decodePacket completes a reconstruction, and read by decode() for the final
     * summary.
     */
    private String decodedText;


    private VarLenFFTModeWaveDecoder(WeakHandler handler){
        super(handler);
    }

    /**
     * Rows are [status, packet number, sync position, payload]. If the number gap equals the
     * sample distance rounded to whole 178176-sample packets, both rows get status 1 and index
     * stays. For example, numbers 3 and 5 at positions 100000 and 456352 are exactly 2 packets
     * apart. On a mismatch with an unconfirmed previous row, index steps back so that the new
     * record overwrites it.
     */
    private int checkPrevRecord(int[][] recordTable, int[] record, int index) {
        if (index != 0) {
            int prevRecordSequence = recordTable[index - 1][1];
            int prevRecordPos = recordTable[index - 1][2];
            int curRecordSequence = record[1];
            int curRecordPos = record[2];
            boolean spacingMatches;
            // a packet spans 178176 samples; compare the sequence gap with the sample distance
            spacingMatches = (curRecordSequence - prevRecordSequence) ==
                    (int) ((curRecordPos - prevRecordPos) / 178176.0 + 0.5);

            if (spacingMatches) {
                recordTable[index - 1][0] = 1;
                record[0] = 1;
            } else
                index = (recordTable[index - 1][0] == 1) ? index : index - 1;
        }
        return index;
    }


    /**
     * Double-checked creation: the handler argument is used only when the instance is first built,
     * so later callers' handlers are ignored until resetInstance.
     */
    public static VarLenFFTModeWaveDecoder getInstance(WeakHandler handler) {
        if (instance == null) {
            synchronized (VarLenFFTModeWaveDecoder.class) {
                if (instance == null) {
                    messageHandler = handler;
                    instance = new VarLenFFTModeWaveDecoder(messageHandler);
                }
            }
        }
        return instance;
    }


    /**
     * Returns true only when this packet completes a group and the block-code reduction succeeds,
     * leaving resultMatrix and decodedText set. Progress text is appended to msgStringBuilder
     * unless the count check rejects the packet.
     */
    private boolean decodePacket(int syncPNow, int[] recordPayload, StringBuilder msgStringBuilder) {
        // The header field is scaled by repeatFactor, so a field value of 3 means 6 packets.
        // Counts below 4 are rejected before anything is stored.
        int numDPack = GbCodec.bitsToIntRange(recordPayload, 0, headerBits) * repeatFactor;
        if (numDPack < 4) return false;
        int packNo = GbCodec.bitsToIntRange(recordPayload, headerBits, headerBits + seqBits);

        // Same row layout that checkPrevRecord expects: status 0, packet number, sync position,
        // then payload values 16 to 31.
        int[] metaRecord = new int[16 + 3];
        metaRecord[0] = 0;
        metaRecord[1] = packNo;
        metaRecord[2] = syncPNow;
        for (int i = 3; i < (16 + 3); i++)
            metaRecord[i] = recordPayload[i + 13];

        Node cur = stateHead;
        Node nextNode = cur.next;
        boolean canDecode;
        // Finds the group whose rowCount equals this packet's count. When none does, the loop ends
        // with nextNode null and cur on the last node, ready for appending.
        while (nextNode != null) {
            if (nextNode.rowCount != numDPack) {
                cur = cur.next;
                nextNode = nextNode.next;
                continue;
            }
            if (nextNode.colCount >= nextNode.rank) {
                nextNode.rank += 10;
                nextNode.matrix = Arrays.copyOf(nextNode.matrix, nextNode.rank);
                for (int i = nextNode.rank - 10; i < nextNode.rank; i++)
                    nextNode.matrix[i] = new int[16 + 3];
            }
            // Called before the copy so that the status it sets in metaRecord is stored; it may
            // also move the write slot back over an unconfirmed record.
            nextNode.colCount = checkPrevRecord(nextNode.matrix, metaRecord, nextNode.colCount);
            for (int i = 0; i < (16 + 3); i++)
                nextNode.matrix[nextNode.colCount][i] = metaRecord[i];
            nextNode.colCount++;
            break;
        }

        msgStringBuilder.append("包序号：" + packNo + "\n");
        if (packNo <= numDPack) {
            int[][] grpText = new int[1][16];
            System.arraycopy(recordPayload, 16, grpText[0], 0, 16);
            String text = GbCodec.bitsToGb2312(grpText);
            Log.d("VarLenFFTModeWaveDecode", "译码结果为：" + text);
            msgStringBuilder.append("译码结果为：" + text);
        }
        msgStringBuilder.append("\n\n\n");

        // The first packet with this count starts a new group with room for 10 records, and no
        // reconstruction is tried yet.
        if (nextNode == null) {
            Node newNode = new Node();
            newNode.rank = 10;
            newNode.colCount = 0;
            newNode.rowCount = numDPack;
            newNode.matrix = new int[newNode.rank][16 + 3];
            for (int i = 0; i < (16 + 3); i++)
                newNode.matrix[newNode.colCount][i] = metaRecord[i];
            newNode.colCount++;
            newNode.next = null;
            cur.next = newNode;
            canDecode = false;
        } else if (nextNode.colCount >= numDPack) {
            // Reconstruction starts once the group holds at least as many records as the count,
            // e.g. 6 records for a header value of 3.
            BlockCoder coder = new BlockCoder(nextNode.rowCount);
            int[][] genMatrix = coder.getMatrix();
            int checkNum = coder.getParityCount();
            int colNum = nextNode.rowCount + checkNum;
            int rowNum = genMatrix.length;
            if (rowNum < nextNode.colCount + checkNum) {
                int newRowNum = nextNode.colCount + checkNum;
                genMatrix = Arrays.copyOf(genMatrix, newRowNum);
                for (; rowNum < newRowNum; rowNum++)
                    genMatrix[rowNum] = new int[colNum];
            }

            int rowIndex = 0;
            int usedRows = checkNum;
            // Each stored record contributes the coder row for its packet number minus one, placed
            // after the first checkNum rows kept from the coder.
            while (rowIndex < nextNode.colCount) {
                genMatrix[usedRows] = coder.getRow(nextNode.matrix[rowIndex][1] - 1);
                rowIndex++;
                usedRows++;
            }

            int[][] inverseMatrix = new int[usedRows][usedRows];
            int[][] genMatrixCopy = new int[usedRows][genMatrix[0].length];
            for (int i = 0; i < usedRows; i++) {
                for (int j = 0; j < genMatrix[0].length; j++) {
                    genMatrixCopy[i][j] = genMatrix[i][j];
                }
            }

            // Decoding continues only when reduce returns 1; any other value makes this call
            // return false.
            int decLevel = coder.reduce(genMatrixCopy, inverseMatrix);
            if (decLevel == 1) {
                int[][] payloadMatrix = new int[usedRows][16];
                for (int i = 0, j = checkNum; i < nextNode.colCount; i++, j++) {
                    // Rows for the first checkNum positions and for records with status 2 stay
                    // zero.
                    if (nextNode.matrix[i][0] != 2)
                        for (int k = 0; k < 16; k++)
                            payloadMatrix[j][k] = nextNode.matrix[i][k + 3];
                }

                // The payload is multiplied by the inverse and then by the coder's decode matrix
                // for this count; the resulting bit rows become GB2312 text.
                int[][] decCheckMatrix = MatrixUtils.multiply(inverseMatrix, payloadMatrix);
                int[][] tByteMatrix = coder.getDecodeMatrix(nextNode.rowCount);
                resultMatrix = MatrixUtils.multiply(tByteMatrix, decCheckMatrix);
                decodedText = GbCodec.bitsToGb2312(resultMatrix);
                canDecode = true;
            } else {
                canDecode = false;
            }

        } else {
            canDecode = false;
        }

        return canDecode;
    }


    public static void resetInstance() {
        instance = null;
        messageHandler = null;
    }


    public static WeakHandler getMessageHandler() {
        return messageHandler;
    }


    @Override
    public void decode() {
        stateHead = new Node();

        // remainingLength counts samples from offsetTotal, the file position of audioData[0], to
        // the end of the file. audioDataOffset counts the samples not yet read. minLength is the
        // number of valid samples in audioData.
        int remainingLength = totalLength;
        short[] audioData = null;
        int offsetTotal = 0;
        int audioDataOffset;
        int sample_N_HOP = 128;
        // A failed decode adds these 15360 samples to the detection reference, so the next search
        // starts past the rejected sync.
        int sampleNStart = 14 * 1024 + 1024;

        audioData = reader.readSamples(minLength);
        audioDataOffset = totalLength - minLength;

        // Maps chip bits to ±1: 0 becomes 1 and 1 becomes -1.
        int[] chipsSync = new int[]{1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1};
        for (int i = 0; i < 15; i++)
            chipsSync[i] = 1 - chipsSync[i] * 2;


        // Offsets tried around the expected data start in the order 0, -16, 16, and so on out to
        // ±240. The first one the native decoder accepts corrects the sync position.
        int[] data_ks = new int[]{0,
                -16,
                16,
                -32,
                32,
                -48,
                48,
                -64,
                64,
                -80,
                80,
                -96,
                96,
                -112,
                112,
                -128,
                128,
                -144,
                144,
                -160,
                160,
                -176,
                176,
                -192,
                192,
                -208,
                208,
                -224,
                224,
                -240,
                240};
        int passCrcNumTotal = 0;
        boolean crc_check_flag = false;
        int syncPNow = 0;
        boolean syncLocked = false;

        // syncP, demodPack and decodedPack hold one slot per sync found and grow by 10 when
        // syncNum reaches the end.
        int sync_size = 10;
        int syncNum = -1;
        int[] syncP = new int[sync_size];
        int[][] demodPack = new int[sync_size][32];
        int[][] decodedPack = new int[sync_size][16];

        // 2048 samples per sync-detection window, and 148480 samples handed to the data decoder
        // per attempt.
        int syncLength = 1024 * 2, dataLength = 1024 * 145;
        short[] smallArray = new short[syncLength];
        short[] data_short = new short[dataLength];

        // Stops on cancellation, when no room remains for another sync window, or once every
        // sample of the file has been read into the buffer.
        while (!cancelled && (syncPNow + syncLength < remainingLength) && (audioDataOffset > 0)) {

			/* update audio_data */

            offsetTotal += syncPNow;
            remainingLength = totalLength - offsetTotal;

            // Drops the first syncPNow samples and refills the tail from the reader. For example,
            // with 100000 samples buffered, syncPNow 5000 and 3000 unread, the new samples fill
            // indexes 95000–97999 and minLength becomes 98000.
            if (syncPNow > 0) {
                audioData = Arrays.copyOfRange(audioData, syncPNow, syncPNow + minLength);
                int readCount = Math.min(audioDataOffset, syncPNow);
                short[] append = reader.readSamples(readCount);
                System.arraycopy(append, 0, audioData, minLength - syncPNow, readCount);
                audioDataOffset -= readCount;
                minLength = minLength - syncPNow + readCount;
            }

			/* initialize sync detection */

            JniFFTModeDec.SyncInit(offsetTotal, syncLocked ? 1 : 0);

            // p to p3 advance together once per 128-sample step, keeping gaps of 8, 232 and 239.
            // p3 starts at -471 and later turns the step count into a sample position.
            syncPNow = 0;
            int p = 0, p1 = -8, p2 = -232, p3 = -471;
            int syncDetected = 0;

			/* detect the sync */
            while (syncDetected == 0 && (syncPNow + syncLength < remainingLength)) {
                // Appends up to 100000 more samples when the window gets within 10000 of the
                // buffer end; with nothing left to read, the whole decode stops.
                if (syncPNow >= (minLength - 10000)) {
                    if (audioDataOffset > 0) {
                        int readCount = Math.min(audioDataOffset, 100000);
                        minLength += readCount;
                        audioData = Arrays.copyOf(audioData, minLength);
                        short[] append = reader.readSamples(readCount);
                        System.arraycopy(append, 0, audioData, minLength - readCount, readCount);
                        audioDataOffset -= readCount;
                    } else {
                        cancelled = true;
                        break;
                    }
                }

                if (p - p1 != 8 || p - p2 != 232 || p2 - p3 != 239)
                    sendMessage("Count Error !!!!!!!!!!!!!!\n", 0);

                System.arraycopy(audioData, syncPNow, smallArray, 0, syncLength);
                double[] result = JniFFTModeDec.SyncDetect(smallArray);

                // While locked, searching stops once p3 exceeds 4, i.e. after 476 steps or 60928
                // samples, and the sync position is predicted instead.
                if ((syncLocked && (p3 > 4))) break;
                syncDetected = (int) result[0];
                if (syncDetected == 1) {
                    syncNum++;
                    syncP[syncNum] = (int) result[1];
                    Log.d("VarLenFFTModeWaveDecode", "syncMetric1" + " = " + result[2]);
                    Log.d("VarLenFFTModeWaveDecode", "syncMetric1Ratio" + " = " + result[3]);
                    Log.d("VarLenFFTModeWaveDecode", "syncPNow" + " = " + (syncP[syncNum] + 1));
                }

                p++;
                p1++;
                p2++;
                p3++;
                syncPNow += sample_N_HOP;
            }

            JniFFTModeDec.SyncFree();

            if (cancelled) break;

            if (syncDetected == 1 || syncLocked) {
                int dataStart;
                if (syncDetected == 0) {
                    Log.d("VarLenFFTModeWaveDecode", "Sync missed when Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    syncNum++;
                    // A missed sync while locked is predicted one packet length later (30720 sync
                    // + 147456 data = 178176 samples), with data starting 30720 samples after it.
                    syncP[syncNum] = syncP[syncNum - 1] + 30720 + 147456;
                    Log.d("VarLenFFTModeWaveDecode", "syncPNow" + " = " + (syncP[syncNum] + 1));
                    dataStart = syncP[syncNum] - offsetTotal + 30720;
                } else {
                    // p3 is one past the detecting step k, so this equals (k - 471)*128 + 30720 =
                    // k*128 - 29568, relative to the buffer start.
                    dataStart = (p3 - 1) * 1024 / 8 + 30720;
                }

                // Tops up the buffer until the data window ends 10000 samples before the buffer
                // end or the file runs out; if it still does not fit, decoding stops.
                while (((dataLength + dataStart - 1) >= (minLength - 10000)) && (audioDataOffset > 0)) {
                    int readCount = Math.min(audioDataOffset, 100000);
                    minLength += readCount;
                    audioData = Arrays.copyOf(audioData, minLength);
                    short[] append = reader.readSamples(readCount);
                    System.arraycopy(append, 0, audioData, minLength - readCount, readCount);
                    audioDataOffset -= readCount;
                }

                if (((dataLength + dataStart - 1) >= (minLength - 10000)) && (audioDataOffset <= 0)) {
                    cancelled = true;
                    break;
                }


				/* demodulate the data following the sync and decode it */
                int ksIndex = -1;

                JniFFTModeDec.DataInit();
                boolean decoded = false;
                int startPos = dataStart;
                // p1 is reused as the offset index, and ksIndex tracks the same value, so
                // data_ks[ksIndex] is the winning offset.
                for (p1 = 0; p1 < data_ks.length && !cancelled; p1++) {
                    ksIndex++;
                    startPos = data_ks[p1] + dataStart;
                    if (dataLength + startPos + 1 <= minLength) {
                        System.arraycopy(audioData, startPos, data_short, 0, dataLength);

                        // data[0] is 1 when the packet is accepted; data[1..32] are the packet
                        // values copied into demodPack.
                        int[] data = JniFFTModeDec.DataDecode(data_short);

                        // Skips the 147456-sample data block, giving the expected start of the
                        // next sync.
                        startPos += 147456;
                        for (int i = 0; i < 32; i++)
                            demodPack[syncNum][i] = data[i + 1];

                        if (data[0] == 1)
                            decoded = true;
                        else
                            decoded = false;
                        if (decoded) break;
                    }
                }
                JniFFTModeDec.DataFree();

				/* to see if sync is still locked */
                if (decoded) {
                    syncLocked = true;
                    Log.d("VarLenFFTModeWaveDecode", "Sync Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    // The next pass begins 256 samples before that expected sync.
                    syncPNow = startPos - 256;
                    passCrcNumTotal++;
                    Log.d("VarLenFFTModeWaveDecode", "passCrcNumTotal" + " = " + passCrcNumTotal);

                    syncP[syncNum] += data_ks[ksIndex];
                    Log.d("VarLenFFTModeWaveDecode", "syncPNow" + " = " + (syncP[syncNum] + 1));
                    Log.d("VarLenFFTModeWaveDecode", "syncErr" + " = " + data_ks[ksIndex]);

                    int syncSampleOffset = 0;
                    double syncSeconds = (syncP[syncNum] + 1) / 44100.0;
                    double syncOffsetS;
                    if (syncNum > 0) {
                        // Logs how far the spacing from the previous sync strays from a whole
                        // number of packets. For example, a gap of 356800 samples is 448 past 2
                        // packets, above 256, so it is logged as suspicious.
                        syncOffsetS = (double) (syncP[syncNum] - syncP[syncNum - 1]) / 178176;
                        double temp = (syncOffsetS - (int) (0.5 + syncOffsetS)) * 178176;
                        if (temp > 0)
                            syncSampleOffset = (int) (temp + 0.5);
                        else
                            syncSampleOffset = (int) (temp - 0.5);
                        if (Math.abs(syncSampleOffset) > 256)
                            Log.d("VarLenFFTModeWaveDecode", "Data decoded suspiciously!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        else
                            Log.d("VarLenFFTModeWaveDecode", "Data decoded reliably!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    } else {
                        syncOffsetS = (double) syncP[syncNum] / 178176;
                        Log.d("VarLenFFTModeWaveDecode", "First Data decoded!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    }
                    Log.d("VarLenFFTModeWaveDecode", "syncPackOffsetS" + " = " + syncOffsetS);
                    Log.d("VarLenFFTModeWaveDecode", "syncOffsetS" + " = " + syncSampleOffset);
                    Log.d("VarLenFFTModeWaveDecode", "syncTimeS" + " = " + syncSeconds);
                    Log.d("VarLenFFTModeWaveDecode", "接收到的包数量：" + passCrcNumTotal);
                    Log.d("VarLenFFTModeWaveDecode", "包序号：" + GbCodec.bitsToInt(demodPack[syncNum]));
                    StringBuilder msgStringBuilder = new StringBuilder();
                    msgStringBuilder.append("接收到的包数量：" + passCrcNumTotal + "\n");
                    // decodePacket receives the corrected absolute sync position; a true result
                    // ends the search because the text is recovered.
                    crc_check_flag = decodePacket(syncP[syncNum], demodPack[syncNum], msgStringBuilder);
                    sendMessage(msgStringBuilder.toString(), 0);

                    if (crc_check_flag)
                        break;
                } else {
                    // A failed decode drops the lock, discards this sync slot and restarts the
                    // search past the detection reference.
                    syncLocked = false;
                    Log.d("VarLenFFTModeWaveDecode", "Sync Lost!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    syncPNow = (p3 - 1) * 1024 / 8 + sampleNStart;
                    Log.d("VarLenFFTModeWaveDecode", "syncPNow" + " = " + (syncP[syncNum] + 1));
                    syncNum--;
                }

                // New rows are allocated because Arrays.copyOf pads the grown two-dimensional
                // arrays with null rows.
                if ((syncNum + 1) == sync_size) {
                    sync_size += 10;
                    syncP = Arrays.copyOf(syncP, sync_size);
                    demodPack = Arrays.copyOf(demodPack, sync_size);
                    decodedPack = Arrays.copyOf(decodedPack, sync_size);
                    for (int i = sync_size - 10; i < sync_size; i++) {
                        demodPack[i] = new int[32];
                        decodedPack[i] = new int[16];
                    }
                }
            } else
                continue;
        }

        Log.d("VarLenFFTModeWaveDecode", "totallength" + " = " + totalLength);
        // Expected packet count from the file length, e.g. 1000000 samples give 5. The rate is
        // computed in double, so a count of 0 yields NaN or Infinity instead of an exception.
        int numPackTotal = totalLength / 178176;

        StringBuilder msgStringBuilder = new StringBuilder();
        msgStringBuilder.append("numPackTotal" + " = " + numPackTotal + "\n");
        msgStringBuilder.append("passCrcNumTotal" + " = " + passCrcNumTotal + "\n");
        msgStringBuilder.append("passPackRate" + " = " + ((double) passCrcNumTotal / numPackTotal) + "\n");

        if (crc_check_flag) {
            msgStringBuilder.append("解码输出的隐藏信息如下: ");
            // The last two characters of the rebuilt text are dropped before output.
            msgStringBuilder.append(decodedText.substring(0, decodedText.length() - 2) + "\n");
        } else
            msgStringBuilder.append("解码失败！！\n ");

        sendMessage(msgStringBuilder.toString(), 0);
        sendMessage(null, 1);
    }


}
