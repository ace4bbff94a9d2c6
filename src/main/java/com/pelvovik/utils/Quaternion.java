/*
 * Immutable quaternion with scalar part x0 and vector part x1..x3, read through
 * getW/getX/getY/getZ. Static factories build one from components, from an axis and an angle in
 * degrees, or from Euler angles in radians. Arithmetic methods return new instances. Vectors are
 * rotated either into a new array by mul or in place in a Vector3 by multiplyVector3. The Euler
 * extraction methods return radians and getYaw returns degrees. Rotation results assume a unit
 * quaternion, and Lerp and plus do not renormalize.
 */
package com.pelvovik.utils;

public class Quaternion {
    /**
     * x0 is w and x1, x2, x3 are the i, j, k coefficients; because they are final, every operation
     * returns a new instance.
     */
    public final double x0, x1, x2, x3;

    public Quaternion(double x0, double x1, double x2, double x3) {
        this.x0 = x0;
        this.x1 = x1;
        this.x2 = x2;
        this.x3 = x3;
    }

    // return the identity quaternion
    public static Quaternion Identity() {
        return new Quaternion(1, 0, 0, 0);
    }

    /**
     * Blends component by component, so t=0 gives from and t=1 gives to. Identity and (0,0,0,1) at
     * t=0.5 give (0.5,0,0,0.5), whose norm is about 0.707, so call Normalize before using the
     * result as a rotation.
     */
    public static Quaternion Lerp(Quaternion from, Quaternion to, float t) {
        double tt = 1.0f - t;
        return new Quaternion(from.x0  * tt + to.x0 * t, from.x1  * tt + to.x1 * t, from.x2  * tt + to.x2 * t, from.x3  * tt + to.x3 * t);
    }
    public static Quaternion AngleAxis(float angle, Vector3 axis) {

        // Dividing degrees by 360 yields half the angle in radians: 90° about (0,0,1) gives
        // (0.7071,0,0,0.7071). The axis must be unit length for a unit result.
        float sin_a = (float) Math.sin(angle * Math.PI / 360.0);
        double cos_a = Math.cos(angle * Math.PI / 360.0);
        return new Quaternion(cos_a, axis.x * sin_a, axis.y * sin_a, sin_a * axis.z);
    }
    public static Quaternion setFromEuler(double x, double y, double z) {
        // Builds qx·qy·qz from half-angle rotations about X, then Y, then Z. setFromEuler(0,0,π)
        // gives (0,0,0,1).
        double x2 = x / 2;
        double y2 = y / 2;
        double z2 = z / 2;
        double cosX = Math.cos(x2);
        double sinX = Math.sin(x2);
        double cosY = Math.cos(y2);
        double sinY = Math.sin(y2);
        double cosZ = Math.cos(z2);
        double sinZ = Math.sin(z2);
        return new Quaternion(
                cosX * cosY * cosZ - sinX * sinY * sinZ,
                sinX * cosY * cosZ + cosX * sinY * sinZ,
                cosX * sinY * cosZ - sinX * cosY * sinZ,
                cosX * cosY * sinZ + sinX * sinY * cosZ
        );
    }
    public float getYaw() {

        // For a unit quaternion, 2·test stays within [-1,1]; values beyond that make asin return
        // NaN.
        double test = getW() * getY() - getZ() * getX();

        return (float) (Math.asin(test * 2) * 180 / Math.PI);
    }

    // accessor methods
    public double getW() {
        return x0;
    }

    public double getX() {
        return x1;
    }

    public double getY() {
        return x2;
    }

    public double getZ() {
        return x3;
    }

    // return a string representation of the invoking object
    @Override
    public String toString() {
        return x0 + " + " + x1 + "i" + " + " + x2 + "j" + " + " + x3 + "k";
    }

    // return the magnitude of the quaternion

    public double norm() {
        return Math.sqrt(x0 * x0 + x1 * x1 + x2 * x2 + x3 * x3);
    }

    // return this quaternion scaled to unit length
    public Quaternion Normalize() {
        double norm = this.norm();
        // A zero quaternion has norm 0, so every component becomes NaN.
        return new Quaternion(x0 / norm, x1 / norm, x2 / norm, x3 / norm);
    }

    // return the conjugate of this quaternion
    public Quaternion conjugate() {
        return new Quaternion(x0, -x1, -x2, -x3);
    }


    // return the quaternion sum of this quaternion and b
    public Quaternion plus(Quaternion b) {
        Quaternion a = this;
        return new Quaternion(a.x0 + b.x0, a.x1 + b.x1, a.x2 + b.x2, a.x3 + b.x3);
    }

    // return the quaternion product of this quaternion and b
    public Quaternion times(Quaternion b) {
        Quaternion a = this;
        // Hamilton product, where order matters: i·j = k but j·i = -k.
        double y0 = a.x0 * b.x0 - a.x1 * b.x1 - a.x2 * b.x2 - a.x3 * b.x3;
        double y1 = a.x0 * b.x1 + a.x1 * b.x0 + a.x2 * b.x3 - a.x3 * b.x2;
        double y2 = a.x0 * b.x2 - a.x1 * b.x3 + a.x2 * b.x0 + a.x3 * b.x1;
        double y3 = a.x0 * b.x3 + a.x1 * b.x2 - a.x2 * b.x1 + a.x3 * b.x0;
        return new Quaternion(y0, y1, y2, y3);
    }

    // return the inverse of this quaternion
    public Quaternion inverse() {
        // For a unit quaternion d is 1, so the result equals the conjugate.
        double d = x0 * x0 + x1 * x1 + x2 * x2 + x3 * x3;
        if (d == 0) d = 1.0;    // So handles 0,0,0,0 gracefully
        return new Quaternion(x0 / d, -x1 / d, -x2 / d, -x3 / d);
    }

    // return the quaternion/quaternion quotient of this quaternion and the quaternion, b: this / b
    public Quaternion divides(Quaternion b) {
        // Right-multiplies by the inverse of b, giving this · b⁻¹.
        return this.times(b.inverse());
    }

    public float[] mul(float x, float y, float z) {
        // Expands q·v·q* for the vector (x,y,z); only a unit quaternion rotates without scaling by
        // the squared norm. A 90° turn about z, (0.7071,0,0,0.7071), maps (1,0,0) to (0,1,0).
        final float ret_x = (float) (((this.x0 * this.x0 + this.x1 * this.x1 - this.x2 * this.x2 - this.x3 * this.x3) * x +
                2.0 * (((this.x0 * this.x2 + this.x1 * this.x3) * z) + ((this.x1 * this.x2 - this.x0 * this.x3) * y))));
        final float ret_y = (float) (((this.x0 * this.x0 - this.x1 * this.x1 + this.x2 * this.x2 - this.x3 * this.x3) * y +
                2.0 * (((this.x0 * this.x3 + this.x1 * this.x2) * x) + ((this.x2 * this.x3 - this.x0 * this.x1) * z))));
        final float ret_z = (float) (((this.x0 * this.x0 - this.x1 * this.x1 - this.x2 * this.x2 + this.x3 * this.x3) * z +
                2.0 * (((this.x2 * this.x3 + this.x0 * this.x1) * y) + ((this.x1 * this.x3 - this.x0 * this.x2) * x))));

        return new float[]{ret_x, ret_y, ret_z};
    }


    public double[] toEulerAngle() {
        double heading = Math.atan2(2 * (x0 * x1 + x3 * x2), 1 - 2 * (x1 * x1 + x2 * x2));
        double sinAttitude = 2 * (x0 * x2 - x3 * x1);
        // Rounding can push sinAttitude just past ±1; clamping to ±π/2 keeps asin from returning
        // NaN.
        double attitude = Math.abs(sinAttitude) >= 1 ? Math.copySign(Math.PI / 2, sinAttitude) : Math.asin(sinAttitude);
        double bank = Math.atan2(2 * (x0 * x3 + x1 * x2), 1 - 2 * (x2 * x2 + x3 * x3));
        return new double[]{heading, attitude, bank};
    }

    public double[] toEulerAngleYXZ() {
        double heading = Math.atan2(2 * (-x0 * x1 + x3 * x2), 1 - 2 * (x1 * x1 + x3 * x3));
        double sinAttitude = 2 * (-x0 * x3 - x2 * x1);
        double attitude = Math.abs(sinAttitude) >= 1 ? Math.copySign(Math.PI / 2, sinAttitude) : Math.asin(sinAttitude);
        double bank = Math.atan2(2 * (-x0 * x2 + x1 * x3), 1 - 2 * (x3 * x3 + x2 * x2));
        return new double[]{heading, attitude, bank};
    }

    public double[] toEulerAngle2() {
        // Using w²−x²−y²+z² instead of 1−2(x²+y²) scales both atan2 arguments equally, so the norm
        // cancels. For a unit quaternion away from y = ±π/2 this recovers setFromEuler's angles:
        // (0,0,0,1) gives [0,0,π].
        double x = Math.atan2(2 * (x1 * x0 - x2 * x3), x0 * x0 - x1 * x1 - x2 * x2 + x3 * x3);
        double y = Math.asin(Math.max(Math.min(2 * (x1 * x3 + x2 * x0), 1), -1));
        double z = Math.atan2(2 * (x3 * x0 - x1 * x2), x0 * x0 + x1 * x1 - x2 * x2 - x3 * x3);
        return new double[]{x,y,z};
    }

    public void multiplyVector3(Vector3 vector){

        double x1 = this.x1;
        double x2 = this.x2;
        double x3 = this.x3;

        // First forms q·v, with v as a pure quaternion whose scalar part is w below.
        double x = vector.x * x0 + vector.z * x2 - vector.y * x3;
        double y = vector.y * x0 + vector.x * x3 - vector.z * x1;
        double z = vector.z * x0 + vector.y * x1 - vector.x * x2;
        double w = vector.x * -x1 - vector.y * x2 - vector.z * x3;

        // Multiplies by the conjugate to finish q·v·q*. All four intermediate values are computed
        // before any write, so overwriting vector.x cannot disturb y or z.
        vector.x = (float) (x * x0 + w * -x1 + y * -x3 - z * -x2);
        vector.y = (float) (y * x0 + w * -x2 + z * -x1 - x * -x3);
        vector.z = (float) (z * x0 + w * -x3 + x * -x2 - y * -x1);
    }
}
