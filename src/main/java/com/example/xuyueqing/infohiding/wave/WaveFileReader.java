/*
 * Reads a PCM WAV file through one buffered stream. The constructor builds a WaveHeader for the
 * path and opens the stream. readWaveHeader then parses the RIFF, WAVE and fmt fields in
 * little-endian order and scans ahead for the data tag. After that, readSamples or
 * readStereoSamples pull frames from wherever the stream stopped, so the header must be parsed
 * first. The read helpers catch and print their own IOExceptions and report a short read only by
 * clearing dataAvailable, so callers poll isDataAvailable. close releases both streams.
 */
package com.example.xuyueqing.infohiding.wave;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class WaveFileReader {

    private FileInputStream fileStream = null;
    private BufferedInputStream bufferedStream = null;

    private WaveHeader header = null;

    private int sampleCount = 0;
    private int channels = 0;
    private long sampleRate = 0;

    /**
     * Starts true and is only ever cleared, by a short read in readString, readBytes or readShort;
     * readInt reaching end of stream leaves it unchanged.
     */
    private boolean dataAvailable = true;//指示是否到wave file 未尾

    /**
     * If opening fails, both streams are closed and nulled and the exception is only printed;
     * readWaveHeader reopens them from the header's path later.
     */
    public WaveFileReader(String filePath){
        try{
            header = new WaveHeader(filePath);
            fileStream = new FileInputStream(header.getFilePath());
            bufferedStream = new BufferedInputStream(fileStream);
        }catch(Exception e){
            e.printStackTrace();
            try{
                if(bufferedStream != null){
                    bufferedStream.close();
                    bufferedStream = null;
                }
                if (fileStream != null){
                    fileStream.close();
                    fileStream = null;
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * One read call returning fewer than chars bytes, including -1 at end of stream, marks the
     * data exhausted. The caller still gets a string built from the partly filled, zero-padded
     * buffer in the platform default charset.
     */
    private String readString(int chars){
        byte[] b = new byte[chars];
        int charsRead = 0;
        try{
            charsRead = bufferedStream.read(b);
            if (charsRead != chars) {
                dataAvailable = false;
                throw new IOException("no more data!!!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(b);
    }

    /**
     * Same short-read rule as readString: the returned array is always chars long, with unread
     * positions left as 0.
     */
    private byte[] readBytes(int chars){
        byte[] b = new byte[chars];
        int bytesRead = 0;
        try{
            bytesRead = bufferedStream.read(b);
            if (bytesRead != chars) {
                dataAvailable = false;
                throw new IOException("no more data!!!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    private int readShort(){
        int i = 0;
        byte[] b = new byte[2];
        int bytesRead = 0;

        try{
            bytesRead = bufferedStream.read(b);
            if (bytesRead != 2){
                dataAvailable = false;
                throw new IOException("no more data!!!");
            }
            // The low byte is masked and the high byte keeps its sign, giving a signed 16-bit
            // value: bytes {0x34, 0x12} give 0x1234 and {0x00, 0x80} give -32768. A short read
            // returns 0.
            i = (b[0]&0xff)| b[1] << 8;
        }catch(IOException e){
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Reads four bytes one by one. read() yields 0..255, so no sign extension occurs and the long
     * holds an unsigned 32-bit value: {0x44, 0xAC, 0x00, 0x00} gives 44100. At end of stream it
     * returns 0.
     */
    private long readInt(){
        long i = 0;
        long[] b = new long[4];
        int n = 0;

        try{
            while(n < 4){
                b[n] = bufferedStream.read();
                if (b[n] == -1){
                    throw new IOException("no more data!!!");
                }else{
                    n++;
                }
            }
            i = b[0] |b[1]<<8 |b[2]<<16| b[3]<<24;
        }catch (IOException e ){
            e.printStackTrace();
        }

        return i;
    }

    /**
     * Returns true only once a data tag with usable sizes is found. A tag mismatch or an early end
     * returns false, with the stream left past the bytes consumed. Streams nulled by close or by a
     * failed constructor are reopened from the start of the file.
     */
    public boolean readWaveHeader() {
        boolean headerReaded = false;

        try {
            if (fileStream == null) {
                fileStream = new FileInputStream(header.getFilePath());
            }
            if (bufferedStream == null) {
                bufferedStream = new BufferedInputStream(fileStream);
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (bufferedStream != null) {
                    bufferedStream.close();
                    bufferedStream = null;
                }
                if (fileStream != null) {
                    fileStream.close();
                    fileStream = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return headerReaded;
        }


        header.setChunkId(readString(4));

        // Each tag is checked with endsWith on the four bytes read; any mismatch skips the rest
        // and falls through to return false.
        if (header.getChunkId().endsWith("RIFF")) {
            header.setChunkSize(readInt());
            Log.d("WaveFileReader", "Chunksize = " + Long.toString(header.getChunkSize()));

            header.setFormat(readString(4));
            if (header.getFormat().endsWith("WAVE")) {
                header.setSubchunk1Id(readString(4));

                if (header.getSubchunk1Id().endsWith("fmt ")) {
                    header.setSubchunk1Size(readInt());
                    Log.d("WaveFileReader", "Subchunk1size = " + Long.toString(header.getSubchunk1Size()));

                    // Exactly 16 bytes of format fields are read here; any extra bytes of a longer
                    // fmt chunk are passed over by the data-tag scan below.
                    header.setAudioFormat(readShort());
                    header.setNumChannels(readShort());
                    header.setSampleRate(readInt());
                    Log.d("WaveFileReader", "Samplerate = " + Long.toString(header.getSampleRate()));
                    header.setByteRate(readInt());
                    Log.d("WaveFileReader", "Byterate = " + Long.toString(header.getByteRate()));
                    header.setBlockAlign(readShort());
                    header.setBitsPerSample(readShort());
                    ///读取subchunk2信息，有些wav文件使用list chunk分开 format chunk和data chunk
                    String str = "";
                    // n is the length of the candidate prefix already held in str, which begins
                    // with 'd' whenever it is non-empty. start is 1, so indexOf looks only for a
                    // later 'd'.
                    int n = 0;
                    int start = 1;
                    int iFind = 0;
                    char tempChar;
                    // 查找subchunk2ID,并用subChunk2ID保存下来，
                    while (true) {
                        // 已匹配的前缀为空时，先跳到下一个'd'
                        if (n == 0) {
                            // Skips byte by byte to the next 'd'; running out of data here returns
                            // false.
                            while(true){
                                tempChar = (char)readBytes(1)[0];
                                if (!dataAvailable) {
                                    return headerReaded;
                                }
                                if(tempChar == 'd'){
                                    str += tempChar;
                                    n++;
                                    break;
                                }
                            }
                        }
                        // Tops str up to exactly four characters.
                        str += readString(4 - n);
                        if (!dataAvailable) {
                            return headerReaded;
                        }
                        if (str.equals("data")) {
                            Log.d("WaveFileReader", "readWaveHeader: "+str);
                            header.setSubchunk2Id(str);
                            header.setSubchunk2Size(readInt());
                            Log.d("WaveFileReader", "setSubchunk2size = "+ header.getSubchunk2Size());
                            // The count is per channel: subchunk2Size 176400 at 16 bits and 2
                            // channels gives 176400 / 2 / 2 = 44100. Bit depths under 8, or a
                            // channel count of 0 or less, end parsing with false.
                            int bytesPerSample = header.getBitsPerSample() / 8;
                            if (bytesPerSample <= 0 || header.getNumChannels() <= 0) {
                                break;
                            }
                            long count = header.getSubchunk2Size() / bytesPerSample / header.getNumChannels();
                            // A count beyond int range also ends parsing with headerValid still
                            // false.
                            if (count < 0 || count > Integer.MAX_VALUE) {
                                break;
                            }
                            header.setSampleCount((int) count);

                            header.setHeaderValid(true);
                            headerReaded = true;

                            // These cached copies stay 0 until this point, so the getters return 0
                            // before a successful parse.
                            this.channels = header.getNumChannels();
                            this.sampleCount = header.getSampleCount();
                            this.sampleRate = header.getSampleRate();
                            Log.d("WaveFileReader", "readWaveHeader: "+this.sampleCount);
                            break;
                        } else {
                            // 保留从后面的'd'开始的部分作为下一次匹配的前缀
                            iFind = str.indexOf("d", start);
                            // For str "ddat", iFind is 1, n becomes 3 and str becomes "dat", so
                            // reading one more character can complete "data". For "dxyz", n is 0
                            // and str becomes empty.
                            if (iFind > 0) {
                                n = 4 - iFind;
                            } else {
                                n = 0;
                            }
                            Log.d("WaveFileReader", "readWaveHeader: "+str);
                            str = str.substring(4-n);
                        }
                    }
                }
            }
        }
        return headerReaded;
    }

    /**
     * Assumes 16-bit little-endian samples. With 2 channels it reads 4 bytes per frame and keeps
     * only the first channel; any other channel count is read as a single channel. Bytes {0xFF,
     * 0x7F} give 32767. After a short read, the unfilled tail decodes as zeros.
     */
    public short[] readSamples(int samples){
        short[] result = new short[samples];
        if (header.getNumChannels() == 2 ){
            byte[] b = readBytes( samples * 2 * 2);
            for ( int sampleNum = 0; sampleNum < samples; sampleNum++){
                result[sampleNum] = (short)((b[sampleNum*4]&0xff) | (b[sampleNum*4+1]<<8));
            }
        }else {
            byte[] b = readBytes(samples * 2);
            for ( int sampleNum = 0; sampleNum < samples; sampleNum++){
                result[sampleNum] = (short)((b[sampleNum*2]&0xff) | (b[sampleNum*2+1]<<8));
            }
        }

        return result;
    }

    /**
     * Nulling the streams lets a later readWaveHeader reopen the file from its start.
     */
    public void close() {
        try {
            if(bufferedStream != null) {
                bufferedStream.close();
                bufferedStream = null;
            }
            if(fileStream != null) {
                fileStream.close();
                fileStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always decodes interleaved 16-bit stereo at four bytes per frame, without checking the
     * header's channel count. Row 0 gets the first channel and row 1 the second.
     */
    public short[][] readStereoSamples( int samples ) {
        short[][] result = new short[2][samples];
        byte[] b = readBytes( samples * 2 * 2 ); // 每个样本包括两个字节两个通道，16位立体声

        for( int sample = 0; sample < samples; sample++ ) {
            result[0][sample] =
                    (short) ( ( b[sample * 4]&0xff ) | ( b[sample * 4 + 1] << 8 ) );
            result[1][sample] =
                    (short) ( ( b[sample * 4 + 2]&0xff ) | ( b[sample * 4 + 3] << 8 ) );
        }

        return result;
    }



    /**
     * Frames per channel from the parsed header; 0 until readWaveHeader succeeds.
     */
    public int getSampleCount() {
        return this.sampleCount;
    }

    public int getChannels() {
        return channels;
    }

    public boolean isDataAvailable() {
        return dataAvailable;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public WaveHeader getHeader() {
        return header;
    }

}
