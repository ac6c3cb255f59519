/*
 * Recovers hidden text from recorded audio that carries FFT-mode packs. decode slides a native
 * sync detector over a growing sample buffer, then tries native pack demodulation at small offsets
 * around each sync hit. Each pack that passes goes to decodePack, which files its id, position and
 * 16 info bits into a linked list of row tables. Once 33 rows are held, the block code is solved
 * to rebuild the bit matrix and the text, and that ends the search. After a good pack the sync
 * locks, so a missed sync can be predicted one pack stride later.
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

public class WaveFileDecoder extends RecordDecodeBase {
  /**
   * Sentinel node: row tables hang off head.next, and decode resets it on each run.
   */
  private Node head;
  private String decodedText;

  public WaveFileDecoder(WeakHandler weakHandler) {
    super(weakHandler);
  }

  /**
   * Rows hold a confirmed flag in column 0, the pack id in column 1 and the sync position in
   * column 2. The rounded position gap, counted in 178176-sample strides, must equal the id gap,
   * and then both rows are marked confirmed; e.g. prior id 3 at 100000 and new id 5 at 456352 give
   * dis 2, a match. The return value is the index where the new row is stored.
   */
  private int checkDecodeResult(int[][] rows, int[] row, int rCount) {
    int col = rCount;
    if (col != 0) {
      int prevId = rows[col - 1][1];
      int prevPos = rows[col - 1][2];
      int dis = (int) (0.5 + (row[2] - prevPos) / (double) 178176);
      if (row[1] - prevId == dis) {
        rows[col - 1][0] = 1;
        row[0] = 1;
      } else if (rows[col - 1][0] == 0) {
        // The previous row resultText never confirmed, so the new row overwrites it.
        col--;
      }
    }
    return col;
  }

  private boolean decodePack(int mSyncP, int[] packBits, StringBuilder finalInfo) {
    int curID = GbCodec.bitsToIntRange(packBits, 0, 16);
    // Row layout: flag, id, sync position, then the 16 info bits taken from packBits[16..31].
    int[] parameters = new int[19];
    parameters[0] = 0;
    parameters[1] = curID;
    parameters[2] = mSyncP;

    for (int j = 0; j < 19 - 3; j++) {
      parameters[j + 3] = packBits[j + 16];
    }

    // Only the first node that targets 33 rows is used; when its rows are full, its row array
    // grows by 10 before the new row is stored.
    Node prev = head;
    Node now = prev.next;
    while (now != null) {
      if (now.rowCount != 32 + 1) {
        prev = prev.next;
        now = now.next;
        continue;
      }
      if (now.colCount >= now.rank) {
        now.rank = now.rank + 10;
        now.matrix = Arrays.copyOf(now.matrix, now.rank);
        for (int j = now.rank - 10; j < now.rank; j++) {
          now.matrix[j] = new int[19];
        }
      }
      now.colCount = checkDecodeResult(now.matrix, parameters, now.colCount);
      for (int t = 0; t < 19; t++) {
        now.matrix[now.colCount][t] = parameters[t];
      }
      now.colCount++;
      break;
    }
    finalInfo.append("包序号：" + curID + "\n");
    // Ids up to 33 also have their own 16 info bits shown as text in the status output.
    if (curID <= 33) {
      int[][] currentID = new int[1][16];
      System.arraycopy(packBits, 0 + 16, currentID[0], 0, 16);
      String text = GbCodec.bitsToGb2312(currentID);
      Log.d("FFTModeDecodeRecord", "译码结果为：" + text);
      finalInfo.append("译码结果为：" + text);
    }
    finalInfo.append("\n\n\n");
    // When no node exists yet, a table with room for 10 rows and a target of 33 is appended after
    // the last node.
    if (now == null) {
      Node node = new Node();
      node.rank = 10;
      node.colCount = 0;
      node.rowCount = 32 + 1;
      node.matrix = new int[node.rank][19];
      for (int t = 0; t < 19; t++) {
        node.matrix[node.colCount][t] = parameters[t];
      }
      node.colCount++;
      node.next = null;
      prev.next = node;
    } else if (now.colCount >= now.rowCount) {
      BlockCoder blockCoder = new BlockCoder(now.rowCount);
      int[][] valueTable_F = blockCoder.getMatrix();
      int addLine = blockCoder.getParityCount();
      int total = now.rowCount + addLine;
      int lastCount = valueTable_F.length;

      if (lastCount < now.colCount + addLine) {
        valueTable_F = Arrays.copyOf(valueTable_F, now.colCount + addLine);
        for (int j = lastCount; j < now.colCount + addLine; j++) {
          valueTable_F[j] = new int[total];
        }
      }
      int lastNum = 0;
      for (int t = addLine; t < addLine + now.colCount; t++) {
        valueTable_F[t] = blockCoder.getRow(now.matrix[t - addLine][1] - 1);
        lastNum++;
      }
      int lastLine = lastNum + addLine;
      int[][] D_Value = new int[lastLine][lastLine];
      int[][] tmpG = new int[lastLine][valueTable_F[0].length];
      for (int i = 0; i < lastLine; i++) {
        for (int j = 0; j < valueTable_F[0].length; j++) {
          tmpG[i][j] = valueTable_F[i][j];
        }
      }
      int computeVal = blockCoder.reduce(tmpG, D_Value);
      if (computeVal == 1) {
        int[][] Y = new int[lastLine][16];
        for (int i = 0; i < now.colCount; i++) {
          if (now.matrix[i][0] != 2) {
            for (int j = 0; j < 16; j++) {
              Y[i + addLine][j] = now.matrix[i][j + 3];
            }
          }
        }

        int[][] decodedBits = MatrixUtils.multiply(D_Value, Y);
        frameTable = MatrixUtils.multiply(blockCoder.getDecodeMatrix(now.rowCount), decodedBits);
        decodedText = GbCodec.bitsToGb2312(frameTable);
        return true;
      }
    }
    return false;
  }

  @Override
  public void initConfig() {
    sampleRate = 44100;
    channelCount = 2;
  }

  @Override
  public void decode() {
    head = new Node();
    int[] sync = {1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1};
    for (int i = 0; i < 15; i++) {
      sync[i] = 1 - sync[i] * 2;
    }

    // Re-sync offsets in steps of 16, ordered by growing distance from the predicted start up to
    // ±240: 31 candidates.
    int[] reSyncDelta = {0, -16, 16, -32, 32, -48, 48, -64, 64, -80, 80, -96, 96,
        -112, 112, -128, 128, -144, 144, -160, 160, -176, 176, -192, 192,
        -208, 208, -224, 224, -240, 240};

    // count indexes the latest sync hit in syncP and demodPack; syncLock1 becomes 1 after a pack
    // passes, which lets a missed sync be predicted.
    int havePacCount = 0;
    boolean FindPacF = false;
    int mOffSet = 0;
    int syncPos = 0;
    int syncLock1 = 0;
    int init_size = 10;
    int count = -1;
    int[] syncP = new int[init_size];
    int[][] demodPack = new int[init_size][32];
    int[][] packRawBest = new int[init_size][16];

    // wait until recording has started or enough samples are available
    while (!recordStarting) {
      if (sampleCount >= tempCapacity) {
        break;
      }
      try {
        Thread.sleep(200);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // takeSamples runs only when the wait ended because enough samples had arrived; if recording
    // had started, noData is set and the decoding loop does not run.
    if (recordStarting) {
      firstChunk = false;
      noData = true;
    } else {
      tempSamples = takeSamples(tempCapacity);
    }
    short[] tmpSync_Payload = new short[2048];
    short[] tmpData_Payload = new short[148480];

    while (!noData) {
      // mOffSet adds up the samples dropped from the buffer's front, so absolute sync positions
      // can be turned back into buffer indexes.
      mOffSet += syncPos;
      if (syncPos > 0) {
        // Drops the consumed samples from the front and loads the same number, so the buffer
        // length stays tempCapacity.
        tempSamples = Arrays.copyOfRange(tempSamples, syncPos, tempCapacity + (syncPos));
        fillBuffer(syncPos);
        syncPos = 0;
      }

      int SyncNum = 0;
      int syncCount = 0;
      JniFFTModeDec.SyncInit(mOffSet, syncLock1);
      // syncWindowIndex starts at -471 and rises by one per 128-sample window. When locked, the
      // search gives up once it passes 4, i.e. after 476 windows or 60928 samples, and the
      // predicted position is used instead.
      int mPointer = -232;
      int syncPointerHere = -8;
      int syncWindowIndex = -471;
      while (syncCount == 0 && !noData) {
        // Loading ends when firstChunk is false and fewer than 10000 samples remain past
        // syncPos. Otherwise the buffer is extended by 100000 samples.
        if (!firstChunk && syncPos >= tempCapacity - 10000) {
          noData = true;
          break;
        }

        if (syncPos >= tempCapacity - 10000) {
          tempCapacity = tempCapacity + 100000;
          tempSamples = Arrays.copyOf(tempSamples, tempCapacity);
          fillBuffer(100000);
        }
        if (SyncNum - syncPointerHere != 8 || SyncNum - mPointer != 232 || mPointer - syncWindowIndex != 239) {
          sendStatus("Count Error !!!!!!!!!!!!!!\n", 0);
        }
        // Each window hands 2048 samples to the native detector and then steps 128 samples; result
        // [0] flags a hit and [1] gives its position.
        System.arraycopy(tempSamples, syncPos, tmpSync_Payload, 0, 2048);
        double[] tmpSync = JniFFTModeDec.SyncDetect(tmpSync_Payload);
        if (syncLock1 == 1 && syncWindowIndex > 4) {
          break;
        }
        syncCount = (int) tmpSync[0];
        if (syncCount == 1) {
          count++;
          syncP[count] = (int) tmpSync[1];
          Log.d("FFTModeDecodeRecord", "syncMetric1 = " + tmpSync[2]);
          Log.d("FFTModeDecodeRecord", "syncMetric1Ratio = " + tmpSync[3]);
          Log.d("FFTModeDecodeRecord", "syncPNow = " + (syncP[count] + 1));
        }
        SyncNum = SyncNum + 1;
        syncPointerHere = syncPointerHere + 1;
        mPointer = mPointer + 1;
        syncWindowIndex = syncWindowIndex + 1;
        syncPos = syncPos + 128;
      }
      JniFFTModeDec.SyncFree();
      if (noData) {
        break;
      }
      // With neither a hit nor a lock there is nothing to demodulate, so the outer loop drops the
      // scanned samples and searches again.
      if (syncCount != 1 && syncLock1 != 1) {
        continue;
      }
      int tmpSyncP;
      // Locked but missed: the next sync is predicted one stride, 30720 + 147456 = 178176 samples,
      // after the previous one and made buffer-relative by subtracting mOffSet. Both branches add
      // 30720 = 1024 * 15 * 2 samples past the sync point.
      if (syncCount == 0) {
        Log.d("FFTModeDecodeRecord", "Sync missed when Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        count++;
        syncP[count] = syncP[count - 1] + 30720 + 147456;
        Log.d("FFTModeDecodeRecord", "syncPNow = " + (syncP[count] + 1));
        tmpSyncP = syncP[count] - mOffSet + 1024 * 15 * 2;
      } else {
        tmpSyncP = (syncWindowIndex - 1) * 1024 / 8 + 1024 * 15 * 2;
      }
      // The 148480 samples starting at tmpSyncP must end 10000 short of the buffer's end. While
      // more input may come, the buffer grows by 100000 each time; otherwise decoding stops.
      while (148480 + tmpSyncP - 1 >= tempCapacity - 10000 && (firstChunk)) {
        tempCapacity = tempCapacity + 100000;
        tempSamples = Arrays.copyOf(tempSamples, tempCapacity);
        fillBuffer(100000);
      }
      if (148480 + tmpSyncP - 1 >= tempCapacity - 10000 && (!firstChunk)) {
        noData = true;
        break;
      }
      int n = reSyncDelta.length;
      int count1 = -1;
      JniFFTModeDec.DataInit();
      boolean ReSyncF = false;
      syncPos = tmpSyncP;
      // Offsets are tried until the native demodulator reports a pass in packDecode[0]. Bits 1..32
      // are copied on every try, so demodPack[count] holds the last tried offset's bits, and
      // offsets whose 148480-sample segment would overrun the buffer are skipped.
      for (int m = 0; m < n; m++) {
        if (noData) {
          break;
        }
        count1++;
        syncPos = reSyncDelta[m] + tmpSyncP;
        if (148480 + syncPos + 1 <= tempCapacity) {
          System.arraycopy(tempSamples, syncPos, tmpData_Payload, 0, 148480);
          int[] packDecode = JniFFTModeDec.DataDecode(tmpData_Payload);
          syncPos = syncPos + 147456;
          for (int t = 0; t < 32; t++) {
            demodPack[count][t] = packDecode[t + 1];
          }
          if (packDecode[0] == 1) {
            ReSyncF = true;
          } else {
            ReSyncF = false;
          }
          if (ReSyncF) {
            break;
          }
        }
      }
      JniFFTModeDec.DataFree();
      // On a pass, syncPos is left 256 samples before the end of the 147456-sample data span, and
      // the sync position is corrected by the winning offset. The gap from the previous sync is
      // then checked against whole strides.
      if (ReSyncF) {
        Log.d("FFTModeDecodeRecord", "Sync Locked!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        syncPos = syncPos - 256;
        havePacCount = havePacCount + 1;
        Log.d("FFTModeDecodeRecord", "passCrcNumTotal = " + havePacCount);
        syncP[count] = syncP[count] + reSyncDelta[count1];
        Log.d("FFTModeDecodeRecord", "syncPNow = " + (syncP[count] + 1));
        Log.d("FFTModeDecodeRecord", "syncErr = " + reSyncDelta[count1]);
        int syncOffsetS = 0;
        double syncTimeS = (syncP[count] + 1) / 44100.0;
        double syncPackOffsetS;
        // Measures the deviation from a whole number of strides, rounded away from zero: a gap of
        // 178300 is 1.000696 strides, and 0.000696 * 178176 gives about 124 samples, within the
        // 256 limit, so it is logged as reliable.
        if (count > 0) {
          syncPackOffsetS = (syncP[count] - syncP[count - 1]) / (double) 178176;
          double syncPackOffsetSTmp = syncPackOffsetS - (int) (0.5 + syncPackOffsetS);
          if (syncPackOffsetSTmp * 178176 > 0) {
            syncOffsetS = (int) (syncPackOffsetSTmp * 178176 + 0.5);
          } else {
            syncOffsetS = (int) (syncPackOffsetSTmp * 178176 - 0.5);
          }
          if (Math.abs(syncOffsetS) > 256) {
            Log.d("FFTModeDecodeRecord", "Data decoded suspiciously!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
          } else {
            Log.d("FFTModeDecodeRecord", "Data decoded reliably!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
          }
        } else {
          syncPackOffsetS = syncP[count] / (double) 178176;
          Log.d("FFTModeDecodeRecord", "First Data decoded!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
        Log.d("FFTModeDecodeRecord", "syncPackOffsetS = " + syncPackOffsetS);
        Log.d("FFTModeDecodeRecord", "syncOffsetS = " + syncOffsetS);
        Log.d("FFTModeDecodeRecord", "syncTimeS = " + syncTimeS);
        Log.d("FFTModeDecodeRecord", "接收到的包数量：" + havePacCount);
        Log.d("FFTModeDecodeRecord", "包序号：" + GbCodec.bitsToInt(demodPack[count]));
        StringBuilder finalInfo = new StringBuilder();
        finalInfo.append("接收到的包数量：" + havePacCount + "\n");
        // demodPack[count] holds 16 id bits, then 16 info bits, matching the encoder's pack layout.
        FindPacF = decodePack(syncP[count], demodPack[count], finalInfo);
        sendStatus(finalInfo.toString(), 0);
        // A solved text ends the search; otherwise the sync stays locked for the next pack.
        if (FindPacF) {
          break;
        }
        syncLock1 = 1;
      } else {
        // No offset passed, so the sync is unlocked, syncPos is rewound to the window position
        // plus 15360, and this sync hit is discarded by decrementing count.
        syncLock1 = 0;
        Log.d("FFTModeDecodeRecord", "Sync Lost!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        syncPos = (syncWindowIndex - 1) * 1024 / 8 + 15360;
        Log.d("FFTModeDecodeRecord", "syncPNow = " + (syncP[count] + 1));
        count = count - 1;
      }
      // Grows the per-sync arrays by 10 so the next count index always has room.
      if (count + 1 == init_size) {
        init_size = init_size + 10;
        syncP = Arrays.copyOf(syncP, init_size);
        demodPack = Arrays.copyOf(demodPack, init_size);
        packRawBest = Arrays.copyOf(packRawBest, init_size);
        for (int m = init_size - 10; m < init_size; m++) {
          demodPack[m] = new int[32];
          packRawBest[m] = new int[16];
        }
      }
    }
    Log.d("FFTModeDecodeRecord", "mTotalLength = " + consumedCount);
    double passPackRate = (double) havePacCount / (consumedCount / 178176);
    StringBuilder resultText = new StringBuilder();
    if (FindPacF) {
      resultText.append("解码输出的隐藏信息如下: ");
      // Drops the last two characters of the decoded text before showing it.
      resultText.append(decodedText.substring(0, decodedText.length() - 2) + "\n");
    } else {
      resultText.append("解码失败！！\n ");
    }

    sendStatus(resultText.toString(), 0);
    decodeDone = true;
    notifyIfDone();
  }

}
