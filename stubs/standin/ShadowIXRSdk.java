/*
 * Sets the static TAG and sIrisSdk singleton directly.
 */
package standin;

import com.pelvovik.systemserver.ixrsdk.IXRSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for loading libsystemserver in IXRSdk: the class's static set-up without the library.
 */
@Implements(IXRSdk.class)
public class ShadowIXRSdk {

    @Implementation
    protected static void __staticInitializer__() {
        IXRSdk.TAG = "IRIS_SDK";
        ReflectionHelpers.setStaticField(IXRSdk.class, "sIrisSdk", new IXRSdk());
    }
}
