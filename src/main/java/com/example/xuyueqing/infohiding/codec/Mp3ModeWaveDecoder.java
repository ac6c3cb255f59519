/*
 * Recovers hidden text from recorded samples: native JniMP3ModeDec routines locate and read
 * packets, and enough packets are then combined by block decoding. decode() moves 1152-sample
 * frames through the buffer in 144-sample steps until a sync is detected. Once locked, it instead
 * predicts the sync one packet (61056 samples) after the last one. It then tries nearby start
 * offsets until the packet passes CRC. decodePacket files each passing packet in a per-sync group
 * under syncList and, once a group holds as many packets as its sync value, solves for the payload
 * into decodedText. getInstance keeps one instance until reset.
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

public class Mp3ModeWaveDecoder extends BaseWaveDecoder{

    private static WeakHandler sharedHandler;
    private static Mp3ModeWaveDecoder instance = null;
    /**
     * Width of the sync field at the start of each packet; its value times repeatFactor is the
     * number of packets a group needs before decoding.
     */
    private static int headerBits = 6;
    /**
     * Each packet carries 16 header bits: headerBits sync bits followed by seqBits sequence-number
     * bits, 6 + 10 here.
     */
    private static int seqBits = 16 - headerBits;
    private static int repeatFactor = 2;
    /**
     * With the values above this is 2^10 × 2 − 1 = 2047.
     */
    private static int maxSeq = (int)Math.pow(2,seqBits)*repeatFactor-1;

    /**
     * Set only when decodePacket succeeds; decode() prints it, without its last two characters,
     * when packSnFound is true.
     */
    private String decodedText;
    /**
     * Head node holding no data. Each later node collects the packets of one sync value: rowCount
     * is the sync, matrix holds rows of 19 ints, colCount is the rows used and rank the rows
     * allocated. A new list is made at the start of every decode().
     */
    private Node syncList;

    private Mp3ModeWaveDecoder(WeakHandler handler){
        super(handler);
    }

    /**
     * 比较当前同步信息与前一条记录：若包序号之差与位置之差（按每包61056个采样点）一致，
     * 两条记录都标记为1；否则若前一条未被标记，则当前记录覆盖前一条
     * @return 当前记录的写入位置
     */
    private int mergeSyncEntry(int[][] sy, int[] syncNow, int sp) {
        if (sp != 0) {
            int prevSequence = sy[sp-1][1];
            int prevPosition = sy[sp-1][2];
            int positionDiff = syncNow[2] - prevPosition;
            int sequenceDiff = syncNow[1] - prevSequence;
            // The position gap is rounded to whole packets: a gap of 122100 samples gives
            // 122100/61056 + 0.5 ≈ 2.50, truncated to 2, so a sequence gap of 2 confirms both
            // entries.
            boolean spacingMatches = (sequenceDiff == (int)((double)positionDiff/61056+0.5));

            if(spacingMatches){
                sy[sp-1][0] = 1;
                syncNow[0] = 1;
            }

            // The caller writes the current entry at the returned index, so stepping back here
            // overwrites the unconfirmed previous entry in place.
            if (sy[sp-1][0] == 0) sp--;
        }
        return sp;
    }

    /**
     * The handler is used only when the instance is first created; later calls return the existing
     * decoder and ignore their argument until reset() clears it.
     */
    public static Mp3ModeWaveDecoder getInstance(WeakHandler handler) {
        if (instance == null) {
            synchronized(Mp3ModeWaveDecoder.class) {
                if (instance == null) {
                    sharedHandler = handler;
                    instance = new Mp3ModeWaveDecoder(sharedHandler);
                }
            }
        }
        return instance;
    }

    /**
     * 将解出的packet记入同步表；同一同步数的packet达到要求数量后进行纠错译码
     * @param mp3PNowSyncChosen 该packet的同步位置
     * @return 是否已译出隐藏信息
     */
    private boolean decodePacket(int mp3PNowSyncChosen, int[] packetMessage, StringBuilder sb){
        int i;
        int packSN;
        // Row layout stored per packet: [0] confirmation flag, [1] sequence number, [2] sync
        // position, [3..18] the 16 payload bits copied from packetMessage[16..31].
        int[] hold = new int[19];
        int[][]  sourceWordBin;//有效信源消息位
        int sync;//同步信息

        Node p = syncList;
        Node q = p.next;
        BlockCoder blockCoder;
        int[][] brr;
        int G;
        int n, k;
        int rowNum;
        int[][] errDetectedWordBin;
        int s;
        int codeNum;
        boolean success = false;
        // Sync is the header value times repeatFactor, e.g. header bits reading 5 give 10, meaning
        // ten packets are needed; with no header bits a fixed 33 is used.
        if(headerBits > 0)
            sync = repeatFactor*GbCodec.bitsToIntRange(packetMessage, 0, headerBits);
        else
            sync = 33;
        // Header values 0 and 1 give syncs 0 and 2, which are rejected before anything is stored.
        if(sync<4) return false;
        packSN = GbCodec.bitsToIntRange(packetMessage, headerBits, headerBits+seqBits);//packet的序列号信息
        hold[0] = 0;
        hold[1] = packSN;
        hold[2] = mp3PNowSyncChosen;
        for(i=3;i<19;i++){
            hold[i] = packetMessage[13+i];
        }

        // p trails q by one node, so if no group matches, p ends at the last node and the new
        // group is appended after it.
        while(q != null){
            if(q.rowCount == sync)
            {
                // 插入的数据超出了容器大小，进行扩容
                if(q.colCount >= q.rank) {
                    q.rank = q.rank + 10;
                    q.matrix = Arrays.copyOf(q.matrix, q.rank);
                    for(int j=q.rank-10;j<q.rank;j++)
                    {
                        q.matrix[j] = new int[19];
                    }
                }

                q.colCount = mergeSyncEntry(q.matrix,hold,q.colCount);

                for(i=0;i<19;i++){
                    q.matrix[q.colCount][i] = hold[i];
                }

                q.colCount++;

                break;
            }

            p = p.next;
            q = q.next;
        }
        sb.append("包序号："+packSN+"\n");
        // For sequence numbers up to the sync value, the 16 payload bits are also converted to
        // text on their own and added to the progress report.
        if(packSN <= sync)
        {
            int[][] errDetectedWordDec = new int[1][16];
            System.arraycopy(packetMessage, 16, errDetectedWordDec[0], 0, 16);

            String m = GbCodec.bitsToGb2312(errDetectedWordDec);
            Log.d("MP3ModeWaveDecode","译码结果为：" + m);

            sb.append("译码结果为："+m);

        }
        sb.append("\n\n\n");
        if(q == null){//如果没有匹配的同步数，就为当前packet建立新的sync表
            q = new Node();
            q.rank = 10;
            q.colCount = 0;
            q.rowCount = sync;
            q.matrix = new int[q.rank][19];
            for(i=0;i<19;i++){
                q.matrix[q.colCount][i] = hold[i];
            }
            q.colCount++;
            q.next = null;
            // Since sync is at least 4, a one-packet group is never ready, so no decoding is tried
            // for it on this call.
            p.next = q;
        }else {//否则对q中已收集的packet进行纠错译码
            if(q.colCount>=q.rowCount)//如果selected数量大于等于同步数
            {
                // The BlockCoder built for this group size supplies the first G rows of the
                // system; n = G + rowCount is the row width used for any rows added below.
                blockCoder = new BlockCoder(q.rowCount);
                brr = blockCoder.getMatrix();
                G = blockCoder.getParityCount();
                n = G+q.rowCount;
                k = brr.length;

                // Grows the row list to hold the G fixed rows plus one row per collected packet,
                // e.g. G = 3 and 12 packets need 15 rows.
                if(k<q.colCount+G)
                {
                    int newLen = q.colCount+G;
                    brr = Arrays.copyOf(brr, newLen);
                    for(i=k;i<newLen;i++)
                    {
                        brr[i] = new int[n];
                    }
                }

                for(codeNum = 0; codeNum < q.colCount; codeNum++)
                {
                    // Each packet contributes the BlockCoder row for its sequence number, looked
                    // up one-based, placed after the G fixed rows in collection order.
                    brr[codeNum+G] = blockCoder.getRow(q.matrix[codeNum][1]-1);
                }
                rowNum = codeNum+G;
                errDetectedWordBin = new int[rowNum][rowNum];
                sourceWordBin = new int[rowNum][brr[0].length];
                for(i = 0; i<rowNum; i++)
                {
                    for(int j=0;j<brr[0].length;j++) {
                        sourceWordBin[i][j] = brr[i][j];
                    }
                }

                // reduce works on a copy, so brr stays intact, and it fills errDetectedWordBin;
                // only a result of 1 lets the payload be solved.
                s = blockCoder.reduce(sourceWordBin, errDetectedWordBin);
                if(s == 1){

                    sourceWordBin = new int[rowNum][16];

                    // The payload matrix lines up with the rows of sourceWordBin: packet rows sit
                    // at codeNum+G with their 16 bits, while the G leading rows and any rows
                    // flagged 2 stay zero.
                    for(codeNum = 0; codeNum < q.colCount; codeNum++)
                    {
                        if(q.matrix[codeNum][0] != 2) {
                            for(i = 0; i < 16; i++)
                            {
                                sourceWordBin[codeNum+G][i] = q.matrix[codeNum][i+3];
                            }
                        }
                    }

                    // The reduction result is applied to the payload rows, then the decode matrix
                    // for this group size maps them to the hidden bits, kept in the inherited
                    // resultMatrix and turned into GB2312 text.
                    sourceWordBin = MatrixUtils.multiply(errDetectedWordBin, sourceWordBin);
                    resultMatrix = MatrixUtils.multiply(blockCoder.getDecodeMatrix(q.rowCount), sourceWordBin);
                    decodedText = GbCodec.bitsToGb2312(resultMatrix);
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Clears the singleton and its handler so the next getInstance call builds a new decoder with
     * the handler it is given.
     */
    public static void reset() {
        sharedHandler = null;
        instance = null;
    }

    public static WeakHandler getHandler(){
        return sharedHandler;
    }

    @Override
    public void decode() {
        syncList = new Node();
        // Starts with minLength samples in memory; samplesLeftNum counts what the reader still
        // holds, and mp3PNowMod the samples from the current base position to the end.
        int sampleCount = minLength;
        int mp3PNowMod = totalLength;
        short[] mp3Samples = reader.readSamples(sampleCount);
        int samplesLeftNum = totalLength - sampleCount;
        int readRemainingSamples;
        JniMP3ModeDec.LameInit(totalLength,channelCount,sampleRate);
        // Search offsets around the predicted packet start, tried nearest first in 16-sample steps
        // out to ±160: 21 candidates.
        int[] countSyncSearchMatrix = new int[]{0, -16, 16, -32, 32, -48, 48, -64, 64, -80, 80, -96, 96, -112, 112, -128, 128, -144, 144, -160, 160};
        int passPackNum = 0;
        boolean packSnFound = false;
        int currentMP3PNow = 0;
        short[][] mp3TempSamples = new short[2][1152];
        int mp3PNow = 0;
        // Set to 1 after a packet passes CRC; while locked, a scan that finds no sync within a
        // fixed number of steps falls back to predicting the sync position.
        int syncLocked = 0;
        // syncPList, packetMessage and headerTail are sized syncPSelectedNum and grow by 10
        // together; packetNum indexes the newest packet and starts at -1.
        int syncPSelectedNum = 10;
        int packetNum = -1;
        int[] syncPList = new int[10];
        int[][] packetMessage = new int[10][32];
        int[][] headerTail = new int[10][16];

        while(!cancelled && currentMP3PNow + 1152 < mp3PNowMod)
        {
            // currentMP3PNow is where the previous pass stopped, relative to the buffer start, so
            // adding it moves the absolute base mp3PNow forward.
            mp3PNow += currentMP3PNow;
            mp3PNowMod = totalLength - mp3PNow;

            // 丢弃已处理的采样并补足缓冲区
            if(currentMP3PNow > 0){
                // Slides the buffer so index 0 is the new base and refills the freed tail. For
                // example, sampleCount 200000, offset 60000 and 30000 samples left reads 30000
                // into index 140000 and leaves sampleCount at 170000.
                mp3Samples = Arrays.copyOfRange(mp3Samples, currentMP3PNow, sampleCount + currentMP3PNow);
                readRemainingSamples = Math.min(samplesLeftNum,currentMP3PNow);
                System.arraycopy(reader.readSamples(readRemainingSamples),0,mp3Samples,sampleCount-currentMP3PNow,readRemainingSamples);
                samplesLeftNum = samplesLeftNum - readRemainingSamples;
                sampleCount = sampleCount - currentMP3PNow + readRemainingSamples;
            }

            // countT, countTDelayed and frameIndex start 32 and 239 apart and are incremented
            // together; frameIndex starts at -271, so it first exceeds 4 after 276 steps.
            int countTDelayed = -32;
            JniMP3ModeDec.SyncInit(mp3PNow,syncLocked);
            int countT = 0;
            int frameIndex = -271;
            int syncErr = 0;
            int mp3PCalPre = 0;

            // Each step advances 144 samples; the scan ends as soon as the detector reports a sync
            // or the next frame would pass the end.
            for(currentMP3PNow = 0; syncErr == 0 && currentMP3PNow + 1152 < mp3PNowMod; currentMP3PNow += 144)
            {
                // When the scan is within 10000 samples of the buffered end and nothing is left to
                // read, the whole decode stops.
                if (currentMP3PNow >= sampleCount - 10000 && samplesLeftNum <= 0) {
                    cancelled = true;
                    break;
                }
                if(currentMP3PNow >= sampleCount - 10000 && samplesLeftNum > 0){
                    readRemainingSamples = Math.min(samplesLeftNum,100000);
                    sampleCount = sampleCount + readRemainingSamples;
                    mp3Samples = Arrays.copyOf(mp3Samples, sampleCount);
                    System.arraycopy(reader.readSamples(readRemainingSamples),0,mp3Samples,sampleCount-readRemainingSamples,readRemainingSamples);
                    samplesLeftNum = samplesLeftNum - readRemainingSamples;
                }

                // 三个计数器同步递增，间隔应保持不变
                if(countT - countTDelayed != 32 || countTDelayed - frameIndex != 239)
                    sendMessage("Count Error !!!!!!!!!!!!!!\n",0);
                System.arraycopy(mp3Samples,currentMP3PNow,mp3TempSamples[0],0,1152);
                // The first call passes the full 1152-sample frame; later calls pass the 144
                // samples advanced since the previous call.
                if(currentMP3PNow == mp3PCalPre)
                {
                    JniMP3ModeDec.decodeFrameData(mp3TempSamples, 1152);
                }else{
                    JniMP3ModeDec.decodeFrameData(mp3TempSamples, currentMP3PNow - mp3PCalPre);
                }

                double[] mp3Sync = JniMP3ModeDec.SyncDetect();
                // When locked, scanning stops at frameIndex 5, i.e. after 276 steps or 39744
                // samples, before this step's result is read, so syncErr keeps the previous step's
                // value.
                if(syncLocked == 1 && frameIndex > 4){
                    break;
                }
                syncErr=(int)mp3Sync[0];

                // A detected sync is recorded in a new packet slot, and the nonzero syncErr ends
                // the scan.
                if(syncErr == 1){//找到匹配
                    packetNum++;
                    syncPList[packetNum] = (int)mp3Sync[1];
                    Log.d("MP3ModeWaveDecode","syncMetric1 = "+mp3Sync[2]);
                    Log.d("MP3ModeWaveDecode","syncMetric1Ratio = "+mp3Sync[3]);
                    Log.d("MP3ModeWaveDecode","syncPNow = "+(syncPList[packetNum]+1));
                }

                countT++;
                countTDelayed++;
                frameIndex++;
                mp3PCalPre = currentMP3PNow;
            }
            JniMP3ModeDec.SyncFree();
            if(cancelled) break;
            // If no sync was detected and decoding is not locked, the next pass resumes where this
            // scan stopped.
            if(syncErr != 1 && syncLocked != 1) continue;

            int currentP;
            if (syncErr == 0){
                Log.d("MP3ModeWaveDecode","Sync missed when Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                //锁定状态下未检测到同步时，按一个包的长度推算下一个同步位置
                packetNum++;
                // Predicts the missed sync one packet length (61056 samples) after the previous
                // one; currentP turns it into a buffer index plus 5760.
                syncPList[packetNum] = syncPList[packetNum-1]+61056;
                Log.d("MP3ModeWaveDecode","syncPNow = "+(syncPList[packetNum]+1));
                currentP = syncPList[packetNum]-mp3PNow + 5760;
            }else{
                // Frame-based start: (frameIndex − 1) × 144 + 5760, e.g. frameIndex 10 gives 9 ×
                // 144 + 5760 = 7056.
                currentP = (frameIndex-1)*2*576/8+5760;
            }

            Log.e("MP3ModeWaveDecode","CURRENTP IS "+currentP);

            // Reads in 100000-sample chunks until the buffer covers the packet end plus the
            // 10000-sample margin, or the reader is empty.
            while(currentP+55297>=sampleCount-10000 && samplesLeftNum > 0){
                readRemainingSamples = Math.min(samplesLeftNum,100000);
                sampleCount = sampleCount + readRemainingSamples;
                mp3Samples = Arrays.copyOf(mp3Samples, sampleCount);
                System.arraycopy(reader.readSamples(readRemainingSamples),0,mp3Samples,sampleCount-readRemainingSamples,readRemainingSamples);
                samplesLeftNum = samplesLeftNum - readRemainingSamples;
            }

            if (currentP+55297>=sampleCount-10000 && samplesLeftNum <= 0) {
                cancelled = true;
                break;
            }

            // 在同步位置附近按偏移表逐个尝试解码，直到通过CRC
            int searchIndex = -1;
            boolean syncPassCRC = false;
            int mp3PMod = currentP;
            for (int i = 0; i < countSyncSearchMatrix.length; i++) {
                searchIndex++;
                mp3PMod = countSyncSearchMatrix[i] + currentP;
                // Only offsets whose 55297-sample span fits in the remaining samples are decoded.
                // messagePass[0] is the CRC result and [1..32] the packet bits, which overwrite
                // this slot on each try.
                if(mp3PMod+55296+1<=mp3PNowMod){
                    JniMP3ModeDec.initmfbuf(mp3Samples,mp3PMod);
                    int[] messagePass = JniMP3ModeDec.DataDecode(mp3Samples,mp3PMod,mp3Samples.length);
                    for (int j = 0; j < 32; j++) {
                        packetMessage[packetNum][j] = messagePass[j + 1];
                    }

                    syncPassCRC = messagePass[0] == 1;

                    if (syncPassCRC) {
                        break;
                    }
                }
            }

            int packetEnd = mp3PMod+55296;
            if(syncPassCRC){
                Log.d("MP3ModeWaveDecode","Sync Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // The next scan resumes 288 samples before the end of the packet that passed.
                currentMP3PNow = packetEnd-288;
                passPackNum++;
                Log.d("MP3ModeWaveDecode","passCrcNumTotal = "+passPackNum);
                Log.d("MP3ModeWaveDecode","syncPNow = "+(syncPList[packetNum]+1));
                Log.d("MP3ModeWaveDecode","syncErr = "+countSyncSearchMatrix[searchIndex]);

                int syncOffsetS = 0;
                double syncTimeS = (double)(syncPList[packetNum]+1)/sampleRate;
                double syncPackOffsetS;
                if(packetNum>0) {
                    // Measures how far the spacing from the previous sync is from a whole number
                    // of packets, rounded away from zero. For example, a spacing of 122200 gives
                    // (2.00144 − 2) × 61056 ≈ 88, within the 256 limit.
                    syncPackOffsetS = (double)(syncPList[packetNum]-syncPList[packetNum-1])/61056;
                    double syncPackMetric2 = (syncPackOffsetS-(int)(0.5+syncPackOffsetS))*61056;
                    if(syncPackMetric2 > 0.0) syncOffsetS = (int)(syncPackMetric2+0.5);
                    else syncOffsetS = (int)(syncPackMetric2-0.5);

                    if(Math.abs(syncOffsetS)>256) Log.d("MP3ModeWaveDecode","Data decoded suspiciously!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    else Log.d("MP3ModeWaveDecode","Data decoded reliably!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }else{
                    syncPackOffsetS = (double)syncPList[packetNum]/61056;
                    Log.d("MP3ModeWaveDecode","First Data decoded!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
                Log.d("MP3ModeWaveDecode","syncPackOffsetS = "+syncPackOffsetS);
                Log.d("MP3ModeWaveDecode","syncOffsetS = "+syncOffsetS);
                Log.d("MP3ModeWaveDecode","syncTimeS = "+syncTimeS);
                Log.d("MP3ModeWaveDecode","接收到的包数量：" + passPackNum);

                // This value, taken from all 32 bits, is only logged; decodePacket reads the
                // sequence number from the bits after the header.
                int packSn = GbCodec.bitsToInt(packetMessage[packetNum]);
                Log.d("MP3ModeWaveDecode","包序号：" + packSn);
                StringBuilder sb = new StringBuilder();
                sb.append("接收到的包数量："+passPackNum+"\n");
                packSnFound = decodePacket(syncPList[packetNum], packetMessage[packetNum],sb);
                sendMessage(sb.toString(),0);

                // Stops scanning once the hidden text has been solved.
                if(packSnFound){
                    break;
                }
                syncLocked = 1;
            }else{
                syncLocked = 0;
                Log.d("MP3ModeWaveDecode","Sync Lost!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // Resumes from the frame-based start without a search offset; packetNum is stepped
                // back so the next sync reuses this slot.
                currentMP3PNow = (frameIndex-1)*2*576/8+5760;
                Log.d("MP3ModeWaveDecode","syncPNow = "+(syncPList[packetNum]+1));
                packetNum--;
            }

            JniMP3ModeDec.initmfbuf(mp3Samples,currentMP3PNow);
            // Grows the per-packet arrays by 10 once the last slot is in use, before the next
            // packet increments packetNum.
            if (packetNum + 1 == syncPSelectedNum) {
                syncPSelectedNum = syncPSelectedNum+10;
                syncPList = Arrays.copyOf(syncPList,syncPSelectedNum);
                packetMessage = Arrays.copyOf(packetMessage,syncPSelectedNum);
                headerTail = Arrays.copyOf(headerTail,syncPSelectedNum);
                for(int i=syncPSelectedNum-10;i<syncPSelectedNum;i++)
                {
                    packetMessage[i] = new int[32];
                    headerTail[i] = new int[16];
                }
            }
        } //end of WHILE

        Log.d("MP3ModeWaveDecode","totallength = "+totalLength);

        // Expected packet count for the signal length, e.g. 1000000 samples give 16.
        int packNumTotalRight = totalLength/61056;
        StringBuilder sb = new StringBuilder();
        sb.append("numPackTotal = "+packNumTotalRight+"\n");
        sb.append("passCrcNumTotal = "+passPackNum+"\n");
        sb.append("passPackRate = "+(double)passPackNum/packNumTotalRight+"\n");

        if(packSnFound){
            sb.append("解码输出的隐藏信息如下: ");
            // The last two characters of decodedText are dropped from the output.
            sb.append(decodedText.substring(0,decodedText.length()-2)+"\n");
        }
        else {
            sb.append("解码失败！！\n ");
        }

        sendMessage(sb.toString(),0);
        sendMessage(null,1);//通知主线程解码结束
    }

}
