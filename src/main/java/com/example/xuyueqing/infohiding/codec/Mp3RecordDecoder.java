/*
 * Recovers a hidden text message from recorded stereo audio using the native JniMP3ModeDec
 * routines. decode() slides a sample buffer forward in 144-sample steps and feeds frames to the
 * native decoder until it reports a sync point. It then tries the data block at small offsets
 * around that point until its CRC passes. Each passing 32-bit packet goes to processPacket, which
 * files packets by group size in a linked list of matrices hanging off buffer; once a group has
 * enough rows, it solves the block code with BlockCoder and MatrixUtils and turns the bits into
 * GB2312 text. getInstance supplies the single instance and reset drops it, while decode owns the
 * per-run state and ends by reporting the message or a failure through sendStatus.
 */
package com.example.xuyueqing.infohiding.codec;

import android.util.Log;

import com.example.xuyueqing.infohiding.jnifunc.JniMP3ModeDec;
import com.example.xuyueqing.infohiding.utils.BlockCoder;
import com.example.xuyueqing.infohiding.utils.GbCodec;
import com.example.xuyueqing.infohiding.utils.MatrixUtils;
import com.example.xuyueqing.infohiding.utils.Node;
import com.example.xuyueqing.infohiding.utils.WeakHandler;

import java.util.Arrays;

public class Mp3RecordDecoder extends RecordDecodeBase {
    /**
     * Handler given on the first getInstance call; later calls ignore their argument until reset
     * clears it.
     */
    private static WeakHandler sharedHandler;
    /**
     * Lazily built singleton, checked once without the class lock and again inside it.
     */
    private static Mp3RecordDecoder instance;

    /**
     * Number of leading packet bits holding the group-size field; when it is not positive the
     * header is skipped and the group size stays 33.
     */
    private static int headerBits = 6;
    /**
     * Width of the sequence-number field after the header, so header and sequence together fill
     * the first 16 packet bits.
     */
    private static int seqBits = 16 - headerBits;
    /**
     * Multiplier applied to the header value to give the group size.
     */
    private static int repeatFactor = 2;
    /**
     * With 6 header bits the sequence field is 10 bits, so maxSeq = 1024 * 2 - 1 = 2047.
     */
    private static int maxSeq = (int) (Math.pow(2.0, seqBits)) * repeatFactor - 1;

    /**
     * Text decoded from the first group to become solvable; decode reads it at the end only when
     * crcRight is true.
     */
    private String result;
    /**
     * Head of the group list whose own fields are never read; each later node keeps one group size
     * in rowCount, received rows in matrix, rows in use in colCount and row capacity in rank.
     */
    private Node buffer;

    private Mp3RecordDecoder(WeakHandler handler) {
        super(handler);
    }

    /**
     * 合并帧：若与上一帧的包序号差与位置差一致，则两帧都标记为连续，
     * 否则丢弃未标记的上一帧
     */
    private int mergeFrame(int[][] frames, int[] frame, int count) {
        if (count != 0) {
            int prevSeqNo = frames[count - 1][1];
            int prevPos = frames[count - 1][2];
            // Sequence numbers should advance by the number of 61056-sample periods between sync
            // positions, rounded to nearest; e.g. previous seq 5 at 100000 and new seq 7 at 222112
            // give 122112 / 61056 = 2.0, matching 7 - 5, so both rows get flag 1.
            if (frame[1] - prevSeqNo == (int) ((frame[2] - prevPos) / 61056.0 + 0.5)) {
                frames[count - 1][0] = 1;
                frame[0] = 1;
            } else if (frames[count - 1][0] == 0) {
                // An unconfirmed previous row is dropped by lowering count, so the caller writes
                // the new frame into its slot; a confirmed row is kept.
                count--;
            }
        }
        return count;
    }

    public static Mp3RecordDecoder getInstance(WeakHandler handler) {
        if (instance == null) {
            synchronized (Mp3RecordDecoder.class) {
                if (instance == null) {
                    sharedHandler = handler;
                    instance = new Mp3RecordDecoder(sharedHandler);
                }
            }
        }
        return instance;
    }

    /**
     * 处理数据包
     *
     * @param syncPos 同步位置
     * @param packet  数据包
     * @param builder 消息构建器
     * @return 是否已解出完整的隐藏信息
     */
    private boolean processPacket(int syncPos, int[] packet, StringBuilder builder) {
        int groupSize = 33;
        if (headerBits > 0) {
            // The group size is the header value times repeatFactor, so it is always even; any size
            // below 4 makes the packet be ignored.
            groupSize = GbCodec.bitsToIntRange(packet, 0, headerBits) * repeatFactor;
            if (groupSize < 4) {
                return false;
            }
        }

        // Sequence number from bits 6 to 15, so with 10 bits it ranges from 0 to 1023.
        int seqNo = GbCodec.bitsToIntRange(packet, headerBits, headerBits + seqBits);

        // Row layout for the group matrices: slot 0 merge flag (starts at 0), slot 1 sequence
        // number, slot 2 sync position, slots 3 to 18 the 16 payload bits.
        int[] tempPacket = new int[19];

        tempPacket[0] = 0;
        tempPacket[1] = seqNo;
        tempPacket[2] = syncPos;
        for (int z = 3; z < 19; z++) {
            // Payload is packet bits 16 to 31: z = 3 reads packet[16] and z = 18 reads packet[31].
            tempPacket[z] = packet[z + 13];
        }
        // p trails q by one node, so when no group matches p ends on the last node and a new group
        // can be appended after it.
        Node p = buffer;
        Node q = buffer.next;

        while (q != null) {
            if (q.rowCount != groupSize) {
                p = p.next;
                q = q.next;
                continue;
            }

            // When all rows are used, capacity grows by 10 and the new rows are allocated before a
            // row is written at index colCount.
            if (q.colCount >= q.rank) {
                q.rank = q.rank + 10;
                q.matrix = Arrays.copyOf(q.matrix, q.rank);
                for (int i = q.rank - 10; i < q.rank; i++) {
                    q.matrix[i] = new int[19];
                }
            }

            // mergeFrame may lower colCount by one, so the new row replaces an unconfirmed
            // predecessor instead of following it.
            q.colCount = mergeFrame(q.matrix, tempPacket, q.colCount);
            for (int z = 0; z < 19; z++) {
                q.matrix[q.colCount][z] = tempPacket[z];
            }
            q.colCount = q.colCount + 1;
            break;
        }

        builder.append("包序号：" + seqNo + "\n");

        // Packets numbered up to the group size have their 16 payload bits shown at once as GB2312
        // text; higher-numbered ones are only stored.
        if (seqNo <= groupSize) {
            int[][] bitsTemp = new int[1][16];
            System.arraycopy(packet, 16, bitsTemp[0], 0, 16);

            String testResult = GbCodec.bitsToGb2312(bitsTemp);
            Log.d("MP3ModeRecordDecode", "译码结果为：" + testResult);
            builder.append("译码结果为：" + testResult);
        }

        builder.append("\n\n\n");
        boolean crcPassed;
        // q is null only when the loop reached the end without finding a node for this group size,
        // including when the list is empty.
        if (q == null) {
            // 该分组还没有节点，新建后挂到链表末尾
            Node node = new Node();
            node.rank = 10;
            node.colCount = 0;
            node.rowCount = groupSize;
            node.matrix = new int[node.rank][19];
            for (int z = 0; z < 19; z++) {
                node.matrix[node.colCount][z] = tempPacket[z];
            }
            node.colCount = node.colCount + 1;
            node.next = null;
            p.next = node;
            crcPassed = false;
        } else if (q.colCount >= q.rowCount) {
            BlockCoder coder = new BlockCoder(q.rowCount);
            int[][] aTemp = coder.getMatrix();
            // The coder matrix starts with its parity rows, and received rows are placed after
            // them from index offsetRows.
            int offsetRows = coder.getParityCount();
            int n = offsetRows + q.rowCount;
            int length = aTemp.length;
            // Grows the system so every received row fits after the parity rows, padding it with
            // rows of width n.
            if (length < q.colCount + offsetRows) {
                int newLength = q.colCount + offsetRows;
                aTemp = Arrays.copyOf(aTemp, newLength);
                for (; length < newLength; length++) {
                    aTemp[length] = new int[n];
                }
            }

            int m = 0;
            int u = offsetRows;
            while (m < q.colCount) {
                // Each received row selects the coder row for its sequence number minus one.
                aTemp[u] = coder.getRow(q.matrix[m][1] - 1);
                m++;
                u++;
            }

            // u now equals offsetRows + colCount, the size of the square inverse that reduce fills
            // in from the copy g.
            int[][] inverse = new int[u][u];
            int[][] g = new int[u][aTemp[0].length];
            for (m = 0; m < u; m++) {
                for (int l = 0; l < aTemp[0].length; l++) {
                    g[m][l] = aTemp[m][l];
                }
            }

            // A return of 1 means reduce solved the system; any other value leaves the group
            // waiting for more packets.
            if (coder.reduce(g, inverse) == 1) {
                int[][] dataMatrix = new int[u][16];
                // Parity rows of dataMatrix stay zero, and each received payload goes to row m +
                // offsetRows so it lines up with its coder row.
                for (m = 0; m < q.colCount; m++) {
                    if (q.matrix[m][0] != 2) {
                        for (int n1 = 0; n1 < 16; n1++) {
                            dataMatrix[m + offsetRows][n1] = q.matrix[m][n1 + 3];
                        }
                    }
                }
                int[][] temp = MatrixUtils.multiply(inverse, dataMatrix);

                // Applying the group's decode matrix to the solved rows gives the bit rows that
                // bitsToGb2312 reads; frameTable is inherited state.
                frameTable = MatrixUtils.multiply(coder.getDecodeMatrix(q.rowCount), temp);
                result = GbCodec.bitsToGb2312(frameTable);
                // true here means the message is complete, which makes decode leave its main loop.
                crcPassed = true;
            } else {
                crcPassed = false;
            }
        } else {
            crcPassed = false;
        }

        return crcPassed;
    }

    /**
     * Clears the singleton so the next getInstance builds a new decoder with a new handler.
     */
    public static void reset() {
        instance = null;
        sharedHandler = null;
    }

    public static WeakHandler getHandler() {
        return sharedHandler;
    }

    /**
     * 44100 Hz matches the rate decode uses to turn sync positions into seconds.
     */
    @Override
    public void initConfig() {
        sampleRate = 44100;
        channelCount = 2;
    }

    @Override
    public void decode() {
        // A fresh group list for each run keeps packets from an earlier decode out of this one.
        buffer = new Node();
        // The native decoder must be set up before SyncInit, decodeFrameData and DataDecode are
        // used below.
        JniMP3ModeDec.LameInit(125042688, 2, 44100L);

        // 允许的邻居帧相位差
        int neigborSyncErr[] = {0, -16, 16, -32, 32, -48, 48, -64, 64, -80, 80, -96, 96, -112, 112, -128, 128, -144, 144, -160, 160};

        int passCrcNum = 0; //总共通过CRC校验的包数量
        boolean crcRight = false;
        int lastChunk = 0;

        short audioData_2[][] = new short[2][1152]; //解码数据输出空间

        int totalLength = 0; //已移出缓冲区的数据长度
        int syncLocked = 0; //同步锁定标志
        int syncPListSize = 10;
        int syncCounter = -1; //同步误差缓存指针，-1表示还没有记录
        // Absolute sync positions, one per accepted packet, with syncCounter indexing the newest.
        int syncPList[] = new int[syncPListSize];

        int dataPackNum = 10;
        int dataPackLength = 32; //数据包长度
        int copyLength = 16;
        // Decoded 32-bit packets, one row per syncPList entry; dataCopy is grown in step with it.
        int dataPackBuffer[][] = new int[dataPackNum][dataPackLength];
        int dataCopy[][] = new int[dataPackNum][copyLength];

        // 延时循环
        while (!recordStarting && sampleCount < tempCapacity) {
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If recordStarting is set first, noData is set and the main loop below is skipped.
        if (recordStarting) {
            firstChunk = false;
            noData = true;
        } else {
            tempSamples = takeSamples(tempCapacity);
        }

        /*************************
         * 音频数据的循环处理
         * 每循环一次检测一段音频中是否有有效数据
         *************************/
        while (!noData) {
            // totalLength counts the samples already shifted out, turning buffer indices into
            // absolute positions.
            totalLength = totalLength + lastChunk;
            if (lastChunk > 0) {
                // 缓冲区数据向左移动lastChunk，并在末尾添加新的数据
                tempSamples = Arrays.copyOfRange(tempSamples, lastChunk, tempCapacity + lastChunk);
                fillBuffer(lastChunk);
                lastChunk = 0;
            }

            // The three counters start 32 and 239 apart and all step together, which the Count
            // Error check below tests.
            int syn_count2 = -32;
            // Sync detection is reset for each search with the absolute start and lock state, then
            // released by SyncFree once the search ends.
            JniMP3ModeDec.SyncInit(totalLength, syncLocked);
            int syn_count1 = 0;
            int syn_bit_count = -271;
            int syncRight = 0;
            int prevChunk = lastChunk;

            while (syncRight == 0 && !noData) {
                // Near the buffer end, no more audio is loaded once firstChunk is false, so
                // decoding stops; otherwise the buffer grows by 100000.
                if (!firstChunk && lastChunk >= tempCapacity - 10000) {
                    noData = true;
                    break;
                }
                // 如果剩余数据不够
                if (lastChunk >= tempCapacity - 10000) {
                    tempCapacity += 100000;
                    tempSamples = Arrays.copyOf(tempSamples, tempCapacity);
                    // 加载数据
                    fillBuffer(100000);
                }
                if (syn_count1 - syn_count2 != 32 || syn_count2 - syn_bit_count != 239) {
                    sendStatus("Count Error !!!!!!!!!!!!!!\n", 0);
                }

                // 从tempSamples拷贝数据到audioData_2
                System.arraycopy(tempSamples, lastChunk, audioData_2[0], 0, 1152);

                // The first step of a search feeds a full 1152-sample frame; later steps pass the
                // 144 samples advanced since the previous call.
                if (lastChunk == prevChunk) {
                    JniMP3ModeDec.decodeFrameData(audioData_2, 1152);
                } else {
                    JniMP3ModeDec.decodeFrameData(audioData_2, lastChunk - prevChunk);
                }

                double[] syncDetectOut = JniMP3ModeDec.SyncDetect();

                // While locked, the search gives up after 276 steps, once syn_bit_count passes 4,
                // and the position is then predicted below.
                if (syncLocked == 1 && syn_bit_count > 4) {
                    break;
                }

                // Output 0 is the found flag and output 1 the sync position; outputs 2 and 3 are
                // only logged.
                syncRight = (int) syncDetectOut[0];
                if (syncRight == 1) {
                    syncCounter++;
                    syncPList[syncCounter] = (int) syncDetectOut[1];
                    Log.d("MP3ModeRecordDecode", "syncMetric1 = " + syncDetectOut[2]);
                    Log.d("MP3ModeRecordDecode", "syncMetric1Ratio = " + syncDetectOut[3]);
                    Log.d("MP3ModeRecordDecode", "syncPNow = " + (syncPList[syncCounter] + 1));
                }
                syn_count1++;
                syn_count2++;
                syn_bit_count++;
                prevChunk = lastChunk;
                lastChunk += 144;
            }

            JniMP3ModeDec.SyncFree();

            Log.i("MP3ModeRecordDecode", "mNoData = " + noData);
            if (noData) {
                break;
            }

            if (syncRight != 1 && syncLocked != 1) {
                continue;
            }

            //****定位上次的同步位置****
            int syncLen;
            if (syncRight == 0) {
                Log.d("MP3ModeRecordDecode", "Sync missed when Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                syncCounter++;
                // A sync missed while locked is replaced by the expected one, one 61056-sample
                // packet period after the last, and converted back to a buffer index.
                syncPList[syncCounter] = syncPList[syncCounter - 1] + 61056;
                Log.d("MP3ModeRecordDecode", "syncPNow = " + (syncPList[syncCounter] + 1));
                syncLen = syncPList[syncCounter] - totalLength + 5760;
            } else {
                // Equals (syn_bit_count - 1) * 144 + 5760; e.g. a sync found at lastChunk 43200
                // leaves syn_bit_count at 30, so syncLen = 29 * 144 + 5760 = 9936.
                syncLen = (syn_bit_count - 1) * 2 * 576 / 8 + 5760;
            }
            // A packet spans 55296 samples from its sync position, and all of it plus a
            // 10000-sample margin must be buffered first; when firstChunk is false the run ends
            // instead.
            while (55297 + syncLen >= tempCapacity - 10000 && firstChunk) {
                tempCapacity += 100000;
                tempSamples = Arrays.copyOf(tempSamples, tempCapacity);
                fillBuffer(100000);
            }
            if (55297 + syncLen >= tempCapacity - 10000 && !firstChunk) {
                noData = true;
                break;
            }

            //****解码MP3码流并做CRC校验****
            int offset = -1;
            boolean crcPassed = false;
            int syncPos = syncLen;
            // Offsets are tried by growing distance and the first whose CRC passes is kept; offset
            // records its index for the log.
            for (int n1 = 0; n1 < neigborSyncErr.length; n1++) {
                offset++;
                syncPos = neigborSyncErr[n1] + syncLen;
                if (55296 + syncPos + 1 <= tempCapacity) {
                    JniMP3ModeDec.initmfbuf(tempSamples, syncPos); //装载有效数据
                    int[] syncDataTemp = JniMP3ModeDec.DataDecode(tempSamples, syncPos, tempSamples.length); //识别解码数据
                    for (int j = 0; j < 32; j++) {
                        // syncDataTemp[0] holds the CRC flag and elements 1 to 32 the packet bits.
                        dataPackBuffer[syncCounter][j] = syncDataTemp[j + 1];
                    }
                    // CRC校验结果
                    crcPassed = syncDataTemp[0] == 1;
                    if (crcPassed) {
                        break;
                    }
                }
            }
            int dataEnd = syncPos + 55296; //编码数据末端位置
            if (crcPassed) { //CRC 校验成功
                Log.d("MP3ModeRecordDecode", "Sync Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // The next search resumes 288 samples, two steps, before the end of this packet's
                // data.
                lastChunk = dataEnd - 288;
                passCrcNum = passCrcNum + 1;

                Log.d("MP3ModeRecordDecode", "passCrcNumTotal = " + passCrcNum);
                Log.d("MP3ModeRecordDecode", "syncPNow = " + (syncPList[syncCounter] + 1));
                Log.d("MP3ModeRecordDecode", "syncErr = " + neigborSyncErr[offset]);

                int syncOffsetS = 0;
                double syncTimeS = (double) (syncPList[syncCounter] + 1) / 44100L;
                double syncPackOffsetS;
                if (syncCounter > 0) {
                    syncPackOffsetS = (double) (syncPList[syncCounter] - syncPList[syncCounter - 1]) / 61056;
                    // Deviation of the spacing from the nearest whole number of packet periods;
                    // e.g. syncs 122200 apart give 2.00144 periods, so syncOffsetS = 122200 - 2 *
                    // 61056 = 88, within the 256 limit.
                    double syncOffsetSF = (syncPackOffsetS - (int) (0.5 + syncPackOffsetS)) * 61056;
                    if (syncOffsetSF > 0.0) {
                        syncOffsetS = (int) (syncOffsetSF + 0.5);
                    } else {
                        syncOffsetS = (int) (syncOffsetSF - 0.5);
                    }
                    if (Math.abs(syncOffsetS) > 256) {
                        Log.d("MP3ModeRecordDecode", "Data decoded suspiciously!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    } else {
                        Log.d("MP3ModeRecordDecode", "Data decoded reliably!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    }
                } else {
                    syncPackOffsetS = (double) syncPList[syncCounter] / 61056;
                    Log.d("MP3ModeRecordDecode", "First Data decoded!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }

                Log.d("MP3ModeRecordDecode", "syncPackOffsetS = " + syncPackOffsetS);
                Log.d("MP3ModeRecordDecode", "syncOffsetS = " + syncOffsetS);
                Log.d("MP3ModeRecordDecode", "syncTimeS = " + syncTimeS);

                Log.d("MP3ModeRecordDecode", "接收到的包数量：" + passCrcNum);
                Log.d("MP3ModeRecordDecode", "包序号：" + GbCodec.bitsToInt(dataPackBuffer[syncCounter]));

                StringBuilder builder = new StringBuilder();
                builder.append("接收到的包数量：" + passCrcNum + "\n");

                crcRight = processPacket(syncPList[syncCounter], dataPackBuffer[syncCounter], builder);

                sendStatus(builder.toString(), 0);
                if (crcRight) {
                    break;
                }
                // The lock is kept only after a CRC pass, which lets the next search fall back to
                // a predicted position.
                syncLocked = 1;
            } else { //CRC 失败
                syncLocked = 0; //同步解锁
                Log.d("MP3ModeRecordDecode", "Sync Lost!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // Restarts from the point the detected sync mapped to and drops the rejected
                // syncPList entry.
                lastChunk = (syn_bit_count - 1) * 2 * 576 / 8 + 5760;
                Log.d("MP3ModeRecordDecode", "syncPNow = " + (syncPList[syncCounter] + 1));
                syncCounter = syncCounter - 1;
            }
            JniMP3ModeDec.initmfbuf(tempSamples, lastChunk);
            // syncCounter rises by at most one per pass, so growing all three arrays by 10 once
            // the last slot is used keeps the next write in range.
            if (syncCounter + 1 == syncPListSize) {
                syncPListSize = syncPListSize + 10;
                syncPList = Arrays.copyOf(syncPList, syncPListSize);
                dataPackBuffer = Arrays.copyOf(dataPackBuffer, syncPListSize);
                dataCopy = Arrays.copyOf(dataCopy, syncPListSize);
                for (int i = syncPListSize - 10; i < syncPListSize; i++) {
                    dataPackBuffer[i] = new int[dataPackLength];
                    dataCopy[i] = new int[copyLength];
                }
            }
        }

        Log.d("MP3ModeRecordDecode", "totallength = " + consumedCount);
        double passPackRate = (double) passCrcNum / (consumedCount / 61056);
        StringBuilder builder = new StringBuilder();
        if (crcRight) {
            builder.append("解码输出的隐藏信息如下: ");
            // The last two characters of the decoded text are left out.
            builder.append(result.substring(0, result.length() - 2) + "\n");
        } else {
            builder.append("解码失败！！\n ");
        }

        sendStatus(builder.toString(), 0);

        // decodeDone and status code 5 mark the end of the run before notifyIfDone.
        decodeDone = true;
        sendStatus("解调完成，停止录音", 5);
        notifyIfDone();
    }
}
