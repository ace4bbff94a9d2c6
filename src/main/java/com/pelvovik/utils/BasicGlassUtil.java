/*
 * Copies a raw resource or a source file to a property file path, unless the file already there is
 * marked as a debug file. A file counts as debug when it parses as JSON whose "ro.debug.manual"
 * value is the string "1". A debug file is kept untouched. Otherwise any existing file is deleted
 * and rewritten. writeFile creates the parent directories, copies the stream and closes it, and
 * logs errors rather than throwing them.
 */
package com.pelvovik.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicGlassUtil {

  private static final String TAG = "GlassUtil";
  private static final boolean DEBUG = false;
  private static int sBufferSize = 8192;
  private static final String PROPERTY_PATH = "iris/property/persist";
  private static final String PROPERTY_FILE = "property.json";


  /**临时暂不用*/
  @Deprecated
  public static void initProperty(Context context, int rawId) {
    // Builds the target directory under external storage from the fixed property path.
    String filepath = Environment.getExternalStorageDirectory() + File.separator + PROPERTY_PATH;
    File propertyFile = new File(filepath + File.separator + PROPERTY_FILE);
    if (propertyFile.exists()) {
      // a debug property file is kept as it is
      if (!isDebugFile(propertyFile)) {
        propertyFile.delete();
        writeFile(filepath, PROPERTY_FILE, context.getResources().openRawResource(rawId));
      }
    } else {
      writeFile(filepath, PROPERTY_FILE, context.getResources().openRawResource(rawId));
    }
  }

  /**
   * 保存资源文件到指定目录
   *
   * @param context
   * @param rawId 文件id
   * @param filepath 目标目录
   * @param fileName 文件名
   */
  public static void initProperty(Context context, int rawId, String filepath, String fileName) {
    File propertyFile = new File(filepath + File.separator + fileName);

    if (propertyFile.exists()) {
      if (!isDebugFile(propertyFile)) {
        propertyFile.delete();
        writeFile(filepath, fileName, context.getResources().openRawResource(rawId));
      }
    } else {
      writeFile(filepath, fileName, context.getResources().openRawResource(rawId));
    }
  }

  /**
   * 保存文件到指定目录
   *
   * @param sourcePath 原始文件目录
   * @param filepath 目标路径
   * @param fileName 文件名
   * @throws FileNotFoundException
   */
  public static void initProperty(String sourcePath, String filepath, String fileName)
      throws FileNotFoundException {
    File propertyFile = new File(filepath + File.separator + fileName);

    if (propertyFile.exists()) {
      // The existing file is deleted before the source is opened, so a missing source throws
      // FileNotFoundException after the delete.
      if (!isDebugFile(propertyFile)) {
        propertyFile.delete();
        writeFile(filepath, fileName, new FileInputStream(new File(sourcePath)));
      }
    } else {
      writeFile(filepath, fileName, new FileInputStream(new File(sourcePath)));
    }
  }

  private static boolean isDebugFile(File file) {
    String fileContent = getFileContent(file);
    // Empty or unreadable content is never treated as debug.
    if (TextUtils.isEmpty(fileContent)) {
      return false;
    }
    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject(fileContent);
      // getString throws JSONException for a missing key, so a file without the key is logged and
      // reported as non-debug.
      String debug = jsonObject.getString("ro.debug.manual");
      if ("1".equals(debug)) {
        return true;
      }
    } catch (JSONException e) {
      android.util.Log.e(TAG, "convert from json failed :" + file.toString());
    }
    return false;
  }

  private static String getFileContent(File file) {
    String res = "";
    FileInputStream fileInputStream;
    try {
      fileInputStream = new FileInputStream(file);
      // Sizes the buffer from available() and reads it with a single read call.
      byte[] buffer = new byte[fileInputStream.available()];
      fileInputStream.read(buffer);
      fileInputStream.close();
      res = new String(buffer, StandardCharsets.UTF_8);
    } catch (FileNotFoundException e) {
      android.util.Log.e(TAG, "File not found " + file.toString());
    } catch (IOException e) {
      android.util.Log.e(TAG, "File read failed " + file.toString());
    }

    return res;
  }

  /**
   * Creates the parent directories and copies in sBufferSize chunks. It closes the given input
   * stream; errors are logged, not thrown.
   */
  private static void writeFile(String propertyFileBasePath, String propertyFileName,
      InputStream inputStream) {
    // The try-with-resources on the existing parameter closes the caller's stream on every path.
    try (inputStream) {
      File file = new File(propertyFileBasePath + File.separator + propertyFileName);
      File basefile = new File(propertyFileBasePath);
      basefile.mkdirs();
      file.createNewFile();

      // FileOutputStream truncates the file, so an existing non-debug file is fully replaced.
      try (OutputStream outStream = new FileOutputStream(file)) {
        byte[] buffer = new byte[sBufferSize];
        do {
          int cnt = inputStream.read(buffer, 0, sBufferSize);
          if (cnt == -1) {
            break;
          }
          outStream.write(buffer, 0, cnt);
        } while (true);
      }
    } catch (Exception e) {
      android.util.Log
          .e(TAG, "writeFile failed " + propertyFileBasePath + File.separator + propertyFileName);
      e.printStackTrace();
    }
  }
}
