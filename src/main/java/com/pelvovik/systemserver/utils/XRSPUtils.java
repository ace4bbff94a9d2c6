/*
 * Hands out the shared SPUtil store for the system server's core preferences, resolved again
 * through SPUtil.getInstance on each call.
 */
package com.pelvovik.systemserver.utils;

import com.pelvovik.systemserver.config.CoreConfig;
import com.pelvovik.utils.SPUtil;

/**
 * The system server's own preferences file, CoreConfig.SP_PELVOVIK_CORE.
 */
public class XRSPUtils {

    public static SPUtil getInstance() {
        return SPUtil.getInstance(CoreConfig.SP_PELVOVIK_CORE);
    }
}
