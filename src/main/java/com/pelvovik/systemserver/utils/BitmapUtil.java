/*
 * Turns drawables, mainly installed apps' launcher icons, into bitmaps and writes them as PNG
 * files or byte arrays. getAppIcons looks up a package's icon when none is given, then picks a
 * route by drawable type. A BitmapDrawable is saved directly. An AdaptiveIconDrawable is rendered
 * whole, and its background and foreground layers are saved separately through saveDrawableToFile.
 * A VectorDrawable is rendered through drawable2Bitmap. Every file write goes through
 * saveBitmapAsPng, which replaces any existing file and creates missing parent directories, and
 * the AppIcon result records the path chosen for each image.
 */
package com.pelvovik.systemserver.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovik.utils.FileUtil;
import com.pelvovik.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    /**
     * Writes one flattened icon for a package to iconPath. Only BitmapDrawable and, from API 26,
     * AdaptiveIconDrawable produce a bitmap. Any other icon type leaves bmp null, so
     * saveBitmapAsPng logs an error and writes nothing. An unknown package is caught here and only
     * printed.
     */
    public static void saveAppIconAsPng(Context context, String packageName, String iconPath) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Drawable appIcon = packageManager.getApplicationIcon(packageName);
            Bitmap bmp = null;
            if (appIcon instanceof BitmapDrawable) {
                bmp = ((BitmapDrawable) appIcon).getBitmap();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (appIcon instanceof AdaptiveIconDrawable) {
                    int width = appIcon.getIntrinsicWidth();
                    int height = appIcon.getIntrinsicHeight();
                    // Intrinsic size is -1 when the drawable has no fixed size; clamping to 1
                    // keeps createBitmap from throwing on a zero or negative dimension.
                    if (width <= 0) {
                        width = 1;
                    }
                    if (height <= 0) {
                        height = 1;
                    }
                    bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    // The drawable draws into whatever bounds it holds, so they are set to the
                    // full bitmap before drawing.
                    appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    appIcon.draw(canvas);
                }
            }
            saveBitmapAsPng(bmp, new File(iconPath));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the icon images for packageName under iconDir and returns their paths. The paths are
     * plain concatenations, so iconDir must end with a separator. For example, iconDir
     * "/data/icons/" and package "com.a.b" give "/data/icons/com.a.b.png", plus
     * "/data/icons/com.a.b_bg.png" and "_fg.png" for adaptive layers. Bitmap and vector icons set
     * the layer paths to empty strings. An adaptive icon missing a layer, an unknown drawable type
     * or a missing package leaves those fields null.
     */
    public static AppIcon getAppIcons(Context context, String packageName, Drawable appIcon, String iconDir) {
        LogUtil.d(TAG,"getAppIcons: " +packageName);
        AppIcon appIcons = new AppIcon();
        try {
            // A caller-supplied drawable skips the PackageManager lookup, which is the only call
            // here that throws NameNotFoundException.
            if (appIcon == null) {
                appIcon = context.getPackageManager().getApplicationIcon(packageName);
            }

            if (appIcon instanceof BitmapDrawable) {
                appIcons.icon = iconDir + packageName + ".png";
                appIcons.bg_icon ="";
                appIcons.fg_icon = "";
                saveBitmapAsPng(((BitmapDrawable)appIcon).getBitmap(),new File(appIcons.icon));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appIcon instanceof AdaptiveIconDrawable) {
                appIcons.icon = iconDir + packageName + ".png";
                // The whole adaptive icon is rasterised into the main file first; each layer is
                // then written to its own file.
                saveBitmapAsPng(convertToBitmap(appIcon),new File(appIcons.icon));
                AdaptiveIconDrawable adaptiveIconDrawable = (AdaptiveIconDrawable) appIcon;
                Drawable backgroundLayer = adaptiveIconDrawable.getBackground();
                if (backgroundLayer != null) {
                    appIcons.bg_icon = iconDir +packageName + "_bg.png";

                    saveDrawableToFile(backgroundLayer, appIcons.bg_icon);

                }
                Drawable foregroundLayer = adaptiveIconDrawable.getForeground();
                if (foregroundLayer != null) {
                    appIcons.fg_icon = iconDir +packageName + "_fg.png";
                    saveDrawableToFile(foregroundLayer, appIcons.fg_icon);

                }
            } else if (appIcon instanceof VectorDrawable) {
                appIcons.icon = iconDir +packageName + ".png";
                appIcons.bg_icon ="";
                appIcons.fg_icon = "";
                // drawable2Bitmap chooses RGB_565 when the vector reports itself opaque, and
                // ARGB_8888 otherwise.
                Bitmap bmp = drawable2Bitmap(appIcon);
                BitmapUtil.saveBitmapAsPng(bmp, new File(appIcons.icon));

            } else {
                Log.e(TAG,"invalid drawable pkg:"+packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIcons;
    }

    /**
     * Passing a null drawable makes the main overload always fetch the icon from PackageManager.
     */
    public static AppIcon getAppIcons(Context context, String packageName, String iconDir) {
        LogUtil.d(TAG,"getAppIcons "+packageName+" "+iconDir);
        return  getAppIcons(context,packageName,null,iconDir);
    }

    /**
     * Writes one drawable, such as an adaptive-icon layer, to iconPath; a null drawable or an
     * empty path is logged and skipped. A BitmapDrawable's own bitmap is reused, and any other
     * type is rasterised by convertToBitmap.
     */
    private static void saveDrawableToFile(Drawable drawable, String iconPath) {
        if (drawable == null) {
            Log.e(TAG, "saveDrawableToFile drawable is null");
            return;
        }

        if(TextUtils.isEmpty(iconPath)){
            Log.e(TAG, "saveDrawableToFile iconPath is empty");
            return;
        }

        Bitmap bmp = null;
        if (drawable instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bmp = convertToBitmap(drawable);
        }

        if (bmp != null) {
            BitmapUtil.saveBitmapAsPng(bmp, new File(iconPath));
        }
    }

    /**
     * Rasterises any drawable at its intrinsic size into an ARGB_8888 bitmap, clamping
     * non-positive sizes to 1, so an intrinsic size of -1 x 108 yields a 1 x 108 bitmap. Returns
     * null only for a null drawable.
     */
    private static Bitmap convertToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0) {
            width = 1;
        }
        if (height <= 0) {
            height = 1;
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Writes bmp as a full-quality PNG to file, replacing any existing file. A null bitmap is
     * logged and nothing is written. I/O failures are printed and swallowed, and the method
     * returns normally either way.
     */
    public static void saveBitmapAsPng(Bitmap bmp, File file) {
        if (bmp == null) {
            Log.e(TAG, "saveBitmapAsPng bmp is null , file :" + file.getAbsolutePath());
            return;
        }
        // Deleting first matters because createNewFile returns false for an existing file, which
        // would skip the write below.
        if (file.exists()) {
            FileUtil.delete(file);
        }
        try {
            String currentPath = file.getAbsolutePath();
            // For example, "/data/icons/a.png" gives the parent "/data/icons".
            String parentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));//获取file路径
            File dirFile = new File(parentPath);
            boolean mkdirsSuccess;
            if (!dirFile.exists()) {
                mkdirsSuccess = dirFile.mkdirs();
            } else {
                mkdirsSuccess = true;
            }
            // The stream is opened only when the directory exists or was just created and the file
            // was newly created.
            if (mkdirsSuccess && file.createNewFile()) {
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert bitmap to byte array.
     *
     * @param bitmap The bitmap.
     * @return byte array
     */
    public static byte[] bitmap2Bytes(final Bitmap bitmap) {
        return bitmap2Bytes(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Convert bitmap to byte array.
     *
     * @param bitmap The bitmap.
     * @param format The format of the compressed image.
     * @param quality Hint to the compressor, 0-100. 0 meaning compress for
     *                small size, 100 meaning compress for max quality. Some
     *                formats, like PNG which is lossless, will ignore the
     *                quality setting
     * @return byte array
     */
    public static byte[] bitmap2Bytes(final Bitmap bitmap,
                                      final Bitmap.CompressFormat format,
                                      int quality) {
        // A null bitmap yields null rather than an empty array.
        if (bitmap == null) return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, baos);
        return baos.toByteArray();
    }

    /**
     * Returns the backing bitmap of a BitmapDrawable when it has one. Otherwise it draws the
     * drawable into a new bitmap at its intrinsic size, or 1 x 1 if either dimension is
     * non-positive. Opaque drawables get RGB_565, which has no alpha and uses 2 bytes per pixel;
     * all others get ARGB_8888.
     */
    public static Bitmap drawable2Bitmap(final Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(
                    1, 1, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565
            );
        } else {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565
            );
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Copies the bitmap's raw pixel bytes into a new array with the rows in reverse order, keeping
     * each pixel's bytes in their stored order. The indexing assumes 4 bytes per pixel, as with
     * ARGB_8888. Returns null for a null bitmap.
     */
    public static byte[] bitmap2RGB(Bitmap bitmap) {

        if (bitmap == null) {
            return null;
        }
        ByteBuffer bmpbuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(bmpbuffer);
        byte[] bytes = bmpbuffer.array();
        byte[] colors = new byte[bytes.length];

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // copy pixels row by row, flipping the image vertically
        for(int h = 0; h < height; h++){
            for(int w = 0; w < width; w++){
                // Example with width 2 and height 3: pixel h=0, w=1 gets di=(0*2+1)*4=4 and reads
                // si=((3-0-1)*2+1)*4=20, the same column in the last row.
                int di = (h* width + w)* 4;
                int si = ((height -h-1)* width + w)* 4;

                colors[di]= bytes[si];
                colors[di+1]= bytes[si + 1];
                colors[di+2]= bytes[si + 2];
                colors[di+3]= bytes[si + 3];

            }
        }
       return colors;
    }


    /**
     * Holds the output paths from getAppIcons: icon is the full icon, and bg_icon and fg_icon are
     * the adaptive layers. The fields are package-private, so only code in this package reads
     * them.
     */
    public static class AppIcon{
        String icon;
        String bg_icon;
        String fg_icon;

        @Override
        public String toString() {
            return "AppIcon [icon: " + icon +" ;"
                    +"bg_icon: " + bg_icon +" ;"
                    +"fg_icon: " + fg_icon
                    +"]";
        }
    }
}
