/*
 * Recovers hidden text from recorded 44100 Hz stereo audio. decode() slides through the sample
 * buffer in 128-sample steps and asks the native sync detector for a packet header. Around the
 * expected data start it then tries 31 small offsets until the native data decoder reports a
 * passing check, which yields 32 bits per packet. Each such packet goes to decodePacket, which
 * files it in a linked list of matrices keyed by block length. Once enough packets of one length
 * are held, decodePacket solves the block code to rebuild the text. Progress and the result go out
 * through sendStatus, and the singleton keeps the handler of the first call until reset().
 */
package com.example.xuyueqing.infohiding.codec;

import android.util.Log;

import com.example.xuyueqing.infohiding.jnifunc.JniFFTModeDec;
import com.example.xuyueqing.infohiding.utils.GbCodec;
import com.example.xuyueqing.infohiding.utils.BlockCoder;
import com.example.xuyueqing.infohiding.utils.MatrixUtils;
import com.example.xuyueqing.infohiding.utils.Node;
import com.example.xuyueqing.infohiding.utils.WeakHandler;

import java.util.Arrays;

public class VarLenFFTModeDecoder extends RecordDecodeBase { //解码类

    private static int headerBits = 6;   //符号头索引比特数
    /**
     * With headerBits this makes 16 header bits per 32-bit packet: 6 for the block-length index
     * and 10 for the sequence number.
     */
    private static int seqBits = 16 - headerBits;  //序列号比特数
    private static int repeatFactor = 2;    //所占数据块个数

    private static int maxSeq = (int) (Math.pow(2, seqBits) * repeatFactor - 1);   //最大序列号

    private static WeakHandler sharedHandler;    //消息处理器
    private static VarLenFFTModeDecoder instance;   //单例模式
    /**
     * Sentinel node, recreated at the start of each decode(). Every node after it collects the
     * packets of one block length m in its matrix rows.
     */
    private Node head;
    private String decodedText;



    private VarLenFFTModeDecoder(WeakHandler mHandler) {   //私有的构造方法，单例模式


        super(mHandler);
    }

    /**
     * Returns the row index at which the new packet b should be written into a, given n rows
     * already filled. If the sequence gap from the previous row matches the number of whole packet
     * periods between their sync positions, both rows get status 1. If it does not match and the
     * previous row was never confirmed, the new packet overwrites that row.
     */
    private int findSlot(int[][] a, int[]b, int n) { //根据前一个包的序列号和位置确定新数据的存放位置
        if(n != 0) {
            int pSeq = a[n - 1][1];
            int pPos = a[n - 1][2];
            int dSeq = b[1];
            int dPos = b[2];
            int t = dPos - pPos;
            // Rounds the position gap to whole 178176-sample packets. For example, pPos 1000 and
            // dPos 357352 give 356352/178176 = 2.0, so t = 2, and seq 5 followed by seq 7 confirms
            // both rows.
            t = (int) (t / 178176.0 + 0.5);
            dSeq = dSeq - pSeq;
            if(dSeq == t) {
                a[n-1][0] = 1;
                b[0] = 1;
            } else {
                if(a[n - 1][0] == 0) {
                    n = n - 1;
                }
            }
        }

        return n;
    }

    public static VarLenFFTModeDecoder getInstance(WeakHandler mHandler) {   //方法，单例模式，用于生成一个唯一实例对象
        // Double-checked lazy creation; the handler of the first call is kept and later handlers
        // are ignored until reset() clears the instance.
        if (instance == null) {
            synchronized (VarLenFFTModeDecoder.class) {
                if (instance == null) {
                    sharedHandler = mHandler;
                    instance = new VarLenFFTModeDecoder(sharedHandler);
                }
            }
        }
        return instance;
    }

    private boolean decodePacket(int pos, int[] signal32, StringBuilder stringBuilder) {  //解码方法

        // The 6-bit header counts pairs of blocks. A header value of 5 gives m = 10, and values 0
        // and 1 (m of 0 or 2) are rejected.
        int m = GbCodec.bitsToIntRange(signal32, 0, headerBits) * repeatFactor;  //根据前6个比特获取符号长度

        if (m < 4) {    //如果长度不在范围内
            return false;
        }

        int seq = GbCodec.bitsToIntRange(signal32, headerBits, headerBits + seqBits);  //获取序列号
        // The packet's last 16 bits (signal32[16..31]) become data[3..18].
        int[] data = new int[19];   /*前两个是状态和序列号，第三个是位置，后面16个是编码数据*/
        data[0] = 0;
        data[1] = seq;
        data[2] = pos;
        for (int i = 3; i < 19; i++) {
            data[i] = signal32[i + 13];
        }

        Node p = head.next; //为空的就不进去了
        Node q = head;
        while (p != null) {
            // Only the node whose rowCount equals m takes this packet. q trails p so that a new
            // node can be appended after the last one.
            if (p.rowCount != m) {
                q = q.next;
                p = p.next;
                continue;
            }
            // The matrix is grown by 10 zeroed rows before writing, because the write index can
            // equal colCount.
            if (p.colCount >= p.rank) {
                p.rank = p.rank + 10;
                p.matrix = Arrays.copyOf(p.matrix,p.rank);
                for(int i=p.rank-10;i<p.rank;i++){
                    p.matrix[i] = new int[19];
                }
            }
            // findSlot may return colCount - 1. In that case the unconfirmed previous row is
            // replaced and colCount does not grow.
            p.colCount = findSlot(p.matrix,data,p.colCount);//放置到对应的位置
            for(int j=0;j<19;j++){  //放置到对应的位置
                p.matrix[p.colCount][j] = data[j];
            }
            p.colCount ++ ;
            break;
        }
        stringBuilder.append("\u5305\u5e8f\u53f7\uff1a" + seq + "\n");
        Log.d("VarLenFFTModeRecordDeco", "\u5305\u5e8f\u53f7\uff1a" + seq);
        // Packets with a sequence number up to m also have their 16 data bits shown directly as
        // GB2312 text.
        if (seq <= m) {
            int[][] singleRep = new int[1][16]; //取出16比特数据
            System.arraycopy(signal32, 16, singleRep[0], 0, 16);
            String strGB2312 = GbCodec.bitsToGb2312(singleRep);
            Log.d("VarLenFFTModeRecordDeco", "\u8bd1\u7801\u7ed3\u679c\u4e3a\uff1a" + strGB2312);
            stringBuilder.append("\u8bd1\u7801\u7ed3\u679c\u4e3a\uff1a"+strGB2312);
        }
        stringBuilder.append("\n\n\n");
        // p is null only when the search loop ran off the end of the list. The first packet of a
        // new length is stored and no decode is attempted.
        if (p == null) {    //判断有没有找到某个列表节点的rowCount与数据符号数相等，如果没有找到，则要新建一个。
            p = new Node(); //新建一个列表点

            p.rank = 10;    //可存放的行数
            p.colCount = 0; //已填入的行数
            p.rowCount = m; //数据块长度
            p.matrix = new int[p.rank][19];   //生成多行，每一行是序列号加上数据
            for(int i=0;i<19;i++){
                p.matrix[p.colCount][i] = data[i];
            }
            p.colCount ++ ;

            p.next = null;
            q.next = p;     //接到链表末尾
        } else if (p.colCount >= p.rowCount) {
            //对于这种长度的数据，测试是否能够译码
            BlockCoder blockCoderM1 = new BlockCoder(p.rowCount);
            // A decode is attempted only once at least as many packets as the block length have
            // been collected.
            int[][] G = blockCoderM1.getMatrix();   //生成矩阵
            int n = blockCoderM1.getParityCount();  //校验比特数
            int k = p.rowCount;
            int colSize = k + n;
            int rowSize = G.length;
            // G needs n parity rows plus one row per stored packet, so it is padded with zero rows
            // up to colCount + n.
            if (rowSize < (p.colCount + n)) {
                int newRowSize = (p.colCount + n);
                G = Arrays.copyOf(G, newRowSize);
                for (int i = rowSize; i < newRowSize; i++) {
                    G[i] = new int[colSize];
                }
            }
            int j = n;
            for (int i = 0; i < p.colCount; i++, j++) {
                // The packet with sequence number s contributes row s - 1 of the code's generator.
                // These rows follow the first n rows of G.
                G[j] = blockCoderM1.getRow(p.matrix[i][1] - 1);   //按序列号取生成矩阵的行
            }
            int[][] G1 = new int[j][j];   //求解结果
            int[][] G2 = new int[j][G[0].length];
            for(int i=0;i<j;i++){
                for(int y=0;y<G[0].length;y++){
                    G2[i][y] = G[i][y];
                }
            }
            // A result of 1 from reduce means the square system could be solved, with G1 filled
            // from G2. Otherwise the node keeps collecting packets.
            if(blockCoderM1.reduce(G2,G1)==1){
                int[][] dataMatrix = new int[j][16];

                // The first n rows of dataMatrix stay zero to line up with the parity rows of G.
                // Rows whose status is 2 are also left zero.
                for(int i=0;i<p.colCount;i++){
                    if(p.matrix[i][0] != 2) {
                        for (int y = 0; y < 16; y++) {
                            dataMatrix[i + n][y] = p.matrix[i][y + 3];
                        }
                    }
                }
                int[][] temp = MatrixUtils.multiply(G1,dataMatrix);
                // frameTable holds the recovered bit rows, and decodedText is read by decode()
                // after it breaks out of its loop.
                frameTable = MatrixUtils.multiply(blockCoderM1.getDecodeMatrix(p.rowCount),temp);
                decodedText = GbCodec.bitsToGb2312(frameTable);
                return true;
            }
        }
        return false;
    }

    /**
     * After this call, the next getInstance creates a fresh decoder bound to the handler passed
     * then.
     */
    public static void reset() {
            instance = null;
            sharedHandler = null;
    }

    public static WeakHandler getHandler() {
        return sharedHandler;
    }

    @Override
    public void initConfig() {
        sampleRate = 44100;    //采样频率
        channelCount = 2; //双声道

    }   //子类实现的抽象方法

    @Override
    public void decode() {  //重载的解码方法

        head = new Node();

        int[] syncHead = {1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1};  /*Barker码
        {+1,-1,-1,-1,+1,-1,-1,+1,+1,-1,+1,-1,
                    +1,+1,+1},一共15个*/
        for (int i = 0; i < 15; i++) {  //同步头Barker码先变号
            // Maps each bit b to 1 - 2b, so 1 becomes -1 and 0 becomes +1.
            syncHead[i] = 1 - syncHead[i] * 2;
        }
        // Offsets to the data start, tried in order: 0 first, then ±16 up to ±240 in steps of 16,
        // giving 31 candidates.
        int[] syncErrBuffer = {0, -16, 16, -32, 32, -48, 48, -64, 64, -80, 80, -96, 96, -112, 112, -128, 128,
                -144, 144, -160, 160, -176, 176, -192, 192, -208, 208, -224, 224, -240, 240};  //位置偏移

        int passCrcNumTotal = 0;    //校验通过的包数
        boolean decodeSuccess = false;
        int baseOffset = 0;     //基本偏移量
        int deltaOffset = 0;    //相对基本偏移量的读取位置
        boolean isLocked = false;
        int slotCapacity = 10; //初始容量为10
        int mSymbolCount = -1;  //第一次时候为0，从0开始计数
        int[] syncPos = new int[slotCapacity]; //存储同步头的位置
        int[][] mSymbolDataFinal = new int[slotCapacity][32]; //存储每个包解出的32个比特
        int[][] symbolData = new int[slotCapacity][16]; //临时存储符号数据

        // Waits in 200 ms steps until recording has stopped or the buffer holds tempCapacity
        // samples.
        while (!recordStarting && sampleCount < tempCapacity) {
            try {
                Thread.sleep(200L);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        // When recordStarting is already set, no samples are taken and noData skips the main loop.
        if(recordStarting){
            firstChunk = false ;
            noData = true;
        } else {
            tempSamples     = takeSamples(tempCapacity);  //取出缓冲区中的采样数据
        }

        short[] syncWindow = new short[2048]; //每次同步检测处理的音频包
        short[] tempData = new short[148480];   //一个数据包的采样点

        while (!noData) {  //如果它没有结束解码的话

            // tempSamples index 0 always corresponds to absolute sample baseOffset. The window is
            // shifted forward by deltaOffset and refilled from the recording.
            baseOffset += deltaOffset;  //基本偏移量
            if (deltaOffset > 0) {
                tempSamples = Arrays.copyOfRange(tempSamples, deltaOffset, tempCapacity + deltaOffset);
                fillBuffer(deltaOffset);  //补充读取被移出的长度
                deltaOffset = 0;
            }

            int syncLoopCount = 0;
            int syncMetric1 = 0;

            JniFFTModeDec.SyncInit(baseOffset,isLocked?1:0);    //初始化JNI参数
            // x, y and a advance together with syncLoopCount, so their differences must stay 8,
            // 232 and 239. a also sets the data start and limits the search while locked.
            int x = -232;
            int y = -8;
            int a = -471;

            while (syncMetric1 == 0 && !noData) {    //如果没同步上的话，则继续进行同步

                // Once the last chunk has arrived, reaching within 10000 samples of the buffer end
                // stops decoding. Before that point, the buffer is extended instead.
                if (!firstChunk && deltaOffset >= tempCapacity - 10000) {
                    noData = true;
                    break;
                }
                if (deltaOffset >= tempCapacity - 10000) {   //缓冲区不够时扩展100000个点
                    tempCapacity += 100000;
                    tempSamples = Arrays.copyOf(tempSamples, tempCapacity);
                    fillBuffer(100000);
                }

                if (syncLoopCount - y != 8 || syncLoopCount - x != 232 || x - a != 239) {  //检测每次计数有无差错
                    sendStatus("Count Error !!!!!!!!!!!!!!\n", 0);
                }
                System.arraycopy(tempSamples, deltaOffset, syncWindow, 0, 2048);  //每次取出2048个点传入同步检测，每次下移128个点
                double[] resultSync = JniFFTModeDec.SyncDetect(syncWindow);
                // While locked, a gives up the search after 476 windows (a goes from -471 to 5).
                // That is about 60928 samples, and the last detection result is discarded.
                if (isLocked && a > 4) {
                    break;  //退出同步接收循环
                }
                syncMetric1 = (int) resultSync[0];
                if (syncMetric1 == 1) {  //同步找到了
                    mSymbolCount += 1;
                    syncPos[mSymbolCount] = (int) resultSync[1];
                    Log.d("VarLenFFTModeRecordDeco","syncMetric1 = " + resultSync[2]);
                    Log.d("VarLenFFTModeRecordDeco","syncMetric1Ratio = " + resultSync[3]);
                    Log.d("VarLenFFTModeRecordDeco", "syncPNow = " + (syncPos[mSymbolCount] + 1));
                }
                syncLoopCount++;
                y = y + 1;
                x = x + 1;
                a = a + 1;
                deltaOffset += 128;   //每次下移128个采样点
            }
            JniFFTModeDec.SyncFree();
            if (noData) {
                break;
            }
            if (syncMetric1 != 1 && !isLocked) {
                continue;
            }
            int mFrameStart;    //数据部分的开始位置
            if (syncMetric1 == 0) {   //锁定时没有检测到同步头，按上一包的位置推算
                Log.d("VarLenFFTModeRecordDeco", "Sync missed when Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                mSymbolCount++;
                // One packet period is 1024*30 sync samples plus 1024*16*9 data samples = 178176.
                // A missed header is therefore predicted one period after the previous one.
                // syncPos values are absolute, and subtracting baseOffset turns one into a buffer
                // index.
                syncPos[mSymbolCount] = syncPos[mSymbolCount - 1] + 1024 * 30 + 1024 * 16 * 9;
                Log.d("VarLenFFTModeRecordDeco", "syncPNow = " + (syncPos[mSymbolCount]+1));
                mFrameStart = syncPos[mSymbolCount] - baseOffset + 30720;
            } else {
                // a - 1 is the window count at detection minus 471. A detection in window 500
                // gives 29*128 + 30720 = 34432 samples into tempSamples.
                mFrameStart = (a - 1) * 1024 / 8 + 30720;
            }
            // Needs 148480 samples (147456 data samples plus 1024) past mFrameStart with a
            // 10000-sample margin. The buffer is extended only while more recording can arrive.
            while (148480 + mFrameStart - 1 >= tempCapacity - 10000 && firstChunk) {
                tempCapacity += 100000;
                tempSamples = Arrays.copyOf(tempSamples, tempCapacity);
                fillBuffer(100000);
            }
            if (148480 + mFrameStart - 1 >= tempCapacity - 10000 && !firstChunk) {
                noData = true;
                break;
            }

            int syncErrBufferLength = syncErrBuffer.length;
            int errIndex = -1;
            JniFFTModeDec.DataInit();
            boolean findData = false;
            deltaOffset = mFrameStart;
            for (int i = 0; i < syncErrBufferLength && !noData; i++) { //依次尝试各个位置偏移
                errIndex++;
                deltaOffset = syncErrBuffer[i] + mFrameStart;
                // Candidate offsets that would run past the buffer are skipped, not treated as
                // failures.
                if (148480 + deltaOffset + 1 <= tempCapacity) {
                    System.arraycopy(tempSamples, deltaOffset, tempData, 0, 148480);
                    int[] resultData = JniFFTModeDec.DataDecode(tempData);
                    // After a try, deltaOffset points just past the 147456 data samples of that
                    // candidate.
                    deltaOffset += 147456;
                    for (int j = 0; j < 32; j++) {
                        mSymbolDataFinal[mSymbolCount][j] = resultData[j + 1];
                    }
                    findData = resultData[0] == 1;  //校验是否成功
                    if (findData) {
                        break;
                    }
                }
            }
            JniFFTModeDec.DataFree();

            if (findData) {
                Log.d("VarLenFFTModeRecordDeco", "Sync Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // The next sync search starts 256 samples before the end of the decoded data.
                deltaOffset -= 256;
                passCrcNumTotal++;
                Log.d("VarLenFFTModeRecordDeco", "passCrcNumTotal = " + passCrcNumTotal);
                // The stored sync position is corrected by the offset that decoded, so later
                // spacing checks use the true start.
                syncPos[mSymbolCount] += syncErrBuffer[errIndex];
                Log.d("VarLenFFTModeRecordDeco", "syncPNow = " + (syncPos[mSymbolCount] + 1));
                Log.d("VarLenFFTModeRecordDeco", "syncErr = " + syncErrBuffer[errIndex]);
                int syncOffsetS = 0;
                double syncTimeS = (syncPos[mSymbolCount] + 1) / 44100.0;
                double syncPackOffsetS;
                if (mSymbolCount > 0) {
                    syncPackOffsetS = (double) (syncPos[mSymbolCount] - syncPos[mSymbolCount - 1]) / 178176;
                    // This is the distance from the nearest whole multiple of the packet period. A
                    // spacing of 356600 gives 2.00139 periods, so the offset is 356600 - 356352 =
                    // 248, which is within 256 and logged as reliable.
                    double syncOffsetSTemp = (syncPackOffsetS - (int) (0.5 + syncPackOffsetS)) * 178176;
                    syncOffsetS =
                            syncOffsetSTemp > 0.0 ? (int) (syncOffsetSTemp + 0.5) : (int) (syncOffsetSTemp - 0.5);
                    if (Math.abs(syncOffsetS) > 256) {
                        Log.d("VarLenFFTModeRecordDeco", "Data decoded suspiciously!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    } else {
                        Log.d("VarLenFFTModeRecordDeco", "Data decoded reliably!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    }
                } else {
                    syncPackOffsetS = (double) syncPos[mSymbolCount] / 178176;
                    Log.d("VarLenFFTModeRecordDeco", "First Data decoded!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
                Log.d("VarLenFFTModeRecordDeco", "syncPackOffsetS = " + syncPackOffsetS);
                Log.d("VarLenFFTModeRecordDeco", "syncOffsetS = " + syncOffsetS);
                Log.d("VarLenFFTModeRecordDeco", "syncTimeS = " + syncTimeS);
                Log.d("VarLenFFTModeRecordDeco", "\u63a5\u6536\u5230\u7684\u5305\u6570\u91cf\uff1a" + passCrcNumTotal);
                GbCodec.bitsToInt(mSymbolDataFinal[mSymbolCount]);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("\u63a5\u6536\u5230\u7684\u5305\u6570\u91cf\uff1a" + passCrcNumTotal + "\n");

                decodeSuccess = decodePacket(syncPos[mSymbolCount], mSymbolDataFinal[mSymbolCount], stringBuilder);
                sendStatus(stringBuilder.toString(), 0);
                if (decodeSuccess) {
                    break;
                }
                isLocked = true;
            } else {
                isLocked = false;
                Log.d("VarLenFFTModeRecordDeco", "Sync Lost!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // The scan resumes 15360 samples past the detection point. The failed slot is
                // released so the next sync reuses its index.
                deltaOffset = (a - 1) * 1024 / 8 + 15360;
                Log.d("VarLenFFTModeRecordDeco", "syncPNow = " + (syncPos[mSymbolCount] + 1));
                mSymbolCount--;
            }

            // mSymbolCount starts at -1 and is incremented before use. The arrays are grown when
            // the next index would equal slotCapacity.
            if (mSymbolCount + 1 == slotCapacity) {  //如果它读入的帧的个数大于默认的帧的大小，就把容量再扩10个
                slotCapacity += 10;

                syncPos = Arrays.copyOf(syncPos, slotCapacity);
                mSymbolDataFinal = Arrays.copyOf(mSymbolDataFinal, slotCapacity);
                symbolData = Arrays.copyOf(symbolData, slotCapacity);

                for (int i = slotCapacity - 10; i < slotCapacity; i++) {
                    mSymbolDataFinal[i] = new int[32];
                    symbolData[i] = new int[16];
                }

            }
        }

        Log.d("VarLenFFTModeRecordDeco", "consumedCount = " + consumedCount);
        // Integer division; a consumedCount below 178176 divides by zero and gives Infinity or NaN.
        double ratioPacket = (double) passCrcNumTotal / (consumedCount / 178176);
        StringBuilder stringBuilder = new StringBuilder();

        if(decodeSuccess) {  //解码输出
            stringBuilder.append("\u89e3\u7801\u8f93\u51fa\u7684\u9690\u85cf\u4fe1\u606f\u5982\u4e0b: ");
            // The last two characters of decodedText are dropped from the output.
            String str = decodedText.substring(0,decodedText.length()-2);
            stringBuilder.append(str+"\n");
        } else {
            stringBuilder.append("\u89e3\u7801\u5931\u8d25\uff01\uff01\n ");
        }

        sendStatus(stringBuilder.toString(), 0);
        decodeDone = true;
        notifyIfDone();
    }
}
