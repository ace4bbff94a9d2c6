/*
 * Wraps the platform AudioManager and one SoundPool for native callers: it gets and sets volume
 * and ringer mode, controls microphone mute, and loads and plays short sounds. init must run
 * first, because it builds the SoundPool, fetches the AudioManager and creates the focus request
 * that the other methods use. Sounds loaded by file descriptor are kept in mSoundMap, keyed by
 * descriptor with the SoundPool id as the value. playSound and unload accept only ids found in
 * that map, and onLoadComplete uses it to tell those loads apart from the one-shot loads of
 * play(String). Volume and mute changes reach native code through the pointer pair set by
 * registerAudioInfoListener, and load completions through the pair set by setCompletionCallback.
 */
package com.pelvovik.systemserver.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.platform.IPPlatformLooper;
import com.pelvovik.systemserver.service.IrisService;
import com.pelvovik.systemserver.utils.NativeUtil;
import com.pelvovik.utils.Log;
import com.pelvovik.utils.LogUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音频管理类，支持音频的音量获取、设置及音频播放等功能
 */
public class IPAudioManager implements SoundPool.OnLoadCompleteListener{
    private final static String TAG = "IPAudioManagerDebug";
    /**
     * Monitor shared by play(String) and onLoadComplete: play waits on it after starting a load,
     * and the listener notifies it once the result is stored in mResult.
     */
    private final byte[] mLocker = new byte[0];
    private static volatile IPAudioManager sManager = null;
    public static final int STREAM_MICROPHONE = 100;
    private AudioManager mAudioManager;
    private SoundPool mSoundPool;
    /**
     * Holds the stream id returned by the play in onLoadComplete, or -1 when the load failed;
     * play(String) reads it after waking and turns a positive value into 0.
     */
    private final AtomicInteger mResult = new AtomicInteger(-1);
    private AudioAttributes mAudioAttributes;
    private AudioFocusRequest mFocusRequest;
    /**
     * Native callback and user data for volume and microphone events; zero means no listener, and
     * handleAudioEvent and handleMicrophoneMuteChanged then return at once.
     */
    private long mCallerPtr = 0;
    private long mDataPtr = 0;
    private long mSoundPoolCallerPtr = 0;           //用于回调用户事件
    private long mSoundPoolDataPtr = 0;             //用于回调用户数据

    // 保存上次音频播放音频类型
    private int mLastAudioType = AudioManager.STREAM_RING;

    // 注册的播放音频的id集合
    private final ConcurrentMap<Integer, Integer> mSoundMap = new ConcurrentHashMap<>();

    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtil.d(TAG, "onAudioFocusChange focusChange = " + focusChange);

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mAudioManager.abandonAudioFocusRequest(mFocusRequest);
            }
        }
    };

    /**
     * Double-checked lazy singleton: the volatile sManager lets the unsynchronized first read see
     * a fully built instance, and the second check under the class lock stops two threads from
     * both creating one.
     */
    public static IPAudioManager getInstance() {
        if (null != sManager) {
            return sManager;
        }
        synchronized (IPAudioManager.class) {
            if (null == sManager) {
                sManager = new IPAudioManager();
            }
        }
        return sManager;
    }

    /**
     * 初始化AudioManager
     */
    public void init() {
        LogUtil.d(TAG, "init ...");
        SoundPool.Builder soundPool = new SoundPool.Builder();
        // No cap on simultaneous streams, so starting a new sound never forces the pool to stop an
        // older one to make room.
        soundPool.setMaxStreams(Integer.MAX_VALUE);
        AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
        audioAttributes.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        soundPool.setAudioAttributes(audioAttributes.build());
        mSoundPool = soundPool.build();
        // Every finished load, whether by descriptor or by path, is reported to onLoadComplete
        // below.
        mSoundPool.setOnLoadCompleteListener(this);
        mAudioManager = (AudioManager) IrisService.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // Built once and reused by requestAudioFocus; on a permanent focus loss the listener
        // abandons this same request.
        mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(mAudioFocusChangeListener)
                .setAudioAttributes(mAudioAttributes)
                .build();

        if (AndroidHelper.getInstance().checkHelper()) {
            AndroidHelper.getInstance().openNotificationPolicy();
        }
    }

    /**
     * 设置音量
     * @param streamType 音量类型
     * @param level 音量等级
     * @return 0 成功，-1 设置失败，-2 音量超出范围
     */
    public int setLevel(int streamType, int level) {
        LogUtil.d(TAG, "setLevel streamType:" + streamType + " level:" + level);
        // Checked against the stream's own bounds. For example, with min 0 and max 15, level 16
        // returns -2 without touching the stream, while level 5 is written and then read back,
        // giving -1 if the stored value differs.
        int maxLevel = getMaxLevel(streamType);

        if (level >= getMinLevel(streamType) && level <= maxLevel) {
            mAudioManager.setStreamVolume(streamType, level, 0);
            if (level == mAudioManager.getStreamVolume(streamType)) {
                return 0;
            }
            Log.e(TAG, "setLevel streamType:" + streamType + " level:" + level + " failed");
            return -1;
        } else {
            return -2;
        }
    }

    /**
     * 获取音量
     * @param streamType 音量类型
     *
     */
    public int getLevel(int streamType) {
        int rc = mAudioManager.getStreamVolume(streamType);
        LogUtil.d(TAG, "getLevel streamType:" + streamType + " level:" + rc);
        return rc;
    }

    public int getMaxLevel(int streamType) {
        return mAudioManager.getStreamMaxVolume(streamType);
    }

    /**
     * @param streamType 音量类型
     * @return 最小音量
     */
    public int getMinLevel(int streamType) {

        // getStreamMinVolume exists from API 28; older releases use the fixed table below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return mAudioManager.getStreamMinVolume(streamType);
        }
        if (streamType == AudioManager.STREAM_VOICE_CALL || streamType == AudioManager.STREAM_ALARM) {
            // 通话和闹钟类型不能设置静音，最小音量为1
            return 1;
        } else {
            // 其他类型最小音量为0
            return 0;
        }

    }

    /**
     * 加载音频文件
     * @param filePath  音频文件路径
     *
     */
    public int load(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return -2;
        }
        // Native code turns the path into a raw descriptor and hands it to load(int); that
        // descriptor becomes the key in mSoundMap and is closed only by unload.
        int fd = NativeUtil.nativeGetFdByFilePath(filePath);
        return load(fd);
    }

    /**
     *  通过FileDescriptor（文件描述符）加载音频资源，
     *  音频文件长度通过native方法 NativeUtil.nativeGetSizeByFd() 获取
     * @param fd  文件描述符
     * @return 返回一个加载Id，供播放音频时使用
     */
    public int load(int fd) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // A zero length counts as a failure below, the same as a null wrapper.
            long length = NativeUtil.nativeGetSizeByFd(fd);
            parcelFileDescriptor = ParcelFileDescriptor.fromFd(fd);
            if (length != 0L && parcelFileDescriptor != null) {
                // Loads from offset 0 for the full file length at priority 1; the result arrives
                // later at onLoadComplete, which finds the id in mSoundMap and forwards it to the
                // completion callback.
                int loadId = mSoundPool.load(
                        parcelFileDescriptor.getFileDescriptor(),
                        0,
                        length,
                        1
                );
                if (loadId < 1) {
                    Log.e(TAG, "load: error with fd "+ fd + ", Unsupported audio file");
                    return -2;
                }
                // Keyed by descriptor, so loading the same fd twice replaces the earlier id, and
                // that id can then no longer be played or unloaded through this class.
                mSoundMap.put(fd, loadId);
                return loadId;
            } else {
                Log.e(TAG, "load: error with fd "+ fd);
                return -2;
            }
        } catch (IOException e) {
            Log.e(TAG, "load: error with fd "+ fd + "," + "Cause :" + e.toString());
            e.printStackTrace();
        } catch (NullPointerException e ) {
            e.printStackTrace();
        } finally {
            // fromFd made a duplicate of fd, and SoundPool keeps its own copy: the duplicate is
            // closed on every path, fd itself at unload.
            FileUtils.closeQuietly(parcelFileDescriptor);
        }
        // Reached only after a caught IOException or NullPointerException; both return -2.
        return -2;
    }

    /**
     * 卸载音频资源
     * @param loadId 加载成功的音频id
     * @return 0 成功，-2 失败
     */
    public int unload(int loadId) {
        // removeSound drops the map entry and closes its descriptor before the pool unload runs.
        // If the pool then refuses, the entry is already gone and -2 is returned.
        if (!removeSound(loadId)) {
            Log.e(TAG, "unload: Attempt to unload illegal soundId = " + loadId);
            return -2;
        }
        if (!mSoundPool.unload(loadId)) {
            Log.e(TAG, "unload: SoundPool has been released or soundId illegal "+ loadId);
            return -2;
        }
        return 0;
    }

    /**
     * 播放音频
     * @param soundId 加载成功的音频id
     * @return 0 已提交播放，-2 音频id无效
     */
    public int playSound(final int soundId) {
        // Only ids from load pass this check; one-shot ids from play(String) are never put in
        // mSoundMap.
        if (!containsSound(soundId)) {
            Log.e(TAG, "playSound: play with error soundId = "+ soundId);
            return -2;
        }
        Looper looper = IPPlatformLooper.getInstance().getLooper();
        // The play is posted to the platform looper's thread, so a return of 0 means queued, not
        // started, and the stream id from play is not kept.
        Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Plays at full volume on both channels, priority 1, with no loop and at normal
                // rate.
                mSoundPool.play(soundId, 1, 1, 1, 0, 1);
            }
        });
        return 0;
    }

    /**
     * 注册音频播放完成时回调的函数
     *
     * @param callFuncPtr
     * @param userDataPtr
     * @return 0
     */
    public int setCompletionCallback(long callFuncPtr, long userDataPtr) {
        // onLoadComplete reports the completion of loads by fd or by name to these pointers.
        mSoundPoolCallerPtr = callFuncPtr;
        mSoundPoolDataPtr = userDataPtr;
        return 0;
    }

    /**
     * Loads by path and blocks the caller until onLoadComplete has played and unloaded the sound.
     * Returns 0 when the play gave a positive stream id, and -1 when load returned 0, the load
     * failed or the play failed.
     */
    public int play(String audioSource) {
        synchronized (mLocker) {
            int soundID = mSoundPool.load(audioSource, 1);
            if (soundID == 0) {
                return -1;
            }

            // 等待 onLoadComplete 播放完成后唤醒
            try {
                // wait releases mLocker, which lets onLoadComplete enter its synchronized block
                // and notify.
                mLocker.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int result = mResult.get();
            if (result > 0)
                return 0;
            else
                return -1;
        }
    }

    /**
     * 获取当前PI的音频模式
     * @return AudioManager.RINGER_MODE_*
     */
    public int getAudioRingerMode() {
        return mAudioManager.getRingerMode();
    }

    /**
     *  设置当前PI的音频模式
     * @param mode AudioManager.RINGER_MODE_*
     * @return 0 成功，-22 未获得通知策略权限
     */
    public int setAudioRingerMode(int mode) {
        // With the helper available, policy access is opened and the mode is set. Otherwise, on
        // API 24+ without access, the settings screen is started as a new task and -22 is returned
        // without changing the mode.
        if (AndroidHelper.getInstance().checkHelper()) {
            AndroidHelper.getInstance().openNotificationPolicy();
        } else {
            /* 未获得通知策略权限时，跳转到权限设置页面*/
            NotificationManager notificationManager = (NotificationManager) IrisService.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {

                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IrisService.getAppContext().startActivity(intent);
                return -22;
            }
        }

        mAudioManager.setRingerMode(mode);
        return 0;
    }

    /**
     * 注册音量改变时的回调
     *
     * @param callFuncPtr jni对应的callFunc函数指针
     * @param userDataPtr 用户注册的数据指针  在回调callFunc函数时返回
     */
    public int registerAudioInfoListener(long callFuncPtr, long userDataPtr) {
        this.mCallerPtr = callFuncPtr;
        this.mDataPtr = userDataPtr;
        return 0;
    }

    /**
     * 取消注册音量改变时的回调
     */
    public int unregisterAudioInfoListener() {
        this.mCallerPtr = 0;
        this.mDataPtr = 0;
        return 0;
    }

    public void exit() {
        LogUtil.i(TAG, "exit: SoundPool released ~");
        if (null != mSoundPool) {
            mSoundPool.release();
        }
    }

    /**
     * 保存上次播放的音频类型
     */
    public void setLastAudioType(int type) {
        mLastAudioType = type;
    }

    /**
     * 处理系统广播发送的音频变化事件
     */
    public void handleAudioEvent(int type) {

        // Without a registered native listener, nothing is read or sent.
        if (mCallerPtr == 0) {
            return;
        }
        int level = getLevel(type);
        int maxLevel = getMaxLevel(type);

        // Only these six standard stream types are forwarded, each with its current and maximum
        // level; for other types the levels are read but not reported.
        if (type == AudioManager.STREAM_VOICE_CALL
                  || type == AudioManager.STREAM_SYSTEM
                  || type == AudioManager.STREAM_RING
                  || type == AudioManager.STREAM_MUSIC
                  ||type == AudioManager.STREAM_ALARM
                  || type == AudioManager.STREAM_NOTIFICATION) {
            LogUtil.d(TAG, "handleAudioEvent audio type: " + type + " level:" + level);
              NativeUtil.nativeCallAudioFunction(mCallerPtr, mDataPtr, level, maxLevel, type);
        }
    }

    /**
     * 处理MicrophoneMute状态改变时事件
     */
    public void handleMicrophoneMuteChanged() {
        if (mCallerPtr == 0) {
            return;
        }
        boolean isMicrophoneMute = mAudioManager.isMicrophoneMute();
        int status = isMicrophoneMute ? 1 : 0;
        // The microphone is reported through the volume callback: level is 1 when muted and 0
        // otherwise, max is 1, and the type is STREAM_MICROPHONE (100).
        NativeUtil.nativeCallAudioFunction(mCallerPtr, mDataPtr, status, 1, STREAM_MICROPHONE);
    }

    /**
     * 获取Microphone的状态
     * @return true 静音
     */
    public boolean isMicrophoneMute() {
        return mAudioManager.isMicrophoneMute();
    }

    /**
     *
     * 设置Microphone的状态
     * @return 0
     */
    public int setMicrophoneMute(boolean isMute) {
        mAudioManager.setMicrophoneMute(isMute);
        return 0;
    }

    /**
     * SoundPool.OnLoadCompleteListener 加载监听函数 加载完成后播放音频
     * @param soundPool SoundPool实例对象
     * @param soundId 音频id
     * @param status 加载状态
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
        LogUtil.i(TAG, "onLoadComplete: " + soundId + " " + status + " " + mSoundPoolCallerPtr);

        // A load started by play(String) plays at once (a nonzero status, a failed load, is
        // reported as -1); other loads are reported to the completion callback.
        if (!containsSound(soundId)) {
            synchronized (mLocker) {
                if (status != 0) {
                    mResult.set(-1);
                } else {
                    int streamId = soundPool.play(soundId, 1, 1, 1, 0, 1);
                    // Unloaded straight after play, so one-shot sounds do not stay in the pool.
                    soundPool.unload(soundId);

                    mResult.set(streamId);
                }
                // Wakes the thread waiting in play(String), which then reads mResult.
                mLocker.notify();
            }
        } else if (mSoundPoolCallerPtr != 0) {
            // The path argument is empty because these loads are known only by id; a status of 0
            // (success) is passed as 1 and any failure as 0.
            NativeUtil.nativeCallAudioLoadCompletion("", soundId, status == 0 ? 1 : 0, mSoundPoolCallerPtr, mSoundPoolDataPtr);
        }
    }

    private boolean containsSound(int soundId) {
        // Ids are the map's values and descriptors its keys, so this lookup scans every entry.
        return mSoundMap.containsValue(soundId);
    }

    private boolean removeSound(int soundId) {
        boolean isSuccess = false;
        int mapKey = -1;
        // If several descriptors map to the same id, the last one visited is the one removed.
        for (Map.Entry<Integer, Integer> entry : mSoundMap.entrySet()) {
            if (soundId == entry.getValue()) {
                mapKey = entry.getKey();
            }
        }
        // -1 marks not found, since valid descriptors are non-negative.
        if (mapKey != -1) {
            mSoundMap.remove(mapKey);
            try {
                // adoptFd takes ownership of the raw descriptor stored as the key, so closing it
                // releases the fd held since load.
                ParcelFileDescriptor.adoptFd(mapKey).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            isSuccess = true;
        }
        return isSuccess;
    }

    public void requestAudioFocus() {
        // Needs init to have built mFocusRequest; the focus listener created there abandons this
        // request on permanent loss.
        mAudioManager.requestAudioFocus(mFocusRequest);
    }
}
