/*
 * Prepares and runs the embedding of text into a wave file. initEncode checks the inputs through
 * the subclass's isValid(), opens the source reader and creates a 16-bit output writer whose
 * header is sized from the source. startEmbed then runs the subclass's embed() on a new thread and
 * closes both files afterwards. initEncode must return 0 before startEmbed is called, because
 * release() closes the reader and writer that it created.
 */
package com.example.xuyueqing.infohiding.codec;

import android.os.Message;

import com.example.xuyueqing.infohiding.utils.StoragePaths;
import com.example.xuyueqing.infohiding.utils.WeakHandler;
import com.example.xuyueqing.infohiding.wave.WaveFileReader;
import com.example.xuyueqing.infohiding.wave.WaveFileWriter;

public abstract class BaseWaveEncoder {
    protected int mode;

    protected String inputPath;
    protected String outputName;
    protected String infoText;

    protected WaveFileReader reader;
    protected WaveFileWriter writer;

    protected int frameCount;
    protected volatile boolean cancelled = false;

    protected WeakHandler handler;

    public BaseWaveEncoder(WeakHandler handler) {this.handler = handler; }

    public abstract boolean isValid();

    /**
     * Returns 0 on success, 1 when isValid() rejects the inputs, and 2 when the source header
     * cannot be read, in which case the reader is closed first.
     */
    public int initEncode(String inputPath, String outputName, String infoText, int modeIndex) {
        int errCode = 0;
        cancelled = false;
        this.inputPath = inputPath;
        this.outputName = outputName;
        this.infoText = infoText;
        this.mode = modeIndex;
        if (isValid()) {
            reader = new WaveFileReader(this.inputPath);
            if (!reader.readWaveHeader()) {
                reader.close();
                reader = null;
                errCode = 2;
            }
            else {
                int channels = reader.getChannels();
                long rate = reader.getHeader().getSampleRate();
                // Assumes 16-bit samples: 44100 Hz stereo gives 16*44100*2/8 = 176400 bytes per
                // second.
                long byteRate = (16 * rate * channels) / 8;
                frameCount = reader.getSampleCount();
                // Frame count times bytes per frame; 441000 frames at that rate give
                // 441000*176400/44100 = 1764000 bytes.
                long dataSize = frameCount * byteRate / rate;
                // The header is written immediately, so embed() can append sample data straight
                // after it.
                writer = new WaveFileWriter(StoragePaths.ENCODE_DIR + "/" + this.outputName, dataSize, channels, rate, byteRate);
                writer.writeHeader();
            }
        }
        else {
            errCode = 1;
        }
        return errCode;
    }

    public abstract void embed();

    public void sendMessage(String msg, int flag) {
        Message message = new Message();
        message.what = flag;
        message.obj = msg;
        handler.sendMessage(message);
    }

    public void startEmbed() {
        cancelled = false;
        Thread embedTask = new Thread(new Runnable() {
            @Override
            public void run() {
                embed();
                if (!cancelled)
                    sendMessage("嵌入信息成功！\n", 0);
                // Release and end flag 1 follow whether or not the run was cancelled; only the
                // success text depends on it.
                release();
                sendMessage(null, 1);
            }
        });
        embedTask.start();
    }

    public void cancel() {
        cancelled = true;
    }

    public void release() {
        reader.close();
        writer.close();
        reader = null;
        writer = null;
    }




}
