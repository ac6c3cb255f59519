/*
 * Recovers hidden text from audio samples. decode slides a 2048-sample window in 128-sample steps,
 * asks JniFFTModeDec.SyncDetect for a sync mark, then decodes a 148480-sample segment after it at
 * up to 31 small shifts until the native CRC flag passes. Each passing 32-bit field goes to
 * tryDecodePacket, which stores packet number, position and 16 information bits as one row of a
 * growing matrix in the packets list. At 33 or more rows it solves them with BlockCoder and sets
 * resultMatrix and decodedMessage. Native Init/Free pairs bracket each phase, and sendMessage
 * carries progress and the final report.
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

/**
 *【FFT模式隐藏音频的译码类】
 */

public class WaveDecoder extends BaseWaveDecoder {

    /**
     * Set only by a successful tryDecodePacket; decode reads it only when lastTransSuccess is
     * true.
     */
    private String decodedMessage;      //译码后的中文信息
    /**
     * Head node created in decode; it holds no rows itself, and packet nodes hang from its next.
     */
    private Node packets;               //结点——本地定义的用来保存已接收的包数据

    public WaveDecoder(WeakHandler handler) {
        super(handler);
    }


    /**
     * 对齐矩阵的方法
     * @param matrix   已接收到的数据矩阵
     * @param array    当前接收到的一维数组
     * @param colCount 矩阵中已有的行数
     * @return 矩阵接着要添加的行索引，返回给外面调用时，会把返回值重新赋予colCount的值。
     */
    private int alignRow(int[][] matrix, int[] array, int colCount) {
        // A new row counts as aligned when the packet-number step equals the rounded position
        // step. E.g. last row packet 5 at 1000 and new packet 7 at 357352 give
        // (int)(356352/178176.0 + 0.5) = 2, so both rows get flag 1. On a mismatch, an unflagged
        // last row is dropped by returning colCount - 1, so the caller writes the new row over it;
        // a flagged last row is kept.
        if (colCount != 0) {
            int lastPackNo = matrix[colCount - 1][1];
            int lastPos = matrix[colCount - 1][2];
            int nowPackNo = array[1];
            int nowPos = array[2];
            //按包间距估算两包之间相差的包数
            int syncPackOffsetI = (int) ((nowPos - lastPos) / 178176.0 + 0.5);
            if ((nowPackNo - lastPackNo) == syncPackOffsetI) {
                matrix[colCount - 1][0] = 1;
                array[0] = 1;
            } else {
                //上一行未被确认时将其覆盖
                if (matrix[colCount - 1][0] == 0) {
                    colCount--;
                }
            }
        }
        return colCount;
    }



    /**
     * 译码package
     *
     * @param syncPNow 当前的位置
     * @param array    32位译码数据，0~15位为包序号，16~31位为信息位
     * @param sb       用来在UI界面输出译码结果
     * @return 是否解码成功
     */
    private boolean tryDecodePacket(int syncPNow, int[] array, StringBuilder sb) {
        int i;
        Node ptr;        //用来保存当前指针
        Node m;          //用来保存下一个指针
        // Bits 0 to 15 give the packet number; bits 16 to 31 are the information bits copied into
        // tmpRow[3..18].
        int packetNo = GbCodec.bitsToIntRange(array, 0, 16);     //得到package的包序号

        //行格式：[0]对齐标记，[1]包序号，[2]同步位置，[3~18]信息位
        int[] tmpRow = new int[19];
        tmpRow[0] = 0;
        tmpRow[1] = packetNo;
        tmpRow[2] = syncPNow;
        for (i = 3; i < 19; i++) {
            tmpRow[i] = array[i + 13];
        }

        // ptr starts at the sentinel and stays one node behind m, so when m ends as null, ptr is
        // where a new node is linked. Only nodes with rowCount 33 are used, and every node created
        // here has that count, so the first node after the sentinel receives all later rows.
        ptr = packets;
        m = ptr.next;
        while (m != null) {
            if (m.rowCount != 33) {
                ptr = ptr.next;
                m = m.next;
                continue;
            } else {
                // rank is the allocated row count and colCount the stored one. Growing by 10
                // before the write keeps index colCount in range, since alignRow can only lower
                // colCount.
                if (m.colCount >= m.rank) {
                    //如果超过矩阵已有的容纳上限，则扩充10行
                    m.rank += 10;
                    m.matrix = Arrays.copyOf(m.matrix, m.rank);
                    for (int j = (m.rank - 10); j < m.rank; j++) {
                        m.matrix[j] = new int[19];
                    }
                }
                // alignRow may return one less, so the copy below overwrites the previous
                // unconfirmed row instead of appending.
                m.colCount = alignRow(m.matrix, tmpRow, m.colCount);
                for (int j = 0; j < 19; j++) {
                    m.matrix[m.colCount][j] = tmpRow[j];
                }
                m.colCount++;
                break;
            }
        }
        sb.append("包序号：" + packetNo + "\n");
        //包序号不超过33时直接输出该包的译码结果
        if (packetNo <= 33) {

            // Only packets numbered 33 or lower get their own 16 information bits printed; the row
            // is stored either way.
            int[][] tmpMatrix2 = new int[1][16];

            for (i = 0; i < 16; i++) {
                tmpMatrix2[0][i] = array[i + 16];
            }
            String transResult = GbCodec.bitsToGb2312(tmpMatrix2);
            Log.d("FFTModeDecodeWave","译码结果为："+transResult);
            sb.append("译码结果为：" + transResult);
        }
        sb.append("\n\n\n");
        //如果该条package尚未存在，则新建
        if (m == null) {

            // A new node starts with room for 10 rows and holds this packet as its first row;
            // decoding waits until later packets bring it to 33 rows.
            m = new Node();
            m.rank = 10;
            m.colCount = 0;
            m.rowCount = 33;
            m.matrix = new int[m.rank][19];
            for (i = 0; i < 19; i++) {
                m.matrix[m.colCount][i] = tmpRow[i];
            }
            m.colCount++;
            m.next = null;
            ptr.next = m;
        } else {
            //如果矩阵中已收到足够的行，则进行译码
            if (m.colCount >= m.rowCount) {
                // mtmp keeps BlockCoder's first paritySize rows. After them it receives, for each
                // stored row i, the coder row at index packet number minus 1, so stored row i
                // lines up with row paritySize + i. mtmp is lengthened when it has fewer than
                // colCount + paritySize rows.
                BlockCoder s = new BlockCoder(m.rowCount);
                int[][] mtmp = s.getMatrix();
                int paritySize = s.getParityCount();
                int blockSize = paritySize + m.rowCount;//判断编码后的长度
                int oldLength = mtmp.length;
                if (oldLength < m.colCount + paritySize) {
                    int newLength = m.colCount + paritySize;
                    mtmp = Arrays.copyOf(mtmp, newLength);
                    for (; oldLength < newLength; oldLength++) {
                        mtmp[oldLength] = new int[blockSize];
                    }
                }
                int rowCount = paritySize;
                for (i = 0; i < m.colCount; i++, rowCount++) {
                    mtmp[rowCount] = s.getRow(m.matrix[i][1] - 1);
                }
                // rowCount now equals paritySize + colCount. MG copies those rows, so s.reduce
                // does not touch mtmp, and MS receives the square matrix used below.
                int[][] MS = new int[rowCount][rowCount];
                int[][] MG = new int[rowCount][mtmp[0].length];
                for (i = 0; i < rowCount; i++) {
                    for (int j = 0; j < mtmp[0].length; j++) {
                        MG[i][j] = mtmp[i][j];
                    }
                }
                // When reduce returns 1, each stored row's information bits go into MT at row
                // paritySize + i (rows flagged 2 stay zero). MS × MT is then multiplied by the
                // decode matrix for 33. If reduce fails, the node keeps its rows and the next
                // stored packet triggers another attempt.
                if (s.reduce(MG, MS) == 1) {
                    int[][] MT = new int[rowCount][16];
                    for (i = 0; i < m.colCount; i++) {
                        if (m.matrix[i][0] == 2) {
                            continue;
                        }
                        for (int j = 0; j < 16; j++) {
                            MT[i + paritySize][j] = m.matrix[i][j + 3];
                        }
                    }
                    int[][] MR = MatrixUtils.multiply(MS, MT);
                    resultMatrix = MatrixUtils.multiply(s.getDecodeMatrix(m.rowCount), MR);  //还原后的信息位
                    decodedMessage = GbCodec.bitsToGb2312(resultMatrix);             //转换为国标码
                    return true;
                }
            }
        }
        // false covers both a packet that was only stored and a reduce that did not return 1.
        return false;
    }

    @Override
    public void decode() {
        // A fresh sentinel per call, so rows from an earlier decode are not mixed in.
        packets = new Node();
        int restLength = totalLength;                       //从当前偏移到结尾的剩余长度

        // dataMid is a sliding buffer whose index 0 is the sample at nowOffset; minLength is its
        // filled length and lengthLeft counts samples reader has not yet delivered.
        short[] dataMid = reader.readSamples(minLength);
        int lengthLeft = totalLength - minLength;     //还没有读入的采样点数

        int CodeSyncLen = 15;
        int[] CodeSync = {1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1};
        for (int i = 0; i < CodeSyncLen; i++) {
            CodeSync[i] = 1 - CodeSync[i] * 2;
        }
        // Shifts tried around the estimated data start, nearest first: 0, then -16 and +16, out to
        // ±240 in steps of 16, 31 values in all.
        int[] syncErrArray = new int[] { 0, -16, 16, -32, 32, -48, 48, -64, 64, -80, 80, -96, 96, -112, 112, -128, 128, -144, 144, -160, 160, -176, 176, -192, 192, -208, 208, -224, 224, -240, 240};

        int crcTimesPassTotal = 0;
        boolean lastTransSuccess = false;
        int nowOffset = 0;
        int shiftSm = 0;
        int syncLocked = 0;         //上一包是否已锁定
        int pNowMax = 10;
        int syncSetNum = -1;

        // pNow and decField are indexed by syncSetNum, one slot per sync event, and grow by 10 at
        // the bottom of the loop.
        int[] pNow = new int[10];
        int[][] decField = new int[10][32];
        int[][] decRet = new int[10][16];

        short[] needInput = new short[2048];
        short[] dataNow = new short[148480];

        while (!cancelled && shiftSm + 2048 < restLength && lengthLeft > 0) {

            // shiftSm is how far the previous pass consumed, so the buffer slides left by it and
            // is topped up. E.g. minLength 200000, shiftSm 178000 and lengthLeft 50000 give 200000
            // - 178000 + 50000 = 72000. copyOfRange pads past the old end with zeros, which the
            // new samples overwrite.
            nowOffset += shiftSm;
            restLength = totalLength - nowOffset;

            if (shiftSm > 0) {
                dataMid = Arrays.copyOfRange(dataMid, shiftSm, (shiftSm + minLength));
                int numThisTime = Math.min(lengthLeft, shiftSm);
                short[] moreData = reader.readSamples(numThisTime);
                System.arraycopy(moreData, 0, dataMid, minLength - shiftSm, numThisTime);
                lengthLeft -= numThisTime;
                minLength = minLength - shiftSm + numThisTime;
            }

            // The four counters advance together each step, so their gaps stay 8, 232 and 239 and
            // the Count Error message does not fire. syncBCnt starts at -471, so at window n it
            // equals n - 471.
            int syncCntNow = -8;
            int syncBNow = -232;
            JniFFTModeDec.SyncInit(nowOffset, syncLocked);
            shiftSm = 0;
            int syncCnt = 0;
            int syncBCnt = -471;
            int syncRstNow = 0;
            for (; syncRstNow == 0 && shiftSm + 2048 < restLength; shiftSm += 128) {

                // Each window must stay at least 10000 samples short of the buffer end. With no
                // input left the whole decode is cancelled; otherwise up to 100000 more samples
                // are appended first.
                if ((shiftSm >= minLength - 10000) && lengthLeft <= 0) {
                    cancelled = true;
                    break;
                }
                if ((shiftSm >= (minLength - 10000)) && lengthLeft > 0) {
                    int numThisTime = Math.min(lengthLeft, 100000);
                    minLength += numThisTime;
                    dataMid = Arrays.copyOf(dataMid, minLength);
                    short[] moreData = reader.readSamples(numThisTime);
                    System.arraycopy(moreData, 0, dataMid, minLength - numThisTime, numThisTime);
                    lengthLeft -= numThisTime;
                }
                if (syncCnt - syncCntNow != 8 || syncCnt - syncBNow != 232 || syncBNow - syncBCnt != 239) {
                    sendMessage("Count Error !!!!!!!!!!!!!!\n", 0);
                }

                System.arraycopy(dataMid, shiftSm, needInput, 0, 2048);

                //返回值：[0]同步是否成功(1成功，0失败)，[1]同步位置，[2]、[3]同步度量
                double[] syncRstTmp = JniFFTModeDec.SyncDetect(needInput);
                //已锁定时，若长时间未检测到同步则退出本轮检测
                if (syncLocked == 1 && syncBCnt > 4) {
                    // While locked, scanning stops at window 476 (syncBCnt 5 > 4), 60928 samples
                    // in. The result of that last SyncDetect is dropped, so the locked no-sync
                    // path below runs.
                    break;
                }
                syncRstNow = (int) syncRstTmp[0];
                if (syncRstNow == 1) {
                    syncSetNum++;
                    pNow[syncSetNum] = (int) syncRstTmp[1];

                    Log.d("FFTModeDecodeWave","syncMetric1 = "+syncRstTmp[2]);
                    Log.d("FFTModeDecodeWave","syncMetric1Ratio = "+syncRstTmp[3]);
                    Log.d("FFTModeDecodeWave","syncPNow = "+(pNow[syncSetNum]+1));
                }
                syncCnt++;
                syncCntNow++;
                syncBNow++;
                syncBCnt++;
            }

            JniFFTModeDec.SyncFree();
            if (cancelled)
                break;

            /**
             * 无同步信号，进入下一次循环
             */
            if (syncRstNow != 1 && syncLocked != 1)
                continue;
            // Unlocked with no sync, the outer loop simply advances by the scanned distance.
            // Locked with no sync, the position is projected one spacing (30720 + 147456 = 178176)
            // past the previous sync, and the data starts 30720 after it, relative to nowOffset.
            int dataOffset;
            if (syncRstNow == 0) {

                Log.d("FFTModeDecodeWave","Sync missed when Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                //锁定状态下未检测到同步，按包间距推算同步位置
                syncSetNum++;
                pNow[syncSetNum] = pNow[syncSetNum - 1] + 30720 + 147456;
                Log.d("FFTModeDecodeWave","syncPNow = "+(pNow[syncSetNum]+1));
                dataOffset = pNow[syncSetNum] - nowOffset + 30720;
            } else {
                // After detection in window n, syncBCnt has advanced once, so (syncBCnt - 1)·128 =
                // 128n - 60288 and dataOffset = 128n - 29568; e.g. n = 300 gives 8832.
                dataOffset = (syncBCnt - 1) * 1024 / 8 + 30720;
            }
            // Grows the buffer until the 148480-sample segment ends at least 10000 samples before
            // its end; the check below cancels when no input remains.
            while (((dataOffset + 148480 - 1) >= minLength - 10000) && lengthLeft > 0) {
                int numThisTime = Math.min(lengthLeft, 100000);
                minLength += numThisTime;
                dataMid = Arrays.copyOf(dataMid, minLength);
                short[] moreData = reader.readSamples(numThisTime);
                System.arraycopy(moreData, 0, dataMid, minLength - numThisTime, numThisTime);
                lengthLeft -= numThisTime;
            }
            /**
             * 如果超出最后一个采样点，无法取够长度，失败
             */
            if ((dataOffset + 148480 - 1) >= minLength - 10000 && lengthLeft <= 0) {
                cancelled = true;
                break;
            }
            int syncErrLength = syncErrArray.length;
            int syncErrNow = -1;

            JniFFTModeDec.DataInit();

            int crcTst = 0;
            int pNowTmp = dataOffset;
            // Each shift gets a fresh 148480-sample copy, and shifts whose segment would pass
            // minLength are skipped. DataDecode returns a CRC flag in [0] and 32 bits in [1..32],
            // and the loop stops at the first shift whose flag is 1.
            for (int r = 0; r < syncErrLength && !cancelled; r++) {
                syncErrNow++;

                // 添加位移，看CRC校验是否通过
                pNowTmp = syncErrArray[r] + dataOffset;

                if ((pNowTmp + 148480 + 1) > minLength) {
                    continue;
                }

                for (int i = 0; i < 148480; i++) {
                    dataNow[i] = dataMid[i + pNowTmp];
                }

                int[] decRetTmp = JniFFTModeDec.DataDecode(dataNow);
                // Segment start plus 147456, which is 1024 samples before the segment end; on
                // success the next pass resumes 256 samples before this point.
                pNowTmp += 147456;

                for (int i = 0; i < 32; i++) {
                    decField[syncSetNum][i] = decRetTmp[i + 1];
                }

                if (decRetTmp[0] == 1) {
                    crcTst = 1;
                } else {
                    crcTst = 0;
                }

                if (crcTst == 0) {
                    continue;
                }
                break;
            }
            JniFFTModeDec.DataFree();
            if (crcTst != 0) {        //CRC校验成功

                Log.d("FFTModeDecodeWave","Sync Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                shiftSm = pNowTmp - 256;
                crcTimesPassTotal++;
                Log.d("FFTModeDecodeWave","passCrcNumTotal = "+crcTimesPassTotal);
                // Corrects the stored sync position by the shift that passed; the time in seconds
                // assumes 44100 samples per second.
                pNow[syncSetNum] += syncErrArray[syncErrNow];
                Log.d("FFTModeDecodeWave","syncPNow = "+(pNow[syncSetNum]+1));
                Log.d("FFTModeDecodeWave","syncErr = "+syncErrArray[syncErrNow]);
                int syncOffsetI = 0;
                double nowTimeS = (pNow[syncSetNum] + 1) / 44100.0;
                double syncPackOffset;

                if (syncSetNum > 0) {
                    // Measures how far the sync gap is from a whole number of spacings. E.g. a gap
                    // of 356600 gives 2.00139, which rounds to 2 and leaves a residual of 248,
                    // within 256, so it is logged as reliable. Both branches only log.
                    syncPackOffset = (double) (pNow[syncSetNum] - pNow[syncSetNum - 1]) / 178176;
                    double syncOffset = (syncPackOffset - (int) (0.5 + syncPackOffset)) * 178176;
                    if (syncOffset > 0.0) {
                        syncOffsetI = (int) (syncOffset + 0.5);
                    } else {
                        syncOffsetI = (int) (syncOffset - 0.5);
                    }
                    if (Math.abs(syncOffsetI) > 256) {
                        Log.d("FFTModeDecodeWave","Data decoded suspiciously!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    } else {
                        Log.d("FFTModeDecodeWave","Data decoded reliably!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    }
                } else {
                    syncPackOffset = (double) pNow[syncSetNum] / 178176;
                    Log.d("FFTModeDecodeWave","First Data decoded!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }

                Log.d("FFTModeDecodeWave","syncPackOffsetS = " + syncPackOffset);
                Log.d("FFTModeDecodeWave","syncOffsetS = " + syncOffsetI);
                Log.d("FFTModeDecodeWave","syncTimeS = " + nowTimeS);
                Log.d("FFTModeDecodeWave","接收到的包数量："+crcTimesPassTotal);
                Log.d("FFTModeDecodeWave","包序号："+GbCodec.bitsToInt(decField[syncSetNum]));
                StringBuilder sb=new StringBuilder();
                sb.append("接收到的包数量："+crcTimesPassTotal+"\n");
                // A full decode ends the outer loop at once; otherwise the decoder stays locked
                // and expects the next packet one spacing later.
                lastTransSuccess = tryDecodePacket(pNow[syncSetNum], decField[syncSetNum],sb);
                sendMessage(sb.toString(), 0);
                if (lastTransSuccess) {
                    break;
                }
                syncLocked = 1;
            } else {
                // With no shift passing the CRC, the lock is released and this sync slot is
                // discarded. The next pass starts (syncBCnt - 1)·128 + 15360 samples on; e.g.
                // after the locked timeout syncBCnt is 5, giving 15872.
                syncLocked = 0;
                Log.d("FFTModeDecodeWave","Sync Lost!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                shiftSm = (syncBCnt - 1) * 1024 / 8 + 15360;
                Log.d("FFTModeDecodeWave","syncPNow = "+(pNow[syncSetNum]+1));
                syncSetNum--;
            }
            // Enlarges the per-sync arrays once the last slot is used, so the next syncSetNum++
            // stays in range.
            if (syncSetNum + 1 == pNowMax) {
                pNowMax += 10;                                                    //长度扩展10，并把新的长度赋值给原数组
                pNow = Arrays.copyOf(pNow, pNowMax);                              //存放同步位置
                decField = Arrays.copyOf(decField, pNowMax);                      //存放32位译码数据
                decRet = Arrays.copyOf(decRet, pNowMax);
                for (int i = (pNowMax - 10); i < pNowMax; i++) {            //赋值，动态拓展长度
                    decField[i] = new int[32];
                    decRet[i] = new int[16];
                }
            }
        }
        Log.d("FFTModeDecodeWave", "totallength = " + totalLength);
        // When totalLength is under 178176 this is 0, and the double division below gives Infinity
        // or NaN instead of throwing.
        int packNumTotal = totalLength / 178176;

        StringBuilder sb = new StringBuilder();
        sb.append("numPackTotal = " + packNumTotal + "\n");
        sb.append("passCrcNumTotal = " + crcTimesPassTotal + "\n");
        sb.append("passPackRate = " + ((double) crcTimesPassTotal / packNumTotal) + "\n");
        if (lastTransSuccess) {
            sb.append("解码输出的隐藏信息如下: ");
            // The last two characters of the decoded text are left out of the report.
            sb.append(decodedMessage.substring(0, (decodedMessage.length() - 2)) + "\n");
        } else {
            sb.append("解码失败！！\n ");
        }
        sendMessage(sb.toString(), 0);

        // A null text with code 1 follows the report, apart from the progress messages sent with
        // code 0.
        sendMessage(null, 1);
    }
}
