/*
 * Stand-in for the reader hardware used under Robolectric: the BluetoothDevice shadow that hands
 * a GATT connection to the stand-in reader together with the Handler that must carry its
 * callbacks (Robolectric's own shadow drops that Handler).
 */
package stubs.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class StandInDevice extends ShadowBluetoothDevice {
    StandInReader reader;

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
                                        int transport, int phy, Handler handler) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport, phy, handler);
        if (reader != null) {
            StandInGatt link = Shadow.extract(gatt);
            reader.onConnect(link);
            link.open(reader, callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
        }
        return gatt;
    }
}
