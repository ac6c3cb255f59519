/*
 * Runs a wave-file decode on a background thread and reports through a handler. startDecode stores
 * the path and starts decodeFile, which reads the header and rejects files under 100000 samples.
 * Otherwise it fills the shared format fields and calls the subclass's decode(). Text goes out
 * with flag 0 and the end marker with flag 1.
 */
package com.example.xuyueqing.infohiding.codec;

import android.os.Message;
import android.util.Log;

import com.example.xuyueqing.infohiding.utils.WeakHandler;
import com.example.xuyueqing.infohiding.wave.WaveFileReader;

import java.io.Serializable;

public abstract class BaseWaveDecoder implements Serializable {
   private String filePath;
   protected WaveFileReader reader;

   /**
    * Cleared by startDecode and set by cancel() from another thread; subclasses poll it while
    * decode() runs.
    */
   protected volatile Boolean cancelled;

   private WeakHandler handler;

   protected int channelCount;
   protected long sampleRate;
   protected int totalLength;
   protected int minLength;
   protected int[][] resultMatrix;

   public BaseWaveDecoder(WeakHandler handler) {
      this.handler = handler;
   }

   public abstract void decode();

   public void startDecode(String filePath) {
      this.filePath = filePath;
      cancelled = false;
      Thread decodeTask = new Thread(new Runnable() {
         @Override
         public void run() {
            decodeFile();
         }
      });
      decodeTask.start();
   }

   /**
    * Message.what carries the flag and Message.obj the text, which may be null as with the end
    * marker.
    */
   public void sendMessage(String msg, int flag) {
      Message message = new Message();
      message.what = flag;
      message.obj = msg;
      handler.sendMessage(message);
   }

   public void cancel() {
      cancelled = true;
   }

   public void decodeFile() {
      reader = new WaveFileReader(filePath);
      if (reader.readWaveHeader()) {
         totalLength = reader.getSampleCount();
         channelCount = reader.getChannels();
         sampleRate = reader.getSampleRate();
         Log.d("WaveDecode", "wavLength: " + totalLength);
         // Also the number of samples a subclass first reads into its buffer.
         minLength = 100000;
         if (totalLength < minLength) {
            sendMessage("解码失败！！\n ", 0);
            sendMessage(null, 1);// flag 1 marks the end of decoding
         }
         else {
            // Flag 6 follows once decode() returns, in addition to whatever flags decode() sent
            // itself.
            decode();
            sendMessage("WaveDecode", 6);
         }
      }
      else {
         sendMessage("解码失败！！\n ", 0);
         sendMessage(null, 1);
      }
      reader.close();
   }
}
