/*
 * Gets the running Application by reflection, calling ActivityThread.currentActivityThread() and
 * then getApplication(). No init call is needed. Throws NullPointerException when the application
 * is still null or any reflective step fails.
 */
package com.pelvovik.utils;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;

public class ContextUtil {

    public static Application getContext() {
        try {
            Class clazz = Class.forName("android.app.ActivityThread");
            Object object = clazz.getMethod("currentActivityThread").invoke(null);
            Object context = clazz.getMethod("getApplication").invoke(object);
            if (context == null) {
                throw new NullPointerException("u should init first");
            }
            return (Application) context;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        throw new NullPointerException("u should init first");

    }
}
