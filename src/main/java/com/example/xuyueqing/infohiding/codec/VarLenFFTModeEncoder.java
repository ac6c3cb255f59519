/*
 * Hides text in audio as a series of 178176-sample packets, the form that VarLenFFTModeDecoder
 * reads back. isValid() turns mode into an even block length of at least 4. embed() block-codes
 * the text with that length and puts a 16-bit header before each 16-bit data word. It then
 * convolution-codes the 32 bits into 144 and maps them to ±1 pairs. The native encoder changes
 * each packet's samples, using the previous 1024 samples as context and overlap-adding 1024
 * samples across packet boundaries, while the 10000-sample lead-in and the tail are copied
 * through.
 */
package com.example.xuyueqing.infohiding.codec;

import android.util.Log;

import com.example.xuyueqing.infohiding.jnifunc.JniFFTModeEnc;
import com.example.xuyueqing.infohiding.utils.ConvCoder;
import com.example.xuyueqing.infohiding.utils.BlockCoder;
import com.example.xuyueqing.infohiding.utils.GbCodec;
import com.example.xuyueqing.infohiding.utils.WeakHandler;

import java.util.Arrays;

public class VarLenFFTModeEncoder extends BaseWaveEncoder { //编码类定义

    private static int symbolBits = 6;   //符号头索引比特数
    private static int blockSizeBits = 10;  //FFT块长10比特
    private static int modOrder = 2;    //所占数据块个数

    /**
     * 2^10 * 2 - 1 = 2047; only a mode below this passes isValid.
     */
    private static int maxPosition = (int) (Math.pow(2, blockSizeBits) * modOrder - 1);    //模式的上限

    public VarLenFFTModeEncoder(WeakHandler mHandler) { //构造函数

        super(mHandler);
    }

    @Override
    public boolean isValid() {   //判断模式是否有效的方法
        boolean valid = false;
        // This changes mode in place, so every call moves it again. Examples: 0 becomes 4, 5
        // becomes 6, and 6 becomes 8, since mode + 1 is rounded up to a multiple of 2.
        if (mode < maxPosition) {
            mode = Math.max(mode + 1, 4);
            mode = (int) Math.ceil((double) mode / modOrder) * modOrder;   //模式取modOrder的整数倍
            valid = true;
        }
        return valid;
    }

    @Override
    public void embed() {   //嵌入数据
        BlockCoder blockCoderM0 = new BlockCoder(mode); //新建一个BlockCoder类，生成二进制编码对象
        int[] head = {1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1};  /*Barker码
                                                                                    {+1,-1,-1,-1,+1,-1,-1,+1,+1,-1,+1,-1,
                                                                                    +1,+1,+1},一共15个*/
        int[] headMod = new int[30];  //存储每个为0的比特变为-1，1变为+1
        for (int i = 0; i < 15; i++) {
            headMod[2 * i] = 2 * head[i] - 1;
            headMod[2 * i + 1] = 1 - 2 * head[i];
        }

        int[] seq8 = {0, 0, 0, 1, 1, 1, 0, 1};    //8比特的m序列
        int[] barker = {0, 0, 0, 0, 1, 0, 0, 0, 1};   //9比特寄存器初值
        int[] seq8Mod = ConvCoder.generateSequence(seq8);   //由seq8生成长度255的序列
        int[] barkerMod = ConvCoder.generateSequence(barker);   //由barker生成长度511的序列
        for (int i = 0; i < 255; i++) {
            seq8Mod[i] = 1 - 2 * seq8Mod[i];
        }
        for (int i = 0; i < 511; i++) {
            barkerMod[i] = 1 - 2 * barkerMod[i];
        }

        // Counts whole packets after the 10000-sample lead-in and the 1024-sample context. For
        // example, 1,000,000 frames give 988975/178176 = 5 packets.
        int totalPackNum = (frameCount - 1024 - 10000 - 1) / 178176;   //编码总包数
        int totalEncodeLength = 10000;  //编码数据的总偏移长度
        int[][] infoInt = GbCodec.encodeToBitMatrix(infoText, mode);   //获取信息文本的比特数据
        int[][] data = blockCoderM0.encodeBlocks(infoInt, totalPackNum);  //进行块编码，结果为totalPackNum*32的二元组
        // The decoder reads these first 6 header bits back and multiplies them by 2 to recover the
        // block length. It reads the next 10 header bits as the sequence number.
        int headerValue = mode / modOrder;    //mode除以modOrder
        int[][] symbol = GbCodec.buildSymbolHeaders(blockSizeBits, symbolBits, headerValue, totalPackNum);  //获取符号索引头，totalPackNum个符号
        int[][] symbolData = new int[totalPackNum][32];    //符号索引头和数据组合在一起

        for (int i = 0; i < totalPackNum; i++) {         //组织数据帧，前16位索引，后16位数据
            for (int j = 0; j < 32; j++) {
                if (j < 16) {
                    symbolData[i][j] = symbol[i][j];
                } else {
                    symbolData[i][j] = data[i][j - 16];
                }
            }
        }
        int[][] dataMod = new int[2 * totalPackNum][144];   //生成每2个FFT块一个数据帧
        for (int i = 0; i < totalPackNum; i++) {
            int[] temp = ConvCoder.encode(symbolData[i]);  //将一个包的32个比特扩展为144个比特
            for (int j = 0; j < 72; j++) {
                // Even-indexed coded bits go to row 2i and odd-indexed bits to row 2i+1. Each bit
                // becomes a pair: 1 gives (+1, -1) and 0 gives (-1, +1).
                dataMod[2 * i][2 * j] = 2 * temp[2 * j] - 1;
                dataMod[2 * i][2 * j + 1] = 1 - 2 * temp[2 * j];
                dataMod[2 * i + 1][2 * j] = 2 * temp[2 * j + 1] - 1;
                dataMod[2 * i + 1][2 * j + 1] = 1 - 2 * temp[2 * j + 1];
            }
        }

        /******************调用jni包中生成的算法*************************/
        short[] waves = reader.readSamples(totalEncodeLength);  //先扩展10000个空格
        writer.write(waves); //写入输出
        short[][] finalBuffer = new short[2][178176 + 1024]; //最终的缓冲区
        // These 1024 samples are read but not written here. They act as context before the first
        // packet and are written back at the end through finalPad.
        short[][] finalBufferOld = reader.readStereoSamples(1024);  //先偏移1024个
        //缓冲区共178176+1024个点，前面1024个点用于放置上一包的结尾
        for (int i = 0; i < 1024; i++) {    //将结果复制到最终要的缓冲区中
            finalBuffer[0][i] = finalBufferOld[0][i];
            finalBuffer[1][i] = finalBufferOld[1][i];
        }
        short[] finalOverlap = new short[1024]; //存储最后的1024个点
        sendMessage("\u603b\u7684\u5305\u6570\u91cf\u4e3a\uff1a" + totalPackNum + "\n", 0);
        JniFFTModeEnc.encodeInit();   //先初始化各个参数

        for (int i = 0; i < totalPackNum; i++) {
            if (cancelled) {
                break;
            }
            sendMessage("\u5305\u5e8f\u53f7\u4e3a\uff1a" + i + "\n", 0);
            long start = System.currentTimeMillis();
            short[][] tempBuffer = reader.readStereoSamples(178176); //生成178176个空白采样点
            for (int j = 0; j < 178176; j++) {
                finalBuffer[0][j + 1024] = tempBuffer[0][j];
                finalBuffer[1][j + 1024] = tempBuffer[1][j];
            }
            int[] packBits = new int[288]; //存储一个包的288个比特
            for (int j = 0; j < 144; j++) {
                // Interleaves the two rows back into 288 values. packBits[0] and packBits[2] are
                // the pair for coded bit 0, and packBits[1] and packBits[3] are the pair for coded
                // bit 1.
                packBits[2 * j] = dataMod[2 * i][j];
                packBits[2 * j + 1] = dataMod[2 * i + 1][j];
            }

            short[] addTemp = JniFFTModeEnc.encodeData(finalBuffer, packBits, i, 0.5); //调用jni进行编码
            for (int j = 0; j < 1024; j++) {   //把上次存下来的叠加
                // The result overruns the packet by 1024 samples. Its head is summed with the
                // previous packet's overrun before writing.
                addTemp[j] += finalOverlap[j];
            }
            short[] shortEnd = Arrays.copyOf(addTemp, 178176);     //取前178176个点写出
            writer.write(shortEnd); //写入输出
            for (int j = 0; j < 1024; j++) {//保存最后结尾1024个点
                finalOverlap[j] = addTemp[178176 + j];
            }
            for (int j = 0; j < 1024; j++) { //把上一帧的后1024个点赋给缓冲区，再读178176个点用于编码
                // The last 1024 input samples of this packet become the context at the front of
                // the next call.
                finalBuffer[0][j] = finalBuffer[0][178176 + j];  //用于自适应编码
                finalBuffer[1][j] = finalBuffer[1][178176 + j];  //用于自适应编码
            }
            totalEncodeLength += 178176;
            long end = System.currentTimeMillis();

            Log.d("VarLenFFTModeEncode","Time: " + (end - start));
        }
        JniFFTModeEnc.encodeFree();   //释放分配的内存
        if (!cancelled) {
            // The final overrun is written for 768 samples only. The last 256 unmodified context
            // samples follow it, making up the 1024 held back at the start.
            short[] shortEnd = Arrays.copyOf(finalOverlap, 768);  //写出叠加部分的前768个点
            writer.write(shortEnd);

            short[] finalPad = new short[256];    //缓冲区前部的256个采样点

            for (int i = 0; i < 256; i++) {   //复制前256个采样点
                finalPad[i] = finalBuffer[0][i + 1024 - 256];
            }
            writer.write(finalPad);
            // The output length then matches frameCount: 10000 lead-in samples, then totalPackNum
            // * 178176 packet samples, then 1024 samples, then this remainder.
            int finalBlank = frameCount - (totalEncodeLength + 1024);   //总的采样点减去已编码的采样点，得到结尾还差多长
            short[] wavesEnd = reader.readSamples(finalBlank); //继续扩展finalBlank个空格
            writer.write(wavesEnd);
        }
    }
}
