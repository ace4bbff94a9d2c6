/*
 * Builds and maintains a device property file that holds one JSON object. The Set-based
 * initProperty merges key/value pairs from named files in each component's "property/<dir>/"
 * folder under the resource root and writes one quoted pair per line. The Context-based
 * initProperty copies a raw resource into place unless the existing file has "ro.debug.manual" set
 * to "1". readPropertyFile and writePropertyFile share the static propertyMap, so a read must come
 * before a write to have content. getFileContent reads a whole file as UTF-8 for the JSON-based
 * readers.
 */
package com.pelvovik.systemserver.utils;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.utils.FileIOUtil;
import com.pelvovik.utils.LogUtil;
import com.pelvovik.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GlassUtil {
    /**
     * Chunk size for the copy loop in writeFile.
     */
    private static int sBufferSize = 8192;
    private static final String TAG = "GlassUtil";
    /**
     * Static and never cleared. Each read adds to or replaces entries from earlier reads. Keys
     * keep their surrounding quotes, and values are whole lines.
     */
    private static HashMap<String, String> propertyMap = new HashMap<>();
    private static final boolean DEBUG = false;

    private static final String PROPERTY_FILE = "property.json";

    // Reads a line-based JSON-like property file into propertyMap, keyed by the quoted key of each line.
    private static void readPropertyFile(String src) {
        try {
            FileReader fr = new FileReader(src);
            BufferedReader br = new BufferedReader(fr);
            String line;
            String[] parts;
            int i;
            int pos;
            line = br.readLine();
            i = 0;
            while (line != null) {
                // The split only serves to isolate the key. The stored entry is the whole line, so
                // values that contain colons are kept intact.
                parts = line.split(":");
                if (!line.equals("{") && !line.equals("}") && !line.equals("")) {
                    for (int j = 0; j < parts.length; j++) {
                        if (j == 0) {
                            // Narrows the key to the span from the first to the last quote before
                            // the first colon: `  "ro.a":"1",` gives `"ro.a"`. If that part has no
                            // quote, substring throws and the outer catch ends the read, keeping
                            // only the lines already stored.
                            pos = parts[0].indexOf("\"");
                            int k = parts[0].lastIndexOf("\"");
                            parts[0] = parts[0].substring(pos, k + 1);
                        }
                        LogUtil.d(TAG, "readPropertyFile: parts[" + j + "]: " + parts[j]);
                    }
                    // Drops a trailing comma only when it directly follows a quote: `"ro.a":"1",`
                    // becomes `"ro.a":"1"`, while `"n":5,` keeps its comma.
                    pos = line.lastIndexOf(",");
                    if (pos > 0 && line.charAt(pos - 1) == '"') {
                        line = line.substring(0, pos);
                        LogUtil.d(TAG, "readPropertyFile: index: " + i + ", parse line: " + line + ", indexOfComma: " + pos);
                    } else {
                        LogUtil.d(TAG, "readPropertyFile: index: " + i + ", parse line: " + line);
                    }
                    if (propertyMap.containsKey(parts[0])) {
                        propertyMap.remove(parts[0]);
                        LogUtil.d(TAG, "readPropertyFile: index: " + i + ", remove key: " + parts[0]);
                    }
                    i++;
                    // A later line with the same key replaces the earlier entry.
                    propertyMap.put(parts[0], line);
                }
                // Reading stops at a "}" line, so anything after the closing brace is ignored.
                if (line.equals("}")) {
                    break;
                }
                line = br.readLine();
            }
            br.close();
            fr.close();
        } catch (Exception e) {
            Log.e(TAG, "readPropertyFile failed " + src);
            e.printStackTrace();
        }
    }

    /**
     * Writes propertyMap between "{" and "}" lines using "\r\n" endings, with a comma after every
     * entry except the last. With three entries, the first two end in ",". An empty map gives
     * "{\r\n}". Entries come out in HashMap order, not in file order.
     */
    private static void writePropertyFile(String dst, String destFile) {
        try {
            File file = new File(dst + File.separator + destFile);
            File dirs = new File(dst);
            dirs.mkdirs();
            file.createNewFile();
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write("{\r\n");
            int size = propertyMap.size();
            LogUtil.d(TAG, "propertyMap.size(): " + size);
            int i = 0;
            for (String key : propertyMap.keySet()) {
                if (i < size - 1) {
                    writer.write(propertyMap.get(key) + ",\r\n");
                } else {
                    writer.write(propertyMap.get(key) + "\r\n");
                }
                LogUtil.d(TAG, "index: " + i + ", content: " + propertyMap.get(key));
                i++;
            }
            writer.write("}");
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "writePropertyFile failed " + dst + File.separator + destFile);
            e.printStackTrace();
        }
    }

    /**
     * A missing file is always written from the raw resource id. An existing file is replaced
     * unless it is marked as debug.
     */
    public static void initProperty(Context context, int id, String destinationPath, String destinationFilename) {
        File property = new File(destinationPath + File.separator + destinationFilename);
        if (property.exists()) {
            // A file containing "ro.debug.manual":"1" survives every call with this overload
            // unchanged.
            if (!isDebugFile(property)) {
                property.delete();
                writeFile(destinationPath, destinationFilename, context.getResources().openRawResource(id));
            }
        } else {
            writeFile(destinationPath, destinationFilename, context.getResources().openRawResource(id));
        }
    }

    /**
     * Rebuilds the property file only when forceReload is true or the file does not exist yet.
     * Otherwise the existing file is kept.
     */
    public static void initProperty(Set<String> propertyFiles, String destinationPath, String destinationFilename, boolean forceReload) throws FileNotFoundException {
        Log.d(TAG, "initPropety forceUpdate: " + forceReload);
        File property = new File(destinationPath + File.separator + destinationFilename);
        if (forceReload || !property.exists()) {
            Application context = Utils.getApp();
            JSONObject targetJsonObj = new JSONObject();
            List<String> componentDirs = CoreConfig.getComponentDirs();
            // Directories are visited in the order CoreConfig returns them and files in set order,
            // and put replaces earlier keys. So if one directory sets "x":"1" and a later one sets
            // "x":"2", the output holds "2".
            for (String item : componentDirs) {
                String baseDirectory = CoreConfig.getResourceRootPath(context) + "property/" + item + "/";
                for (String file : propertyFiles) {
                    File f = new File(baseDirectory + file);
                    if (f.exists()) {
                        Log.d(TAG, "initProperty from :" + item + "/" + file);
                        String content = FileIOUtil.readFile2String(baseDirectory + file);
                        // An empty or unreadable file is skipped. A file that is not valid JSON is
                        // logged and adds nothing.
                        if (TextUtils.isEmpty(content)) {
                            continue;
                        }
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(content);
                            Iterator<String> keys = jsonObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                targetJsonObj.put(key,
                                        jsonObject.getString(key));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            BufferedOutputStream bufferedWriter = null;
            // The line ending here is the platform separator, unlike the fixed "\r\n" in
            // writePropertyFile.
            String lineSeparator = System.getProperty("line.separator");
            try {
                File dirs = new File(destinationPath);
                dirs.mkdirs();
                // Opening the stream truncates any existing file, so a forced reload replaces its
                // whole content.
                bufferedWriter = new BufferedOutputStream(new FileOutputStream(property));
                bufferedWriter.write(("{" + lineSeparator).getBytes());
                Iterator<String> it =  targetJsonObj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // hasNext is read before writing, so every pair except the last gets a
                    // trailing comma.
                    boolean hasNext = it.hasNext();
                    // Every value is written as a quoted string, for example `"ro.a":"1"`.
                    String item = "\"" + key + "\":\"" + targetJsonObj.getString(key) + "\"";
                    if (hasNext){
                        item += ",";
                    }
                    bufferedWriter.write((item+lineSeparator).getBytes());
                }
                bufferedWriter.write("}".getBytes());
                bufferedWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (JSONException e) {
                e.printStackTrace();
            }finally {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Returns the "ro.build.device.info" value. It gives "" when the file is missing or empty, is
     * not valid JSON, or lacks the key.
     */
    private static String getVendor(String productProperty) {
        String content = getFileContent(new File(productProperty));
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(content);
            return json.optString("ro.build.device.info");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Returns the "ro.project.type" value, with the same "" fallbacks as getVendor.
     */
    private static String getProject(String productProperty) {
        String content = getFileContent(new File(productProperty));
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(content);
            return json.optString("ro.project.type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True only when "ro.debug.manual" reads as "1". A missing, empty or unparsable file gives
     * false.
     */
    private static boolean isDebugFile(File properties){
        String content = getFileContent(properties);
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            String value = jsonObject.optString("ro.debug.manual");
            if ("1".equals(value)) {
                return true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "convert from json failed :" + properties.toString());
        }
        return false;
    }
    /**
     * Reads the whole file in a single read and decodes it as UTF-8. A missing file and a read
     * error both give "", so callers treat them like an empty file.
     */
    private static String getFileContent(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            return new String(data, StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found " + file.toString());
        } catch (IOException e) {
            Log.e(TAG, "File read failed " + file.toString());
        }
        return "";
    }

    /**
     * Copies input to destinationPath/destinationFilename in chunks of sBufferSize bytes, creating
     * parent directories first. It also closes input, so the caller gives up the stream. Failures
     * are logged and not thrown.
     */
    private static void writeFile(String destinationPath, String destinationFilename, InputStream input) {
        try {
            File file = new File(destinationPath + File.separator + destinationFilename);
            File dirs = new File(destinationPath);
            dirs.mkdirs();
            file.createNewFile();
            OutputStream output = new FileOutputStream(file);
            byte[] buf = new byte[sBufferSize];
            int inSize;
            while ((inSize = input.read(buf, 0, sBufferSize)) != -1) {
                output.write(buf, 0, inSize);
            }
            output.close();
            input.close();
        } catch (Exception e) {
            Log.e(TAG, "writeFile failed " + destinationPath + File.separator + destinationFilename);
            e.printStackTrace();
        }
    }
}
