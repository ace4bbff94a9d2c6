/*
 * Methods a decoder uses to pull received NAL units and return them.
 */
package com.pelvovik.xrenv.cloudrender;

public interface NALParser {
    void clearStopped();

    void flushNALList();

    NAL getNal();

    int getNalListSize();

    NAL waitNal();

    void recycleNal(NAL nal);

    void notifyWaitingThread();

}
