/*
 * Converts between dp, pixels and metres, and maps VR normalized coordinates in [-1, 1] to Android
 * screen coordinates. It also keeps one process-wide density value that must be set before it is
 * read.
 */
package com.pelvovik.systemserver.ixrsdk.mathhelper;

/**
 * <p>
 *     换算
 * </p>
 * <ul>
 *     <li>dp</li>
 *     <li>px</li>
 *     <li>android</li>
 *     <li>vr</li>
 * </ul>
 **/
public class UnitConvert {
    /**
     * The value -1 marks the density as unset, and `getGlobalDensityDpi` rejects any value of zero
     * or below.
     */
    private static int sGlobalDensityDpi = -1;

    public static void setGlobalDensityDpi(int globalDensityDpi) {
        sGlobalDensityDpi = globalDensityDpi;
    }

    public static int getGlobalDensityDpi() {
        if (sGlobalDensityDpi <= 0) {
            throw new IllegalArgumentException("globalDensityDpi not init");
        }
        return sGlobalDensityDpi;
    }

    public static float dp2Meter(float dpm, int densityDpi,float dp){
        return px2Meter(dpm, dp2Px(densityDpi, dp));
    }

    public static int dp2Px(int densityDpi, float dp) {
        // Scales by densityDpi/160 and truncates toward zero, so 320 dpi and 10 dp give 20 px, and
        // 240 dpi and 1 dp give 1 px.
        return (int) (densityDpi / 160d * dp);
    }

    /**
     *
     * @param dpm Pixels Per Meter
     *            ppm = (dpi / inch2meter), inch2meter = 0.0254
     * @param px 像素个数
     * @return 换算为 米 的值
     */
    public static float px2Meter(float dpm, int px) {
        return px / dpm;
    }

    public static float vrX2AndroidX(float x, int screenWidth) {
        // Maps -1 to 0 and 1 to the width, so x=0 on a 1080-wide screen gives 540.
        return (x + 1) / 2 * screenWidth;
    }

    public static float vrX2AndroidXCoordinate(float x, float screenWidth) {
        return (x + 1) / 2 * screenWidth;
    }

    public static float vrY2AndroidY(float y, int screenHeight) {
        // Flips the axis so that VR y=1 maps to 0 (top) and y=-1 maps to the height. For example,
        // y=0.5 with height 1920 gives 480.
        return (1 - y) / 2 * screenHeight;
    }

    public static float vrY2AndroidYCoordinate(float y, float screenHeight) {
        return (1 - y) / 2 * screenHeight;
    }


}
