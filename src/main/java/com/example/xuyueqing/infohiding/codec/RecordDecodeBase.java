/*
 * Records 16-bit stereo microphone audio on one thread while a subclass's decode() consumes it on
 * another. recordAudio writes every read to a buffer file and keeps the first channel of each
 * frame in a growing in-memory buffer through the synchronized appendSamples/takeSamples pair. It
 * also reports volume every ten reads. startRecord resets state, launches recording, waits until
 * the recorder is live or its thread has ended, then starts decode(). After stopRecording the loop
 * ends, and the buffer file becomes a WAV when saveWav is set and is then deleted. notifyIfDone
 * sends id 1 once decodeDone and copyDone are both set.
 */
package com.example.xuyueqing.infohiding.codec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.xuyueqing.infohiding.utils.StoragePaths;
import com.example.xuyueqing.infohiding.utils.WeakHandler;
import com.example.xuyueqing.infohiding.wave.WaveFileWriter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public abstract class RecordDecodeBase implements Serializable{
    //保存的wav文件名
    private String fileName;
    /**
     * Status messages go out through this handler; the constructor takes a plain Handler and casts
     * it, so the object passed in must be a WeakHandler.
     */
    private WeakHandler handler;
    protected int sampleRate;
    protected volatile boolean recording;

    protected volatile boolean saveWav;
    protected int bufferSize;
    protected int channelCount;
    /**
     * Running total of samples removed by takeSamples.
     */
    protected int consumedCount;
    protected volatile boolean noData = false;
    protected volatile boolean copyDone = false;
    /**
     * True before the recorder starts and again after recording ends; false only while audio is
     * being read, which fillBuffer uses to tell a live recording from a finished one.
     */
    protected volatile boolean recordStarting = true;

    protected int sampleCount = 0;
    /**
     * Length of tempSamples and the point before which fillBuffer places each chunk; starts at
     * 100000.
     */
    protected int tempCapacity = 100000;
    protected short[] samples;
    protected short[] tempSamples;
    protected volatile boolean firstChunk = true;
    protected volatile boolean decodeDone = false;
    protected int[][] frameTable;

    public RecordDecodeBase(Handler handler){
        this.handler = (WeakHandler) handler;
        // bufferCapacity is already 1000000 here, since field initializers run before the
        // constructor body regardless of where they appear.
        samples = new short[bufferCapacity];
        tempSamples = new short[tempCapacity];
        // Runs the subclass override before the subclass's own field initializers have run.
        initConfig();
    }

    private void saveWaveFile() {
        long totalAudioLen;//音频文件总大小
        long longSampleRate = sampleRate;
        // Bytes per second for 16-bit samples, e.g. 44100 Hz stereo gives 2 × 44100 × 2 = 176400.
        long byteRate = 16 * sampleRate * channelCount / 8;

        try {
            FileInputStream recorder = new FileInputStream(StoragePaths.BUFFER_FILE);
            FileChannel inChannel = recorder.getChannel();
            totalAudioLen = inChannel.size();
            Log.d("RecordDecode","wavelength: " + totalAudioLen);
            Log.d("RecordDecode","numChannel: " + channelCount);
            Log.d("RecordDecode","longSampleRate: " + longSampleRate);
            Log.d("RecordDecode","byteRate: " + byteRate);
            // The buffer file is deleted below whether or not it was copied into a WAV.
            if(saveWav){
                //添加wav头文件并写入音频数据
                WaveFileWriter writer = new WaveFileWriter(fileName,totalAudioLen,channelCount,longSampleRate,byteRate);
                writer.writeHeader();
                writer.writeFromStream(recorder, bufferSize);

                writer.close();
                Log.d("RecordDecode","copyWaveFile: succeed");
            }
            recorder.close();
            //删除buffer文件
            File bufferFile = new File(StoragePaths.BUFFER_FILE);
            if(bufferFile.exists()){
                bufferFile.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public abstract void initConfig();

    protected void fillBuffer(int msgLen) {
        // 录音进行中时，等待缓冲的采样数达到msgLen
        while (!recordStarting && sampleCount<msgLen) {
            try{
                Thread.sleep(200);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        int m;
        // Every call after the final chunk only lowers tempCapacity by msgLen.
        if(!firstChunk){
            tempCapacity -= msgLen;
        } else {
            if (recordStarting) {
                //录音已结束，取出剩余的全部采样
                m = sampleCount;
                firstChunk = false;
                // Resizes so the remaining m samples end the array, e.g. tempCapacity 100000,
                // msgLen 20000 and 5000 samples left give length 85000 with the samples at 80000.
                tempSamples = Arrays.copyOf(tempSamples, tempCapacity - msgLen + m);
            } else {
                m = msgLen;
            }

            // The chunk lands at tempCapacity − msgLen; during recording m equals msgLen, so
            // tempCapacity stays the same, while the final chunk leaves it at the new array
            // length.
            System.arraycopy(takeSamples(m), 0, tempSamples,
                    tempCapacity - msgLen, m);
            tempCapacity += m - msgLen;
        }
    }

    public void sendStatus(String info,int infoid){
        // what carries the status id (here 1 done, 2 level readout, 3 volume hint, 6 recording
        // ended) and obj carries the text.
        Message msg = new Message();
        msg.what = infoid;
        msg.obj = info;
        handler.sendMessage(msg);
    }

    public void startRecord(String fileName,boolean saveWav){
        Log.d("RecordDecode","Enter mstartRecord");
        this.fileName = fileName;
        this.saveWav = saveWav;
        // Must run before the record thread starts, so recording and recordStarting are true when
        // that thread and the wait loop below check them.
        this.resetState();

        Thread recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordAudio();
            }
        });
        recordThread.setPriority(Thread.MAX_PRIORITY);
        recordThread.start();

        try {
            // Waits until the record thread has started the AudioRecord and cleared
            // recordStarting, or has ended without starting it, so decode() never sees an
            // unstarted recorder.
            while (recordStarting && recordThread.isAlive()) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }).start();
    }

    protected int bufferCapacity = 1000000;

    protected synchronized void appendSamples(short[] dat) {
        int n_appended;
        // Frames per read. dat[i*2] takes the first channel of each frame when channelCount is 2,
        // e.g. 4096 shorts give 2048 samples.
        n_appended = dat.length/channelCount;
        // Growth is one 1000000-sample step per call.
        if (sampleCount + n_appended > bufferCapacity) {
            bufferCapacity += 1000000;
            samples = Arrays.copyOf(samples, bufferCapacity);
        }

        //只保留第一个声道的采样
        for(int i = 0;i < n_appended;i++)
        {
            samples[sampleCount+i] = dat[i*2];
        }

        sampleCount += n_appended;
    }

    public abstract void decode();

    protected synchronized short[] takeSamples(int n) {
        short[] dat = new short[n];
        // Removes the first n samples and shifts the rest down, keeping length bufferCapacity with
        // zero padding. fillBuffer asks for n only after seeing at least that many, or for exactly
        // sampleCount.
        System.arraycopy(samples, 0, dat, 0, n);
        samples = Arrays.copyOfRange(samples, n, bufferCapacity+n);
        sampleCount -= n;
        consumedCount += n;
        return dat;
    }

    public void stopRecording() {
        // The record loop sees this only after its current read returns.
        recording = false;

    }

    public void recordAudio(){
        Log.d("RecordDecode","Enter mRecord");
        Log.d("RecordDecode","act12:"+this.toString());
        File receiveDir = new File(StoragePaths.RECEIVE_DIR);
        if (!receiveDir.exists()) {
            receiveDir.mkdirs();
        }
        File file = new File(StoragePaths.BUFFER_FILE);
        if (file.exists()) {
            file.delete();
        }

        try {
            // A failure here throws out of the record thread before the recorder starts;
            // startRecord's wait still ends because the thread is no longer alive.
            file.createNewFile();
            Log.d("RecordDecode","Enter mCreate");
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + file.toString());
        }
        AudioRecord audioRecord = null;
        DataOutputStream dos = null;
        try{
            OutputStream os = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            dos = new DataOutputStream(bos);

            // Twice the minimum size; the short buffer and each read use this count of shorts.
            int bufferSizeInBytes = 2*AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            bufferSize = bufferSizeInBytes;
            //音频获取源 录制通道 数据格式及缓存区大小
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);

            short[] buffer = new short[bufferSizeInBytes];
            audioRecord.startRecording();//开始录制
            int currentcalled = 0;
            int readSize;
            int highcount = 0;
            double power = 0;
            // Releases startRecord's wait and tells fillBuffer that recording is live.
            recordStarting = false;
            while (recording){
                readSize = audioRecord.read(buffer, 0, bufferSizeInBytes);
                for (int i = 0; i < readSize; i++) {
                    // writeShort writes big-endian, so reversing gives the little-endian order a
                    // WAV file stores.
                    dos.writeShort(Short.reverseBytes(buffer[i]));//保存为wav需要将byte数据反序
                }

                for(int i=0;i<readSize;i++){
                    if(Math.abs(buffer[i])>30000){
                        highcount++;
                    }
                    power += buffer[i]/32767.0*buffer[i]/32767.0;//功率得小于1
                }
                currentcalled++;

                // Every ten reads this computes the percent of samples with magnitude above 30000
                // and the mean normalized power rounded to 4 places, assuming equal read sizes.
                // For example, a power sum of 123 over 40960 samples gives 0.0030, which is not
                // below 0.003.
                if(currentcalled==10){
                    double percent = (double)highcount/(readSize*currentcalled)*100+0.5;
                    power = ((int) (10000.0 * (power / (readSize * currentcalled)) + 0.5)) / 10000.0;
                    if(percent > 10){
                        sendStatus("大采样值占比："+Integer.toString((int) percent)+"%  "+"平均功率："+Double.toString(power),2);
                        sendStatus("音量过大，请降低播放音量",3);
                    } else if(power < 0.003){
                        sendStatus("大采样值占比："+Integer.toString((int) percent)+"%  "+"平均功率："+Double.toString(power),2);
                        sendStatus("音量过小，请增大播放音量",3);
                    } else {
                        sendStatus("大采样值占比："+Integer.toString((int) percent)+"%  "+"平均功率："+Double.toString(power),2);
                        sendStatus("音量正常，解码中...",3);
                    }

                    highcount = 0;
                    currentcalled = 0;
                    power = 0;
                }

                // A negative read result appends nothing.
                appendSamples(Arrays.copyOf(buffer, Math.max(readSize, 0)));
            }
            Log.d("RecordDecode","Test mStopWrite");
            audioRecord.stop();
            audioRecord.release();
            dos.close();
            bos.close();
            os.close();
            // Set before saving so fillBuffer sees the end of recording and takes the remaining
            // samples.
            recordStarting = true;
            saveWaveFile();
            Log.d("RecordDecode","Test mCopyWaveFile");
            copyDone = true;
            notifyIfDone();
            sendStatus("RecordDecode",6);
        }
        catch (Throwable t) {
            Log.e("RecordDecode", "recording failed", t);
            if (audioRecord != null) {
                audioRecord.release();
            }
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Ends the recording the same way as a stop, so fillBuffer and the caller finish.
            recordStarting = true;
            copyDone = true;
            notifyIfDone();
            sendStatus("RecordDecode",6);
        }
    }

    public void resetState() {
        noData = false;
        recording = true;
        recordStarting = true;
        // bufferCapacity is reset before samples is allocated with it.
        bufferCapacity = 1000000;
        sampleCount = 0;
        tempCapacity = 100000;
        samples = new short[bufferCapacity];
        tempSamples = new short[tempCapacity];
        firstChunk = true;
        decodeDone = false;
        copyDone = false;
        consumedCount = 0;
    }

    /**
     * Sends id 1 only after both the file copy and decoding have finished, so whichever of
     * copyDone or decodeDone is set last must be followed by a call here.
     */
    protected void notifyIfDone() {
        if (decodeDone && copyDone)
            sendStatus(null,1);
    }
}
