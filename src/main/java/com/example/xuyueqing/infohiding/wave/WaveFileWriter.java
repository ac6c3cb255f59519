/*
 * Writes a 44-byte PCM WAV header from a WaveHeader, then appends little-endian sample data from
 * short arrays or copied from an input stream. The constructor deletes any existing file, fills
 * the header's sizes, channels and rates, and opens a buffered stream. writeHeader must run before
 * any samples, since every write just appends. The size fields come from the dataLength given up
 * front and are never patched, so the caller must know the data size in bytes beforehand.
 */
package com.example.xuyueqing.infohiding.wave;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WaveFileWriter {

    private FileOutputStream fileStream = null;
    private BufferedOutputStream bufferedStream = null;

    private WaveHeader header = null;
    private File file;
    //将整型数据转化成字节。
    // 生成的Wave文件都用little-endian存储，例如一个采样长度为2字节，
    // 则高位存储到内存大址上，低位存储到低地址上。
    private static byte[] toLittleEndian16(int value)
    {
        // Keeps only the low 16 bits: 0x1234 gives {0x34, 0x12}, and a short of -1 gives {0xFF,
        // 0xFF}.
        byte[] buf = new byte[2];
        buf[0] = (byte) (value & 0xff);
        buf[1] = (byte) ((value >> 8) & 0xff);
        return buf;
    }

    // 生成的Wave文件都用little-endian存储，例如一个采样长度为4字节，
    // 则最高为存储到内存大址上，低位存储到低地址上。
    private static byte[] toLittleEndian32(long value)
    {
        // Keeps only the low 32 bits: 44100 (0xAC44) gives {0x44, 0xAC, 0x00, 0x00}.
        byte[] buf = new byte[4];
        buf[0] = (byte) (value & 0xff);
        buf[1] = (byte) ((value >> 8) & 0xff);
        buf[2] = (byte) ((value >> 16) & 0xff);
        buf[3] = (byte) ((value >> 24) & 0xff);
        return buf;
    }

    /**
     * dataLength is the data chunk size in bytes. bitsPerSample, audioFormat, subchunk1Size and
     * the four tags keep WaveHeader's defaults.
     */
    public WaveFileWriter(String filePath, long dataLength, int channels, long sampleRate,long byteRate){
        file = new File(filePath);
        if (file.exists()){
            file.delete();
        }

        try{
            file.createNewFile();
        }catch (Exception e){
            e.printStackTrace();
        }
        // blockAlign is bytes per frame: byteRate 176400 over sampleRate 44100 gives 4 for 16-bit
        // stereo. A sampleRate of 0 throws ArithmeticException.
        int blockAlign = (int) (byteRate / sampleRate);
        header = new WaveHeader(filePath);
        // 36 is the header length after its first 8 bytes: dataLength 176400 gives chunkSize
        // 176436, and the file totals 44 + dataLength bytes.
        header.setChunkSize(36 + dataLength);
        header.setNumChannels(channels);
        header.setSampleRate(sampleRate);
        header.setByteRate(byteRate);
        header.setBlockAlign(blockAlign);
        header.setSubchunk2Size(dataLength);

        try{
            fileStream = new FileOutputStream(file);
            bufferedStream = new BufferedOutputStream(fileStream);
        }catch (Exception e){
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
     * Writes the fields in file order. If close ran earlier, the new FileOutputStream truncates
     * the file before the header goes in. Failures are printed, not thrown.
     */
    public void writeHeader(){
        try{
            if (fileStream == null){
                fileStream = new FileOutputStream((file));
            }

            if (bufferedStream == null){
                bufferedStream = new BufferedOutputStream(fileStream);
            }
            // Each ASCII tag encodes to four bytes under the default charset.
            bufferedStream.write(header.getChunkId().getBytes());
            bufferedStream.write(toLittleEndian32(header.getChunkSize()));
            bufferedStream.write(header.getFormat().getBytes());
            bufferedStream.write(header.getSubchunk1Id().getBytes());
            bufferedStream.write(toLittleEndian32(header.getSubchunk1Size()));
            bufferedStream.write(toLittleEndian16(header.getAudioFormat()));
            bufferedStream.write(toLittleEndian16(header.getNumChannels()));
            bufferedStream.write(toLittleEndian32(header.getSampleRate()));
            bufferedStream.write(toLittleEndian32(header.getByteRate()));
            bufferedStream.write(toLittleEndian16(header.getBlockAlign()));
            bufferedStream.write(toLittleEndian16(header.getBitsPerSample()));
            bufferedStream.write(header.getSubchunk2Id().getBytes());
            bufferedStream.write(toLittleEndian32(header.getSubchunk2Size()));
            bufferedStream.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies in until its read returns -1, flushing after every chunk and leaving in open;
     * buffer_size must be positive.
     */
    public void writeFromStream(FileInputStream in, int buffer_size){
        byte[] buf = new byte[buffer_size];
        int bytesRead;
        try {
            while ((bytesRead = in.read(buf)) != -1){
                bufferedStream.write(buf, 0, bytesRead);
                bufferedStream.flush();
            }
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Writes values in array order with no interleaving, so multi-channel data must already be
     * interleaved.
     */
    public void writeSamples(short[] source) {
        try {
            for( short value : source ) {
                bufferedStream.write(toLittleEndian16(value));
            }
            bufferedStream.flush();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one sample per frame: each sample is repeated for every channel of the header.
     */
    public void write(short[] source) {
        // With 2 channels, source {a, b} becomes {a, a, b, b}, because index i maps to source[i /
        // channels].
        int channels = header.getNumChannels();
        short[] frames = new short[source.length * channels];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = source[i / channels];
        }
        writeSamples(frames);
    }

    public void close() {
        try {
            // Closing the buffered stream flushes pending bytes before the file stream is
            // released.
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
}
