/*
 * Models a mutable 3D float vector: set and normalize change the receiver in place, while Times,
 * Scale, Plus, Subtract, Negate and Cross return new vectors and leave their operands unchanged.
 * Slerp combines normalize, Dot, Subtract, Scale and Plus to turn one direction toward another.
 * Angle and Distance build on magnitude, and Angle also uses Dot.
 */
package com.pelvovik.utils;

//三维向量的基本运算
public class Vector3 {
    private String TAG=this.getClass().getSimpleName();
    public float x,y,z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * These constants are single shared instances, so set or normalize on one, including the
     * normalize calls inside Slerp, changes it for every user; Zero, Forward, Up and Right return
     * fresh copies instead.
     */
    static public Vector3 zero = new Vector3(0,0,0);
    static public Vector3 one = new Vector3(1,1,1);
    static public Vector3 unitX = new Vector3(1,0,0);
    static public Vector3 unitY = new Vector3(0,1,0);
    static public Vector3 unitZ = new Vector3(0,0,1);

    static public Vector3 Zero(){
        return new Vector3(0,0,0);
    }

    static public Vector3 Forward(){
        return new Vector3(0,0,1);
    }

    static public Vector3 Up(){
        return new Vector3(0,1,0);
    }
    static public Vector3 Right(){
        return new Vector3(1,0,0);
    }

    static public Vector3 up = new Vector3(0,1,0);
    static public Vector3 down = new Vector3(0,-1,0);
    static public Vector3 right = new Vector3(1,0,0);
    static public Vector3 left = new Vector3(-1,0,0);
    static public Vector3 forward = new Vector3(0,0,-1);
    static public Vector3 backward = new Vector3(0,0,1);

    //线性插值
    public static Vector3 Lerp(Vector3 from, Vector3 to, float alpha) {
        // alpha is not clamped. 0 gives from, 1 gives to, and values outside that range
        // extrapolate. From (0,0,0) to (2,4,6) at 0.5 gives (1,2,3).
        return new Vector3(from.x * (1 - alpha) + to.x * alpha, from.y * (1 - alpha) + to.y * alpha,
                from.z * (1 - alpha) + to.z * alpha);
    }

    //球面插值
    public static Vector3 Slerp(Vector3 from, Vector3 to, float alpha) {
        // Both arguments are normalized in place, so the caller's vectors become unit length.
        from.normalize();
        to.normalize();
        float dot = from.Dot(to);
        if(dot < -1.0f) dot = -1.0f;
        if(dot > 1.0f) dot = 1.0f;
        float theta = (float) Math.acos(dot) * alpha;
        // to minus its projection on from is the direction perpendicular to from in their plane.
        // For parallel inputs it is zero and normalize keeps it zero, so the result is from scaled
        // by cos(theta). Example: from (1,0,0), to (0,1,0), alpha 0.5 gives dot 0, theta pi/4 and
        // a result of about (0.707, 0.707, 0).
        Vector3 relativeVec = to.Subtract(from.Scale(dot));
        relativeVec.normalize();
        // [0 to Theta]
        return from.Scale((float) Math.cos(theta)).Plus(relativeVec.Scale((float) Math.sin(theta)));
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }


    /**
     * @title 逐分量相乘
     * @describe a.Times(b) 结果为: c.x = a.x * b.x
     */
    public Vector3 Times(Vector3 v){
        return new Vector3(this.x*v.x,
                this.y*v.y,
                this.z*v.z);
    }

    public Vector3 Scale(float n){
        return new Vector3(this.x*n,
                this.y*n,
                this.z*n);
    }

    /**
     * @title 单位向量(长度为1)
     */
    public void normalize(){
        float mag = magnitude();
        // A zero vector stays zero instead of dividing by zero into NaN; otherwise e.g. (3,0,4)
        // has magnitude 5 and becomes (0.6,0,0.8).
        if(mag == 0){
            this.x = this.y = this.z = 0f;
        }else {
            this.x /= mag;
            this.y /= mag;
            this.z /= mag;
        }
    }

    public Vector3 Plus(Vector3 v){
        return new Vector3(this.x+v.x,
                this.y+v.y,
                this.z+v.z);
    }

    public Vector3 Plus(float f){
        return new Vector3(this.x+f,
                this.y+f,
                this.z+f);
    }

    public Vector3 Subtract(Vector3 v){
        return new Vector3(this.x-v.x,
                this.y-v.y,
                this.z-v.z);
    }

    /**
     * @title 返回一个向量，它是指定向量的相反向量
     * @describe return new Vector3(-x, -y, -z)
     */
    public Vector3 Negate(){
        return new Vector3(-this.x, -this.y, -this.z);
    }

    /**
     * @title 获取两个向量的点积
     * @describe return (Math.min(Math.max(x * vec.x + y * vec.y + z * vec.z, -1), 1))
     */
    public float Dot(Vector3 v){
        // The sum is clamped to [-1, 1], so this is the true dot product only when it falls in
        // that range, as it does for unit vectors; (2,0,0) with (3,0,0) gives 1, not 6.
        return Math.min(Math.max(this.x * v.x + this.y * v.y + this.z * v.z, -1), 1);
    }

    /**
     * @title 向量叉积
     * @describe c.x = this.y * vec.z - this.z * vec.y
     */
    public Vector3 Cross(Vector3 v){
        Vector3 c = new Vector3(0, 0, 0);
        // Right-handed order: unitX crossed with unitY gives (0,0,1).
        c.x = this.y * v.z - this.z * v.y;
        c.y = this.z * v.x - this.x * v.z;
        c.z = this.x * v.y - this.y * v.x;
        return c;
    }

    /**
     * @title 夹角
     * @describe 夹角为0 到 180 (度)之间,
     */
    public float Angle(Vector3 v){
        // Dot clamps to [-1, 1], so it is taken of the two unit-length copies.
        return (float) (Math.acos(this.Scale(1 / this.magnitude()).Dot(v.Scale(1 / v.magnitude())))*180/Math.PI);
    }

    /**
     * @title 向量的长度
     */
    public float magnitude(){
        return (float) Math.sqrt(this.x * this.x + this.y * this.y + z*z);
    }

    /**
     * @title 长度的平方
     */
    public float sqrMagnitude(){
        return this.x * this.x + this.y * this.y + z*z;
    }

    /**
     * @title 计算两个三维向量之间的距离
     */
    public float Distance(Vector3 v){
        // Length of this minus v; e.g. (1,2,2) and the origin are 3 apart.
        return this.Plus(v.Negate()).magnitude();
    }

}
