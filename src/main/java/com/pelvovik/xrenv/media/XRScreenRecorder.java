/*
 * Records a surface into an MP4 file with MediaRecorder, optionally with audio. configEncoder
 * validates the arguments, opens the output and prepares the recorder; getEncoderSurface then
 * gives the surface to draw into. startEncode starts recording, or resumes after pauseEncode, and
 * stopEncode stops and releases everything, so configEncoder must run again before the next
 * recording. Return codes are 0 for success, -1 for bad arguments or no recorder, -10 for a
 * refused audio source, -2 for setup failure and -11 for a failed stop.
 */
package com.pelvovik.xrenv.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;

import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

/**
 * 利用MediaRecorder实现录屏编码
 */
public class XRScreenRecorder extends XREncoder implements MediaRecorder.OnErrorListener {
    private static final String TAG = "XRScreenRecorder";
    public static final int AUDIO_SOURCE_NONE = -1;
    private MediaRecorder mRecorder;

    //当前录制文件输出路径
    private String mOutputFile;

    private ParcelFileDescriptor mParcelFileDescriptor;

    private long mStartRecorderTime = 0;

    /**
     * Tells startEncode whether to resume or start fresh; volatile because pause and start may be
     * called from different threads.
     */
    private volatile boolean mIsPaused = false;

    @Override
    public int configEncoder(String outputFile, int width, int height, int bitRate, int fps, int audioSource) {
        mIsPaused = false;
        return initEncoder(outputFile, width, height, bitRate, fps, audioSource);
    }

    @Override
    public Surface getEncoderSurface() {
        if (mRecorder == null) {
            return null;
        }
        return mRecorder.getSurface();
    }

    @Override
    public int startEncode() {
        if (null == mRecorder) {
            return -1;
        }
        // After pauseEncode, start is not valid again, so resume is used instead.
        if (mIsPaused) {
            mRecorder.resume();
            return 0;
        }
        mRecorder.start();
        mStartRecorderTime = System.currentTimeMillis();
        return 0;
    }

    @Override
    public int pauseEncode() {
        if (null == mRecorder) {
            return -1;
        }
        mRecorder.pause();
        mIsPaused = true;
        return 0;
    }

    @Override
    public int stopEncode() {
        if (null == mRecorder) {
            return -1;
        }
        mIsPaused = false;
        return releaseRecord();
    }

    private int initEncoder(String outputFile, int width, int height, int bitRate, int fps, int audioSource) {
        LogUtil.d(TAG, "initEncoder: output " + outputFile + " width:" + width + " height:" + height + " bitRate:" + bitRate
                + " fps:" + fps + " audioSource:" + audioSource, true);
        // Any empty path or non-positive size, bit rate or frame rate is refused before a recorder
        // is created.
        if (TextUtils.isEmpty(outputFile)
                || width <= 0
                || height <= 0
                || bitRate <= 0
                || fps <= 0
        ) {
            return -1;
        }
        try {
            // Without MODE_CREATE the open fails for a missing file, leaving the descriptor null
            // so the path is used below.
            mParcelFileDescriptor = ParcelFileDescriptor.open(new File(outputFile), ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        mOutputFile = outputFile;
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setOnErrorListener(this);
            // Checked before any source is set; only the system UID may capture this source.
            if (audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX
                    && android.os.Process.myUid() != android.os.Process.SYSTEM_UID) {
                LogUtil.e(TAG, "initEncoder: No permission to record this audio source !");
                return -10;
            }
            // MediaRecorder needs sources set before the output format and encoders after it,
            // which is why audio is split into two blocks.
            if (audioSource != AUDIO_SOURCE_NONE) {
                mRecorder.setAudioSource(audioSource);
            }
            mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (audioSource != AUDIO_SOURCE_NONE) {
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC_ELD);
                mRecorder.setAudioChannels(2);
                // Audio uses the same bit rate value as video, in stereo at 48 kHz.
                mRecorder.setAudioEncodingBitRate(bitRate);
                mRecorder.setAudioSamplingRate(48000);
            }
            mRecorder.setVideoFrameRate(fps);
            mRecorder.setVideoSize(width, height);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setVideoEncodingBitRate(bitRate);

            // A descriptor opened earlier takes precedence over the file path.
            if (mParcelFileDescriptor == null) {
                LogUtil.i(TAG, "initEncoder: " + outputFile);
                mRecorder.setOutputFile(outputFile);
            } else {
                LogUtil.i(TAG, "initEncoder: " + mParcelFileDescriptor);
                mRecorder.setOutputFile(mParcelFileDescriptor.getFileDescriptor());
            }
            // Any exception in setup, prepare included, is caught below, the recorder is released
            // and -2 is returned.
            mRecorder.prepare();
        } catch (Exception e) {
            Log.e(TAG, "initEncoder: " + e.getMessage());
            e.printStackTrace();
            releaseRecord();
            return -2;
        }
        return 0;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.e(TAG, "onError: " + what + " " + extra);
    }

    /**
     * Returns 0 when everything is released, -11 if stop or closing the file throws, and -1 when
     * there is no recorder.
     */
    private int releaseRecord() {
        if (null != mRecorder) {
            mRecorder.setPreviewDisplay(null);
            mRecorder.setOnErrorListener(null);
            try {
                try {
                    mRecorder.stop();
                } finally {
                    //stop失败（未开始或无数据）时也释放录制器并关闭文件
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                    if (mParcelFileDescriptor != null) {
                        mParcelFileDescriptor.close();
                        mParcelFileDescriptor = null;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "stopRecord: " + e.toString());
                e.printStackTrace();
                // The finally block has already run, so the recorder is null when stop alone
                // failed.
                return -11;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Creates a MediaStore video entry named after the path and opens it for writing into
     * mParcelFileDescriptor; the descriptor is null if the open fails.
     */
    private void insertVideoFile2MediaStore(String filePath) {
        LogUtil.i(TAG, "getFileDescriptor: " + filePath);
        ContentResolver resolver = Utils.getApp().getContentResolver();
        Uri videoCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Publish a new video.
        ContentValues newVideoDetails = new ContentValues();
        newVideoDetails.put(MediaStore.Video.Media.DISPLAY_NAME, filePath);
        Uri videoContentUri = resolver.insert(videoCollection, newVideoDetails);
        try {
            mParcelFileDescriptor = resolver.openFileDescriptor(videoContentUri, "w");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mParcelFileDescriptor = null;
        }
    }

    /**
     * Current local date and time to the second, for use as a file name.
     */
    public static String generateFileName() {
        return String.valueOf(DateFormat.format("yyyy-MM-dd_HH:mm:ss", new Date()));
    }
}
