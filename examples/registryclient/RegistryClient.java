/*
 * Registers one local binder with the registry, then looks up each name given and prints its
 * interface descriptor, or null for a name with no binder.
 */
package registryclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelvovik.manager.ServiceManager;

/**
 * Example caller of the service registry (the part another app plays on com.pelvovik.manager.ServiceManager):
 * "run registryclient.RegistryClient NAME..." adds its own "registry_demo" service, then gets each
 * NAME and prints the interface the binder found serves, or null.
 */
public class RegistryClient {
    public static void main(String[] args) throws RemoteException {
        Binder demo = new Binder();
        // attachInterface with a null owner still sets the descriptor that getInterfaceDescriptor
        // returns for this local binder.
        demo.attachInterface(null, "registryclient.Demo");
        System.out.println("registryclient: addService registry_demo = "
                + ServiceManager.getInstance().addService("registry_demo", demo));
        for (String name : args) {
            IBinder binder = ServiceManager.getInstance().getService(name);
            System.out.println("registryclient: getService " + name + " = "
                    + (binder == null ? null : binder.getInterfaceDescriptor()));
        }
    }
}
