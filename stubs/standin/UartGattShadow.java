/*
 * Stand-in for the BLE module's UART link under Robolectric: a BluetoothGatt shadow that hands
 * each frame the app writes to the stand-in Inverter and sends its answer back through
 * onCharacteristicChanged, as the module's notifications do. Not part of the app.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class UartGattShadow extends ShadowBluetoothGatt {

	static Inverter inverter;

	@RealObject
	private BluetoothGatt gatt;

	@Implementation
	@Override
	protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
		final byte[] answer = inverter.answer(characteristic.getValue());
		if (answer != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					characteristic.setValue(answer);
					getGattCallback().onCharacteristicChanged(gatt, characteristic);
				}
			});
		}
		return true;
	}
}
