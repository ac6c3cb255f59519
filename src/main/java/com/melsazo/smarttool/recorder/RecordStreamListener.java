/*
 * Callback that receives recorded audio bytes as an array with begin and end bounds.
 */
package com.melsazo.smarttool.recorder;

/**
 * 录音流监听器
 */
public interface RecordStreamListener {
    void recordOfByte(byte[] data, int begin, int end);
}
