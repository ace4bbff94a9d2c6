/*
 * Callback that receives a service's name when that service is added or removed.
 */
package com.pelvovik.systemserver.ixrsdk.manager;

public interface IXRServiceListener {

    void onServiceAdded(String name);

    void onServiceRemoved(String name);
}
