/*
 * Records 16 kHz mono 16-bit audio from the default source on a background thread into a bounded
 * queue of sample chunks. Call startRecord, then stopRecord, then getAllData, which drains the
 * queue into one array. If setup in the constructor fails, record stays null or uninitialised and
 * startRecord does nothing.
 */
package com.norromex.hsraz;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Recorder {
    private boolean recording = false;
    private AudioRecord record = null;
    //指定缓冲区大小。调用AudioRecord类的getMinBufferSize方法可以获得。
    private int minBufferSize = 0;// 稍后进行初始化

    private static final String LOG_TAG = "aaaa";
    private static final int SAMPLE_RATE = 16000; // SAMPLE_RATE 每一秒的采样点个数

    /**
     * At most 2500 chunks can be held. Once full, put blocks the recording thread until getAllData
     * takes chunks out.
     */
    private static final int MAX_QUEUE_SIZE = 2500;
    private final BlockingQueue<short[]> bufferQueue = new ArrayBlockingQueue<>(MAX_QUEUE_SIZE);

    public Recorder() {
        initRecorder();
    }

    //开始录音
    public void startRecord() {
        // Clearing here drops leftovers from an earlier take. It also happens when a start is
        // refused because recording is already on or the device failed to initialise.
        bufferQueue.clear();
        if (recording == false && record != null && record.getState() == AudioRecord.STATE_INITIALIZED) {
            recording = true;
            startRecordThread();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Takes only as many chunks as were queued when the call began and concatenates them in order.
     * For example, chunks of 640 and 640 samples give one 1280-sample array. An empty queue gives
     * a zero-length array.
     */
    public short[] getAllData() {
        int size = bufferQueue.size();
        ArrayList<short[]> arrayList = new ArrayList<short[]>();
        int shortLen = 0;
        for (int i = 0; i < size; i++) {
            try {
                short [] t = bufferQueue.take();
                arrayList.add(t);
                shortLen = shortLen + t.length;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(LOG_TAG, "record wav num " + shortLen);
        short [] sArray = new short[shortLen];
        int k = 0;
        for(int j=0; j<size; j++) { //按顺序拼接所有缓冲块
            for (int cp = 0; cp < arrayList.get(j).length; cp++)
            {
                sArray[k] = arrayList.get(j)[cp];
                k += 1;
            }
        }
        return sArray;
    }

    //停止录音
    public void stopRecord() {
        // This only clears the flag. The loop in startRecordThread sees it after its current read
        // and then stops the device.
        recording = false;
    }

    /**
     * getMinBufferSize returns a byte count or an error code. An error leaves record null, and a
     * failed construction leaves it uninitialised; startRecord checks for both.
     */
    private void initRecorder() {
        minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (AudioRecord.ERROR_BAD_VALUE == minBufferSize || AudioRecord.ERROR == minBufferSize) {
            Log.e(LOG_TAG, "Audio buffer can't initialize 1!");
            return;
        }
        //实例化AudioRecord
        record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(LOG_TAG, "Audio Record can't initialize 2!");
            return;
        }
        Log.i(LOG_TAG, "Record init okay");
    }

    private void startRecordThread() {
        bufferQueue.clear();
        new Thread(() -> {
            record.startRecording(); // 开始录音
            while (recording) {
                // The buffer size is in bytes and each 16-bit sample takes two, so the count
                // halves. For example, 1280 bytes means 640 samples per read.
                int len = minBufferSize / 2;
                // A fresh array on each pass keeps queued chunks from being overwritten by the
                // next read.
                short[] bufferShort = new short[len];
                int bufferReadResult = record.read(bufferShort, 0, bufferShort.length);
                if (AudioRecord.ERROR_INVALID_OPERATION != bufferReadResult) {
                    try {
                        bufferQueue.put(bufferShort);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }
            }
            record.stop();
        }).start();
    }
}
