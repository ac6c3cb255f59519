/*
 * Embeds the info text into audio by splitting it into numbered packs and protecting each pack
 * with block and convolutional coding. The native FFT encoder then modulates one pack into each
 * 178176-sample stretch of the input. The first 10000 samples are copied unchanged, consecutive
 * native outputs share a 1024-sample overlap, and whatever samples remain after the last pack are
 * copied at the end. encodeInit must come before the encodeData calls and encodeFree after them.
 */
package com.example.xuyueqing.infohiding.codec;

import android.util.Log;

import com.example.xuyueqing.infohiding.jnifunc.JniFFTModeEnc;
import com.example.xuyueqing.infohiding.utils.BlockCoder;
import com.example.xuyueqing.infohiding.utils.ConvCoder;
import com.example.xuyueqing.infohiding.utils.GbCodec;
import com.example.xuyueqing.infohiding.utils.WeakHandler;

import java.util.Arrays;

public class FftModeEncoder extends BaseWaveEncoder {
  public FftModeEncoder(WeakHandler weakHandler) {
    super(weakHandler);
  }

  @Override
  public void embed() {
    BlockCoder blockCoder = new BlockCoder(mode);

    int[] syncSequence15 = {1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1};
    int[] syncSequence = new int[30];
    for (int i = 0; i < 15; i++) {
      syncSequence[2 * i] = 2 * syncSequence15[i] - 1;
      syncSequence[2 * i + 1] = 1 - 2 * syncSequence15[i];
    }
    int[] find_pos_data = {0, 0, 0, 1, 1, 1, 0, 1};
    int[] end_pos_data = {0, 0, 0, 0, 1, 0, 0, 0, 1};
    int[] find_pos = ConvCoder.generateSequence(find_pos_data);
    int[] end_pos = ConvCoder.generateSequence(end_pos_data);
    for (int i = 0; i < 255; i++) {
      find_pos[i] = 1 - 2 * find_pos[i];
    }
    for (int i = 0; i < 511; i++) {
      end_pos[i] = 1 - 2 * end_pos[i];
    }

    int offset = 10000;
    // Counts the whole packs that fit after the 10000 leading samples and a 1024-sample overlap;
    // e.g. a frameCount of 1,000,000 gives (1,000,000 - 11025) / 178176 = 5.
    int packCount = (frameCount - 1024 - 10000 - 1) / 178176;
    int[][] infoBitsMatrix = GbCodec.encodeToBitMatrix(infoText, mode);
    int[][] infoBitsPaddedMatrix = blockCoder.encodeBlocks(infoBitsMatrix, packCount);

    int[] id = new int[packCount];
    for (int i = 0; i < packCount; i++) {
      id[i] = i + 1;
    }
    int[][] id_column = GbCodec.intsToBitMatrix(id);
    // each pack: 16 id bits followed by 16 info bits
    int[][] matrix = new int[packCount][32];
    for (int i = 0; i < packCount; i++) {
      for (int j = 0; j < 32; j++) {
        if (j < 16) {
          matrix[i][j] = id_column[i][j];
        } else {
          matrix[i][j] = infoBitsPaddedMatrix[i][j - 16];
        }
      }
    }

    // Each pack's convolutional code is split into two rows, even-indexed bits into row 2i and odd
    // ones into row 2i+1. Every bit becomes an antipodal pair, 1 as (+1, -1) and 0 as (-1, +1), so
    // 72 bits fill 144 entries.
    int[][] codeData = new int[packCount * 2][144];
    for (int i = 0; i < packCount; i++) {
      int[] tmpConvCode = ConvCoder.encode(matrix[i]);
      for (int j = 0; j < 72; j++) {
        codeData[i * 2][j * 2] = 2 * tmpConvCode[j * 2] - 1;
        codeData[i * 2][j * 2 + 1] = 1 - 2 * tmpConvCode[j * 2];
        codeData[i * 2 + 1][j * 2] = 2 * tmpConvCode[j * 2 + 1] - 1;
        codeData[i * 2 + 1][j * 2 + 1] = 1 - 2 * tmpConvCode[j * 2 + 1];
      }
    }

    short[] write_start = this.reader.readSamples(offset);
    this.writer.write(write_start);

    short[][] orgData = new short[2][1024 + 3 * 59392];
    short[][] orgData1024 = this.reader.readStereoSamples(1024);
    for (int i = 0; i < 1024; i++) {
      orgData[0][i] = orgData1024[0][i];
      orgData[1][i] = orgData1024[1][i];
    }

    short[] remainData = new short[1024];
    sendMessage("总的包数量为：" + packCount + "\n", 0);
    JniFFTModeEnc.encodeInit();
    for (int i = 0; i < packCount; i++) {
      if (cancelled) {
        break;
      }
      sendMessage("包序号为：" + i + "\n", 0);
      long tStart = System.currentTimeMillis();

      short[][] orgData59392 = this.reader.readStereoSamples(59392 * 3);
      for (int j = 0; j < 59392 * 3; j++) {
        orgData[0][j + 1024] = orgData59392[0][j];
        orgData[1][j + 1024] = orgData59392[1][j];
      }
      // Interleaves the two rows element by element into the 288 values the native call takes.
      int[] pack = new int[72 * 4];
      for (int j = 0; j < 144; j++) {
        pack[2 * j] = codeData[2 * i][j];
        pack[2 * j + 1] = codeData[2 * i + 1][j];
      }

      short[] out = JniFFTModeEnc.encodeData(orgData, pack, i, 0.5);
      // The first 1024 output samples overlap the previous pack's extra output, so they are summed
      // with remainData, which is still all zero for the first pack.
      for (int j = 0; j < 1024; j++) {
        out[j] += remainData[j];
      }

      short[] write = Arrays.copyOf(out, 178176);
      this.writer.write(write);
      // The 1024 samples past the written block become the overlap for the next pack. The last
      // 1024 input samples move to the front of orgData as the next pack's leading context.
      for (int j = 0; j < 1024; j++) {
        remainData[j] = out[j + 178176];
      }
      for (int j = 0; j < 1024; j++) {
        orgData[0][j] = orgData[0][j + 178176];
        orgData[1][j] = orgData[1][j + 178176];
      }
      long tStop = System.currentTimeMillis();
      Log.d("FFTModeEncode", "Time: " + (tStop - tStart));
      offset += 178176;
    }
    JniFFTModeEnc.encodeFree();

    // After a cancel nothing more is written. Otherwise the final overlap is closed with 768
    // processed samples plus the last 256 original left-channel samples, and the input past offset
    // + 1024 is copied through.
    if (!this.cancelled) {
      remainData = Arrays.copyOf(remainData, 768);
      this.writer.write(remainData);
      short[] tail = new short[256];
      for (int j = 0; j < 256; j++) {
        tail[j] = orgData[0][j + 1024 - 256];
      }
      this.writer.write(tail);
      int lastCount = this.frameCount - (offset + 1024);
      short[] write_tail = this.reader.readSamples(lastCount);
      this.writer.write(write_tail);
    }
  }

  @Override
  public boolean isValid() {
    // Raises mode to 33 and returns true when it is lower; a mode of 33 or more returns false and
    // is left unchanged.
    if (mode < 33) {
      mode = 33;
      return true;
    }
    return false;
  }

}
