/*
 * Holds the fields of a PCM WAV header, with defaults for linear 16-bit stereo at 44.1 kHz. It
 * also holds the file path, a per-channel sample count and a validity flag. WaveFileReader
 * overwrites the fields as it parses, then sets the count and the flag. WaveFileWriter sets sizes,
 * channels and rates and writes every other field with its default. Setters do no checking, so
 * byteRate, blockAlign, chunkSize and subchunk2Size are never recomputed from the other fields
 * here.
 */
package com.example.xuyueqing.infohiding.wave;

public class WaveHeader {
    // wave头信息
    private String chunkId = "RIFF"; // 文件开头，默认ASCII编码RIFF，big-edian
    private long chunkSize = 0;//文件长度，不包括conkId和chunkSize两个区域的长度，little-endian
    private String format = "WAVE";//提供文件格式信息，big-edian
    private String subchunk1Id = "fmt ";//格式块标示，最后一位为空格
    private long subchunk1Size = 16;//格式块长度，不包括subchunk1Id和subchunk1Size占用的内存,little-endian
    private int audioFormat = 1; //音頻数据存储方法，1线性量化
    private int numChannels = 2;//声道数目：1单声道，2双声道,little-endian
    private long  sampleRate = 44100;// 采样频率44.1KHz，little-endian,
    /**
     * sampleRate48k and sampleRate96k have getters but no setters, so they always hold 48000 and
     * 96000.
     */
    private long  sampleRate48k = 48000;//48kHz
    /**
     * The defaults 88200 and 2 equal 44100 × 1 × 16 / 8 and 1 × 16 / 8; both the reader and the
     * writer replace them.
     */
    private long  byteRate = 88200; // 数据传输速率,byteRate=sampleRate*numChannels*bitsPerSample/8,little-endian
    private long  sampleRate96k = 96000;//96kHz
    private int blockAlign = 2;// 数据块对齐单位,blockAlign=numChannels*bitsPerSample/8,little-endian
    private int bitsPerSample = 16; // 采样精度，8 or 16,little-endian
    private String subchunk2Id = "data";//数据块标示
    /**
     * Byte length of the sample data; the reader divides it by bytes per sample and channels to
     * get sampleCount.
     */
    private long subchunk2Size = 0;//little-endian

    /**
     * Frames per channel, set only by WaveFileReader after parsing; it is not derived from
     * subchunk2Size in this class.
     */
    private int sampleCount = 0;

    private String filePath = null;

    /**
     * WaveFileReader sets this true only after it has read the fmt fields and a data tag with
     * usable sizes.
     */
    private boolean headerValid = false;
    /**
     * filePath is fixed here; the reader and writer both open the file from it.
     */
    public WaveHeader(String filePath) { this.filePath = filePath;}
    public String getChunkId() { return chunkId; }
    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }
    public void setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
    }
    public void setChunkId(String chunkId) { this.chunkId = chunkId; }
    public void setHeaderValid(boolean headerValid) { this.headerValid = headerValid; }
    public long getChunkSize() { return chunkSize; }
    public void setNumChannels(int numChannels) { this.numChannels = numChannels; }
    public void setSubchunk1Size(long subchunk1Size) {
        this.subchunk1Size = subchunk1Size;
    }
    public void setFormat(String format) { this.format = format; }
    public String getFormat() { return format; }
    public void setSubchunk1Id(String subchunk1Id) { this.subchunk1Id = subchunk1Id; }
    public String getSubchunk1Id() { return subchunk1Id; }
    public void setSubchunk2Id(String subchunk2Id) { this.subchunk2Id = subchunk2Id; }
    public void setBitsPerSample(int bitsPerSample) { this.bitsPerSample = bitsPerSample; }
    public void setByteRate(long byteRate) { this.byteRate = byteRate; }
    public long getSubchunk1Size() { return subchunk1Size; }
    public void setSampleCount(int sampleCount) { this.sampleCount = sampleCount; }
    public void setSubchunk2Size(long subchunk2Size) { this.subchunk2Size = subchunk2Size; }
    public int getAudioFormat() { return audioFormat; }
    public int getNumChannels() { return numChannels; }
    public long getSampleRate() { return sampleRate; }
    public void setSampleRate(long sampleRate){ this.sampleRate = sampleRate; }
    public long getSampleRate48k(){return sampleRate48k;}
    public long getByteRate() { return byteRate; }
    public long getSampleRate96k() { return sampleRate96k; }
    public int getBlockAlign() { return blockAlign; }
    public void setBlockAlign(int blockAlign) {
        this.blockAlign = blockAlign;
    }
    public int getBitsPerSample() { return bitsPerSample; }
    public String getSubchunk2Id() { return subchunk2Id; }
    public long getSubchunk2Size() { return subchunk2Size; }
    public int getSampleCount() { return sampleCount ; }
    public String getFilePath() { return filePath; }
}
