/*
 * Receives each complete packet payload; the network classes call it from their receive threads.
 */
package com.pelvovik.xrenv.netcore;

/*
 * 接收数据回调接口，收到完整信息包后回调
 */
public interface INetRecvCallBack {
    int onRecv(byte[] data);
}
