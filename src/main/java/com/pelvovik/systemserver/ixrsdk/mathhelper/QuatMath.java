/*
 * Holds quaternion helpers that store a quaternion as `[w, x, y, z]` with the scalar at index 0.
 * You can build a rotation from an axis and an angle in degrees, compose two rotations with the
 * Hamilton product, and rotate a 3D vector. Rotation assumes a unit quaternion, which
 * `fromAxisAngle` gives only when the axis has unit length.
 */
package com.pelvovik.systemserver.ixrsdk.mathhelper;

public class QuatMath {
    public static float[] fromAxisAngle(float vector_x, float vector_y, float vector_z, float angle) {
        // Each axis component is only range-checked, not normalized. For example, axis (0,0,1) at
        // 90° gives about [0.7071, 0, 0, 0.7071].
        if (vector_x < -1.0 || vector_x > 1.0 || vector_y < -1.0 || vector_y > 1.0 || vector_z < -1.0 || vector_z > 1.0) {
            throw new IllegalArgumentException("range [-1  1]");
        }
        float[] result = new float[4];
        // Halves the angle in degrees before converting it to radians, because a quaternion
        // encodes half the rotation angle.
        result[0] = (float) Math.cos(Math.toRadians(angle / 2));
        result[1] = (float) (vector_x * Math.sin(Math.toRadians(angle / 2)));
        result[2] = (float) (vector_y * Math.sin(Math.toRadians(angle / 2)));
        result[3] = (float) (vector_z * Math.sin(Math.toRadians(angle / 2)));
        return result;
    }

    public static float[] multiply(float[] quat1, float vector_x, float vector_y, float vector_z, float angle) {
        // Composes `quat1 * q(axis, angle)`, with `quat1` as the left factor.
        return multiply(quat1, fromAxisAngle(vector_x, vector_y, vector_z, angle));
    }


    public static float[] multiply(float[] quat1, float[] quat2) {
        float[] result = new float[4];
        // Hamilton product `quat1 * quat2`, which is not commutative, so swapping the arguments
        // changes the rotation.
        result[0] = quat1[0] * quat2[0] - quat1[1] * quat2[1] - quat1[2] * quat2[2] - quat1[3] * quat2[3];
        result[1] = quat1[0] * quat2[1] + quat1[1] * quat2[0] + quat1[2] * quat2[3] - quat1[3] * quat2[2];
        result[2] = quat1[0] * quat2[2] - quat1[1] * quat2[3] + quat1[2] * quat2[0] + quat1[3] * quat2[1];
        result[3] = quat1[0] * quat2[3] + quat1[1] * quat2[2] - quat1[2] * quat2[1] + quat1[3] * quat2[0];
        return result;
    }

    /**
     * 四元数和对应的三维向量，计算后得到新的旋转后向量
     *
     * @param quat 四元数
     * @param vec  三维向量
     * @return 新的三维向量
     */
    public static float[] rotate(float[] quat, float[] vec) {
        float[] resultVec = new float[3];
        // Uses v + 2w(q×v) + 2q×(q×v), the expansion of q·v·q* for a unit quaternion. For example,
        // [0.7071,0,0,0.7071] applied to (1,0,0) gives q×v=(0,0.7071,0) and q×(q×v)=(-0.5,0,0), so
        // the result is (0,1,0).
        float[] q = {quat[1], quat[2], quat[3]};
        float[] qCrossV = VecMath.cross(q, vec);
        float[] qCrossQCrossV = VecMath.cross(q, qCrossV);
        for (int i = 0; i < 3; i++) {
            resultVec[i] = vec[i] + 2 * (quat[0] * qCrossV[i] + qCrossQCrossV[i]);
        }
        return resultVec;
    }
}
