package com.pelvovik.systemserver.ixrsdk.property;

/**
 * IRIS-X property监听接口.
 */
public interface IXRPropertyEventListener {

    /**
     * property改变.
     *
     * @param name property的名字
     */
    void onPropertyChanged(String name);
}
