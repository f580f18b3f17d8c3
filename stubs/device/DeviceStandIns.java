/*
 * The device firmware's part: registers the vendor service stand-ins under the names the app
 * looks up through android.os.ServiceManager. Call register() before the app starts (the start
 * runner and each test do). Under Robolectric the services go into ShadowServiceManager, whose
 * binder for each name then carries the stand-in under its interface descriptor, so the app's
 * asInterface finds it in the process.
 *   com.pos.service.cardreader  CardReaderServiceStandIn (MagCardReaderStandIn, IccCardReaderStandIn)
 *   com.pos.service.security    HsmStandIn
 *   com.pos.service.emvcore     EmvKernelStandIn
 *   com.pos.service.accessory   AccessoryStandIn
 */
package device;

import android.os.Binder;
import android.os.IInterface;
import android.os.ServiceManager;

public class DeviceStandIns {

    public static void register() {
        add("com.pos.service.cardreader", CardReaderServiceStandIn.INSTANCE);
        add("com.pos.service.security", HsmStandIn.INSTANCE);
        add("com.pos.service.emvcore", EmvKernelStandIn.INSTANCE);
        add("com.pos.service.accessory", AccessoryStandIn.INSTANCE);
    }

    private static void add(String name, Binder service) {
        try {
            Class.forName("org.robolectric.shadows.ShadowServiceManager")
                    .getMethod("addBinderService", String.class, Class.class, IInterface.class)
                    .invoke(null, name, service.getClass(), service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no Robolectric service registry", e);
        }
        ((Binder) ServiceManager.getService(name)).attachInterface((IInterface) service, service.getInterfaceDescriptor());
    }
}
