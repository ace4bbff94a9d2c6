/*
 * Records video into an MP4 file through MediaRecorder with a Surface as the video source.
 * startRecord first picks a dated file path, then configures, prepares and starts the recorder and
 * keeps its input Surface, which getSurface hands out for frames to be drawn into. stopRecord
 * stops and releases the recorder, and a failure during setup releases it at once. One shared
 * instance is reached through getInstance.
 */
package com.pelvovik.systemserver.ixrsdk.media;

import android.media.MediaRecorder;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;

import com.pelvovik.systemserver.ixrsdk.manager.IXRPropertyManager;

import java.io.File;
import java.util.Date;

public class RecorderUtils implements MediaRecorder.OnErrorListener{

    private static volatile RecorderUtils sRecorderUtils;

    private MediaRecorder mMediaRecorder;
    private String TAG = "RecorderUtilsDebug";
    private Surface mSurface;
    private String mDirName;
    private String BASE_PATH = "/sdcard/recoder/";
    private File mRecordFile;
    /**
     * Size comes from properties, with 720 as the default, and the double is truncated to int.
     */
    private int mVideoW = (int)IXRPropertyManager.getDouble("api.screen.width",720);
    private int mVideoH = (int)IXRPropertyManager.getDouble("api.screen.height",720);

    public RecorderUtils(){
        // Any construction, even a direct one, becomes the instance that getInstance returns from
        // then on.
        sRecorderUtils = this;
    }

    public static RecorderUtils getInstance(){
        if(sRecorderUtils == null){
            synchronized (RecorderUtils.class){
                if(sRecorderUtils == null){
                    sRecorderUtils = new RecorderUtils();
                }
            }
        }
        return sRecorderUtils;
    }

    public void startRecord(){
        Log.d(TAG, "startRecord: ");
        // The path must be set before initRecord, which passes mRecordFile to setOutputFile.
        createRecordDir();
        initRecord();
    }


    public void stopRecord(){
        Log.d(TAG, "stopRecord: ");
        if(null != mMediaRecorder){
            try {
                // stop can throw, for example when no frames arrived; the field is still cleared
                // afterwards, so a later startRecord builds a new recorder.
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }catch (Exception e){
                e.printStackTrace();
            }
            mMediaRecorder = null;
        }

    }

    public static native void startRecorder(String mp4Path);
    public static native void endRecorder();


    public Surface getSurface() {
        Log.d(TAG, "getSurface: ss "+mSurface);
        return mSurface;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * 创建文件夹
     */
    private void createRecordDir() {
        // Example path: /sdcard/recoder/<yyyy-MM-dd>/iris_recoder_<HH_mm_ss>.mp4; two starts
        // within the same second resolve to the same file.
        mDirName = String.valueOf(DateFormat.format("yyyy-MM-dd", new Date()));
        String timeName = String.valueOf(DateFormat.format("HH_mm_ss", new Date()));
        File file = new File(BASE_PATH + mDirName);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            mRecordFile = new File((file.getAbsolutePath() + "/iris_recoder_" + timeName + ".mp4"));
            Log.e("Path:",mRecordFile.getAbsolutePath());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 初始化录屏设置
     */
    private void initRecord() {
        try {
            if (mMediaRecorder == null) {
                mMediaRecorder = new MediaRecorder();
            }
            mMediaRecorder.setOnErrorListener(this);
            // MediaRecorder needs this order: source, then output format, then the encoder
            // settings and output file, then prepare and start; the input surface exists only
            // after prepare.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoFrameRate(60);
            mMediaRecorder.setVideoSize(mVideoW, mVideoH);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 10 * 1024 * 1024 = 10,485,760 bits per second.
            mMediaRecorder.setVideoEncodingBitRate(10 * 1024 * 1024);
            mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mSurface = mMediaRecorder.getSurface();
        } catch (Exception e) {
            e.printStackTrace();
            // On any setup failure the recorder is dropped and mSurface is not updated, so
            // getSurface returns its earlier value, which is null on first use.
            releaseRecord();
        }
    }


    /**
     * 释放视频录制
     */
    private void releaseRecord() {
        // The listener is detached before release, and the field is cleared even when release
        // throws.
        if (null != mMediaRecorder) {
            mMediaRecorder.setPreviewDisplay(null);
            mMediaRecorder.setOnErrorListener(null);
            try {
                mMediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mMediaRecorder = null;
    }

    /**
     * Errors reported by the recorder reach here but are not acted on.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {

    }
}
