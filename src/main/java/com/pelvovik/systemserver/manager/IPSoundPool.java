/*
 * Wraps a single SoundPool for native callers: audio is loaded from file descriptors, played
 * through the platform looper, and load results are reported back through native function
 * pointers. init() must run before load or play. Once exit() releases the pool, calls to load fail
 * with -2 and posted plays do nothing. Three concurrent maps link sound ids to paths and fds, and
 * descriptors to sound ids until loading completes. A sound id counts as loaded only while
 * mSoundFdMap holds it. load and onLoadComplete are both synchronized, so a completion cannot be
 * handled before load has recorded its sample.
 */
package com.pelvovik.systemserver.manager;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.pelvovik.systemserver.platform.IPPlatformLooper;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.Log;
import com.pelvovik.utils.LogUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 播放声音的封装类
 */
public class IPSoundPool implements SoundPool.OnLoadCompleteListener {
    private final static String TAG = "IPSoundPoolDebug";
    private SoundPool mSoundPool;
    /**
     * Lock and wait object; onLoadComplete notifies it after putting a result in mResult.
     */
    private final byte[] mLocker = new byte[0];
    /**
     * Holds the play stream id of an unregistered sample, or -1 when that load failed; starts at
     * -1.
     */
    private final AtomicInteger mResult = new AtomicInteger(-1);
    private String mSourcePath;
    private static volatile IPSoundPool sManager = null;
    /**
     * JNI传递的内存地址，调用jni的回调
     */
    private long mSoundPoolCallerPtr = 0;
    /**
     * Passed back unchanged as the data argument of the native load-completion call.
     */
    private long mSoundPoolDataPtr = 0;
    /**
     * 音频文件映射表 key:soundId value:sound_file_path
     */
    private final ConcurrentMap<Integer, String> mSoundPathMap = new ConcurrentHashMap<>();
    /**
     * Maps sound id to the caller's fd; containsSound and removeSound use only this map.
     */
    private final ConcurrentMap<Integer, Integer> mSoundFdMap = new ConcurrentHashMap<>();
    /**
     * Maps each open dup descriptor to its sound id until onLoadComplete closes it and removes it.
     */
    private final ConcurrentMap<ParcelFileDescriptor, Integer> mSoundFileDescriptorMap = new ConcurrentHashMap<>();

    /**
     * Double-checked locking on a volatile field, so only one instance is ever published.
     */
    public static IPSoundPool getInstance() {
        if (sManager != null) {
            return sManager;
        }
        synchronized (IPSoundPool.class) {
            if (sManager == null) {
                sManager = new IPSoundPool();
            }
        }
        return sManager;
    }

    public void init() {
        LogUtil.d(TAG, "init ...");
        // init SoundPool
        SoundPool.Builder builder = new SoundPool.Builder();
        // Sets no practical cap on the number of streams playing at once.
        builder.setMaxStreams(Integer.MAX_VALUE);

        // 设置内容类型
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        AudioAttributes attributes = attrBuilder.build();
        builder.setAudioAttributes(attributes);
        mSoundPool = builder.build();
        mSoundPool.setOnLoadCompleteListener(this);
    }

    /**
     * Returns -2 for a zero length, a null descriptor, a rejected load (soundId < 1) or an
     * exception (an invalid fd, a released pool). Otherwise it returns 0. fromFd() holds a dup of
     * fd, and that dup is closed in onLoadComplete(), which waits for this method to register the
     * sample.
     */
    public synchronized int load(int fd, String path) {
        ParcelFileDescriptor fileDescriptor = null;
        try {
            long len = NativeUtil.nativeGetSizeByFd(fd);
            fileDescriptor = ParcelFileDescriptor.fromFd(fd);

            if (len == 0 || fileDescriptor == null) {
                Log.e(TAG, "load: error with fd " + fd);
                return -2;
            }
            Log.d(TAG, "load: fd=" + fileDescriptor.getFd());
            int soundId = mSoundPool.load(fileDescriptor.getFileDescriptor(), 0, len, 1);
            Log.d(TAG, "load: soundId=" + soundId);
            // Registered before the soundId check so that onLoadComplete can find and close this
            // descriptor.
            mSoundFileDescriptorMap.put(fileDescriptor, soundId);
            if (soundId < 1) {
                Log.e(TAG, "load: error with fd " + fd + ", " + "Unsupported audio file");
                return -2;
            } else {
                mSoundPathMap.put(soundId, path);
                mSoundFdMap.put(soundId, fd);
            }
        } catch (Exception e) {
            Log.e(TAG, "load: error with fd " + fd + "," + "Cause :" + e.toString());
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
            e.printStackTrace();
            return -2;
        }
        return 0;
    }

    /**
     * Removes the id from the maps first, so a play still pending skips it. Returns -2 if the id
     * was unknown or the pool is released, or if SoundPool rejects the unload.
     */
    public int unload(int soundId) {
        Log.d(TAG, "unload: soundId=" + soundId);
        if (!removeSound(soundId)) {
            Log.e(TAG, "unload: Attempt to unload illegal soundId = " + soundId);
            return -2;
        }
        SoundPool soundPool = mSoundPool;
        if (soundPool == null || !soundPool.unload(soundId)) {
            Log.e(TAG, "unload: SoundPool has been released or soundId illegal " + soundId);
            return -2;
        }
        return 0;
    }

    /**
     * Returns 0 once the play is queued; the sound actually starts later on the platform looper
     * thread.
     */
    public int play(int soundId) {
        Log.d(TAG, "play: soundId=" + soundId);
        if (!containsSound(soundId)) {
            Log.e(TAG, "playSound: play with error soundId = " + soundId);
            return -2;
        }
        Looper looper = IPPlatformLooper.getInstance().getLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                // Checked again because exit or unload may run between posting and running.
                if(mSoundPool!=null && containsSound(soundId)){
                    Log.d(TAG, "run: soundId=" + soundId);
                    // Full volume on both channels, priority 1, no loop, normal speed.
                    mSoundPool.play(soundId, 1, 1, 1, 0, 1);
                }
            }
        });
        return 0;
    }

    /**
     * Pass 0 as callbackHandle to turn off load-completion reports.
     */
    public int setCompletionCallback(long callbackHandle, long dataHandle) {
        mSoundPoolCallerPtr = callbackHandle;
        mSoundPoolDataPtr = dataHandle;
        return 0;
    }

    public void exit() {
        Log.d(TAG, "exit: SoundPool released ~");
        SoundPool soundPool = mSoundPool;
        if (soundPool != null) {
            soundPool.release();
            mSoundPool = null;
        }
    }

    @Override
    public synchronized void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        Log.d(TAG, "onLoadComplete: sampleId=" + sampleId + ",status= " + status);
        ParcelFileDescriptor fileDescriptor = null;
        // Finds the descriptor recorded for this sample; closing it releases the dup made by load.
        for(Map.Entry<ParcelFileDescriptor, Integer> entry :mSoundFileDescriptorMap.entrySet()){
               if(sampleId == entry.getValue()){
                   fileDescriptor = entry.getKey();
               }
        }
        if (fileDescriptor!=null){
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mSoundFileDescriptorMap.remove(fileDescriptor);
        }
        if (containsSound(sampleId)) {
            // SoundPool reports status 0 on success, and that becomes 1 for the native side.
            int isSuccess = status == 0 ? 1 : 0;
            if (mSoundPoolCallerPtr != 0) {
                String path = "";
                for(Map.Entry<Integer, String> entry : mSoundPathMap.entrySet()){
                    if (sampleId == entry.getKey()){
                       path = entry.getValue();
                    }
                }
                NativeUtil.nativeCallAudioLoadCompletion(path,sampleId,isSuccess,mSoundPoolCallerPtr,mSoundPoolDataPtr);
            }
        } else {
            // For a sample id not in mSoundFdMap, the sample is played once and unloaded at once,
            // and one thread waiting on mLocker is woken.
            synchronized (mLocker) {
                if (status != 0) {
                    mResult.set(-1);
                } else {
                    int playId = soundPool.play(sampleId, 1f, 1f, 1, 0, 1);
                    soundPool.unload(sampleId);
                    mResult.set(playId);
                }
                mLocker.notify();
            }
        }
    }

    private boolean containsSound(int soundId) {
        return mSoundFdMap.containsKey(soundId);
    }

    /**
     * Returns false when the id is not registered, and unload turns that into -2.
     */
    private boolean removeSound(int soundId) {
        if (containsSound(soundId)) {
            mSoundFdMap.remove(soundId);
            mSoundPathMap.remove(soundId);
            return true;
        }
        return false;
    }


}
