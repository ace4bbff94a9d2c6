/*
 * Wraps Vector3's cross product for plain float arrays.
 */
package com.pelvovik.systemserver.ixrsdk.mathhelper;

import com.pelvovik.utils.Vector3;

public class VecMath {

    /**
     * Cross product a × b of two 3-component arrays.
     */
    public static float[] cross(float[] a, float[] b) {
        // Only indices 0 to 2 are read: shorter arrays throw and extra elements are ignored.
        // Example: (1,0,0) × (0,1,0) = (0,0,1).
        Vector3 c = new Vector3(a[0], a[1], a[2]).Cross(new Vector3(b[0], b[1], b[2]));
        return new float[]{c.x, c.y, c.z};
    }
}
