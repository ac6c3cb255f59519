/*
 * Hides infoText in PCM audio by passing it through a native MP3-based encoder one block at a
 * time. embed turns the text into a bit matrix with GbCodec and hands it, with the stream
 * parameters, to JniMP3NonUniformEncode.encodeInit. It then feeds 1152-sample blocks from reader
 * to encodeData and writes the interleaved output to writer until input runs out or cancelled is
 * set. isValid sets mode to 33 when it is lower, and embed reads mode as the matrix length.
 */
package com.example.xuyueqing.infohiding.codec;

import com.example.xuyueqing.infohiding.jnifunc.JniMP3NonUniformEncode;
import com.example.xuyueqing.infohiding.utils.GbCodec;
import com.example.xuyueqing.infohiding.utils.WeakHandler;

import java.util.Arrays;

/**【MP3编码后的音频隐藏信息的编码类】
 *
 */

public class Mp3EncodeTask extends BaseWaveEncoder {

    public Mp3EncodeTask(WeakHandler handler) {
        super(handler);
    }

    @Override
    public void embed() {
        int nowPackNum;
        int channelCount;

        // needLength sets both the bit matrix size given to GbCodec and a parameter of encodeInit,
        // so the two always agree.
        int needLength = mode;
        int mLength = this.frameCount;

        long sampleRate = reader.getSampleRate();
        long channels = reader.getChannels();

        /**
         * 【将隐藏信息生成大矩阵】
         **/
        int[][] mBigMatrix;           ///generate Big Code Matrix

        mBigMatrix = GbCodec.encodeToBitMatrix(infoText, needLength);

        channelCount = reader.getChannels();

        JniMP3NonUniformEncode.encodeInit(mLength, sampleRate, channels, needLength, mBigMatrix, channelCount);

        // Always two rows, even for mono; in the mono case the second row is filled with zeros.
        short[][] dataMid = new short[2][1152];

        /**
         * 读取1152个采样点
         */
        if (channelCount == 1) {
            short[] dataMono = reader.readSamples(1152);
            for (int i = 0; i < 1152; i++) {
                dataMid[0][i] = dataMono[i];
                dataMid[1][i] = 0;
            }
        } else {
            dataMid = reader.readStereoSamples(1152);
        }
        // Only reported, never bounds the loop; e.g. frameCount 100000 gives 100000/61056 + 1 = 2.
        nowPackNum = (mLength / 61056 + 1);
        sendMessage("总的包数量为：" + nowPackNum + "\n", 0);

        int startEncodeTime = 0;
        while (reader.isDataAvailable() && !cancelled) {
            short[][] nowOutStereo = JniMP3NonUniformEncode.encodeData(dataMid, 2.0, channelCount);
            //合并两路数据
            short[] nowOut = new short[1152 * channelCount];
            // Stereo output goes to indexes 2i and 2i+1; for mono only index i is written and the
            // second output row is ignored.
            for (int i = 0; i < 1152; i++) {
                nowOut[i * channelCount] = nowOutStereo[0][i];
                if (channelCount == 2) {
                    nowOut[i * channelCount + 1] = nowOutStereo[1][i];
                }
            }

            //写入数据：第一帧丢弃，第二帧跳过前177个采样点
            if (startEncodeTime == 0) {
                // The first encoded block is dropped and the second loses its first 177 samples
                // per channel (177 + 975 = 1152). Once two blocks have been encoded, the written
                // stream is 1329 samples per channel shorter than what was encoded.
                startEncodeTime++;
            } else if (startEncodeTime == 1) {
                short[] mpEnc = new short[channelCount * 975];
                System.arraycopy(nowOut, channelCount * 177, mpEnc, 0, channelCount * 975);
                writer.writeSamples(mpEnc);
                startEncodeTime++;
            } else {
                short[] mpEnc = Arrays.copyOf(nowOut, 1152 * channelCount);
                writer.writeSamples(mpEnc);
            }

            if (channelCount == 1) {
                short[] dataMono = reader.readSamples(1152);
                for (int i = 0; i < 1152; i++) {
                    dataMid[0][i] = dataMono[i];
                    dataMid[1][i] = 0;
                }
            } else {
                dataMid = reader.readStereoSamples(1152);
            }
        }
    }

    /**
     * Returns true only when mode was below 33 and has just been raised to 33; e.g. mode 20
     * becomes 33 and returns true, while mode 40 stays and returns false.
     */
    @Override
    public boolean isValid() {
        boolean valid = false;
        if (mode < 33) {
            mode = 33;
            valid = true;
        }
        return valid;
    }
}
