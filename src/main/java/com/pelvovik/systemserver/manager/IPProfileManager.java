/*
 * Reports CPU, memory and data-partition storage figures as "total:…,free:…" strings and runs a
 * background thread that broadcasts a low-memory action. Figures come from /proc/meminfo,
 * /proc/stat and StatFs. They are reached either directly through getProfile or through the
 * "Profile" bus channel once init has registered handleEvent. Both paths pick the figure by the
 * same three command codes. The monitor thread starts when the single shared instance is
 * constructed and polls /proc/meminfo every second for the rest of the process.
 */
package com.pelvovik.systemserver.manager;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.pelvovik.systemserver.helper.AndroidHelper;
import com.pelvovik.systemserver.ixrsdk.app.IXRMessage;
import com.pelvovik.systemserver.ixrsdk.manager.IXRAppManager;
import com.pelvovik.systemserver.utils.PropertyUtil;
import com.pelvovik.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPProfileManager implements IBusEventHandler {
    private static final String TAG = "IPProfileManager";
    /**
     * Command codes shared by getProfile and the bus's "what" argument; other values yield an
     * empty profile.
     */
    private static final int GETCPU = 0;
    private static final int GETMEMORY = 1;
    private static final int GETSTORAGE = 2;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile IPProfileManager sManager = null;
    private Handler mHandler  = new Handler(Looper.getMainLooper());
    /**
     * Interrupting the monitor cuts its one-second sleep short, so the next memory check runs at
     * once; the loop itself keeps going.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            memoryMonitorThread.interrupt();
        }
    };

    /**
     * Instance field initializers run before this body, so memoryMonitorThread already exists even
     * though it is declared further down.
     */
    public IPProfileManager() {
        // Start the low memory monitor as soon as the manager exists
        memoryMonitorThread.start();
    }

    public static IPProfileManager getInstance() {
        if (sManager == null) {
            synchronized (IPProfileManager.class) {
                if (sManager == null) {
                    sManager = new IPProfileManager();
                }
            }
        }
        return sManager;
    }

    public void init() {
        LogUtil.i(TAG ,"init in");
        // handleEvent receives nothing until this registration, so callers must call init after
        // getInstance.
        IPBusManager.getInstance().registerEventHandler("Profile",this);
    }

    public String getProfile(int profileCmd) {
        String profile = "";
        switch (profileCmd) {
            case GETCPU:
                String profilemanager = getCpuProfile();
                if (profilemanager != null) {
                    profile = profilemanager;
                }
                else
                    profile = AndroidHelper.getInstance().getCpuProfile();
                break;
            case GETMEMORY:
                profile = getMemoryProfile();
                break;
            case GETSTORAGE:
                profile = getStorageProfile();
                break;
        }
        return profile;
    }

    @Override
    public Map handleEvent(int what, Map data) {
        Map returnVal = new HashMap<String, Object>();
        // An empty "result" is always present, and "profilemanager" is added only for the three
        // known codes.
        returnVal.put("result", "");
        switch (what) {
            case GETCPU:
                // Unlike getProfile, this path prefers the helper's CPU figure and only computes
                // its own when the helper returns null.
                String profilemanager = AndroidHelper.getInstance().getCpuProfile();
                if (profilemanager != null)
                    returnVal.put("profilemanager", profilemanager);
                else
                    returnVal.put("profilemanager", getCpuProfile());
                break;
            case GETMEMORY:
                returnVal.put("profilemanager", getMemoryProfile());
                break;
            case GETSTORAGE:
               returnVal.put("profilemanager", getStorageProfile());
                break;
        }
        return returnVal;
    }

    public String getStorageProfile() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long freeBlocks = stat.getFreeBlocksLong();
        // Sizes are bytes; for example 4096-byte blocks times 1,000,000 blocks give
        // "total:4096000000B".
        long total = totalBlocks * blockSize ;
        // Uses free blocks rather than available blocks, so space reserved for the system counts
        // as free.
        long free = freeBlocks * blockSize ;
        String profile = String.format("total:%dB,free:%dB",total,free);
        return profile;
    }

    private String getAvailableMemory(){
        FileReader fr = null;
        BufferedReader reader = null;
        // Stays "0" when MemAvailable is missing or reading fails, which the monitor then sees as
        // 0 MB.
        String availableMemory = "0";
        try {
            fr = new FileReader("/proc/meminfo");
            reader = new BufferedReader(fr, 256);
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (line.contains("MemAvailable:")) {
                    // Turns "MemAvailable:   409600 kB" into "409600", a kilobyte count the
                    // monitor parses as an integer.
                    availableMemory = line.replaceAll("MemAvailable:", "")
                            .replaceAll(" ", "")
                            .replaceAll("kB", "");
                    break;
                }
            }
        } catch(Exception e){
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fr != null)
                    fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return availableMemory;
    }

    public String getMemoryProfile() {
        String mem_unuse = null;
        String mem_total = null;
        BufferedReader reader = null;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            reader = new BufferedReader(fr, 256);
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (line.contains("MemTotal:")) {
                    // Only spaces are stripped here, so the kB unit is kept, for example
                    // "3809124kB".
                    mem_total = line.replaceAll("MemTotal:", "");
                    mem_total = mem_total.replaceAll(" ", "");
                    // Stops reading once both values are found, whichever appears first.
                    if (mem_unuse != null)
                        break;
                }
                else if (line.contains("MemAvailable:")) {
                    mem_unuse = line.replaceAll("MemAvailable:","");
                    mem_unuse = mem_unuse.replaceAll(" ", "");
                    if (mem_total != null)
                        break;
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mem_total == null)
            mem_total = "0KB";
        if (mem_unuse == null)
            mem_unuse = "0KB";
        return String.format("total:%s,free:%s", mem_total,mem_unuse);
    }

    public String getCpuProfile() {
        long[] total2Time = {0,0};
        long[] idle2Time = {0,0};
        // The leading space skips the digits in "cpu0" and matches only the space-separated
        // counters.
        Pattern pattern = Pattern.compile(" [0-9]+");
        BufferedReader reader = null;
        // Starts at -1 so the aggregate "cpu" line brings it to 0 and each per-core "cpuN" line
        // adds one; four cores give 4.
        int cpuNumber = -1;

        // Takes two samples 50 ms apart; only the difference between them is used.
        for(int i = 0; i < 2 ; i++) {
            total2Time[i] = 0;
            idle2Time[i] = 0;
            if (i > 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                FileReader fr = new FileReader("/proc/stat");
                reader = new BufferedReader(fr,512);
                String line = "";
                // Reset on each pass so num is 0 only on the first "cpu" line of that sample.
                int num = -1;
                while((line = reader.readLine()) != null) {
                    if(line.toLowerCase().startsWith("cpu")) {
                        if (i == 0)
                            cpuNumber ++;

                        num ++;
                        Matcher m = pattern.matcher(line);
                        int index = 0;

                        // Only the aggregate "cpu" line is summed; its fourth value is the idle time
                        while (m.find()){
                            if (num <= 0) {
                                try {
                                    long val = Long.parseLong(m.group(0).trim());
                                    total2Time[i] += val;

                                    if((index++) == 3)
                                        idle2Time[i] += val;
                                }
                                catch(NumberFormatException numberFormatException) {
                                    numberFormatException.printStackTrace();
                                }
                            } else break;
                        }
                    }
                }
            } catch(IOException ioException) {
                ioException.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                }catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }

        }

        long beforeTotalTime = total2Time[0];
        long afterTotalTime = total2Time[1];
        long cpuUseTime = 0;

        // Leaves the value at 0 when either sample read nothing or no time elapsed, avoiding
        // division by zero.
        if (beforeTotalTime > 0 && afterTotalTime > 0 && beforeTotalTime != afterTotalTime)
            cpuUseTime = 100 * cpuNumber * (idle2Time[1] - idle2Time[0]) / (afterTotalTime - beforeTotalTime);
        // For the example above this yields "total:400%,free:300%".
        String profile = String.format("total:%d%%,free:%d%%", 100 * cpuNumber,cpuUseTime);
        LogUtil.i(TAG,"cpuProfile " + profile);

        return profile;
    }

    /**
     * Set to true on every loop pass; nothing in this class reads it.
     */
    static volatile boolean isWaiting = false;
    Thread memoryMonitorThread = new Thread(new Runnable() {
        @Override
        public void run() {
            int minMemory = 0;
            while (true){
                isWaiting = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    LogUtil.i(TAG,"wakeup Interrupted ");
                }

                // The threshold in MB is read once and cached; it is read again only if the
                // property yields 0.
                if (minMemory == 0)
                    minMemory = PropertyUtil.getInt("ro.low_memory.threshold", 500);
                // Converts kilobytes to whole megabytes, for example 409600 / 1024 = 400.
                int availableMemory = Integer.parseInt(getAvailableMemory()) / 1024;
                // With the default 500 MB threshold, 400 MB triggers a broadcast, and it repeats
                // every second while memory stays low.
                if (availableMemory < minMemory) {
                    LogUtil.i(TAG, "current memory not enough, avaiable memory " + availableMemory + " threshold " + minMemory);
                    IXRMessage msg = new IXRMessage();
                    msg.setChannel("XRSystem");
                    msg.setStringExtra("action", "XR_SYSTEM_ACTION_LOW_MEMORY");
                    IXRAppManager.getInstance().broadcastMessage(msg);
                }
            }
        }
    });

    public void wakeupCheckerThread() {
    }
}
