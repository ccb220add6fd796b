/*
 * Stand-in for the inverter and its BLE serial module, which can't be had here: a register map
 * that answers Modbus RTU frames (0x03, 0x06, 0x10, slave 1, CRC checked) and the module's
 * AT+BAUD<n> command. pair() pairs it with the app under Robolectric; UartGattShadow carries the
 * frames. Not part of the app.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import it.motive.inverterneo.MainActivity;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Inverter {

	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String NAME = "HMSoft";

	public final int[] registers = new int[0x100];
	// Every register write, as "address=value", in the order it came.
	public final List<String> writes = new ArrayList<String>();
	public int baudCode;

	public Inverter() {
		registers[0x51] = 750;   // power, W
		registers[0x53] = 230;   // voltage, V
		registers[0x57] = 500;   // frequency, 0.1 Hz
		registers[0x54] = 41;    // temperature, C
		registers[0x55] = 82;    // cos phi, 0.01
		registers[0x50] = 1450;  // speed, rpm
		registers[0x52] = 37;    // current, 0.1 A
		registers[0x56] = 0x23;  // motor, CW, power
		registers[0x06] = 75;    // nominal power, 0.01 kW
		registers[0x07] = 400;   // nominal voltage, V
		registers[0x08] = 17;    // nominal current, 0.1 A
		registers[0x09] = 50;    // nominal frequency, Hz
		registers[0x0A] = 1400;  // nominal speed, rpm
		registers[0x16] = 1;     // RS485 address
		registers[0x22] = 1;     // Modbus address
	}

	/**
	 * The answer to one frame as the device gives it, or null where it stays silent (bad CRC,
	 * another slave).
	 */
	public byte[] answer(byte[] frame) {
		String text = new String(frame, StandardCharsets.US_ASCII);
		if (text.startsWith("AT+BAUD")) {
			baudCode = Integer.parseInt(text.substring(7));
			return ("OK+Set:" + baudCode).getBytes(StandardCharsets.US_ASCII);
		}
		int n = frame.length;
		if (n < 8 || frame[0] != 1 || MainActivity.crc16(frame, n - 2) != ((frame[n - 2] & 0xFF) | (frame[n - 1] & 0xFF) << 8))
			return null;
		int function = frame[1] & 0xFF, address = word(frame, 2), count = word(frame, 4);
		switch (function) {
		case 0x03:
			if (address + count > registers.length) return MainActivity.frame(1, function | 0x80, 2);
			int[] out = new int[3 + 2 * count];
			out[0] = 1;
			out[1] = 3;
			out[2] = 2 * count;
			for (int i = 0; i < count; i++) {
				out[3 + 2 * i] = registers[address + i] >> 8;
				out[4 + 2 * i] = registers[address + i] & 0xFF;
			}
			return MainActivity.frame(out);
		case 0x06:
			if (address >= registers.length) return MainActivity.frame(1, function | 0x80, 2);
			write(address, count);
			return frame.clone();
		case 0x10:
			if (address + count > registers.length) return MainActivity.frame(1, function | 0x80, 2);
			for (int i = 0; i < count; i++) write(address + i, word(frame, 7 + 2 * i));
			return MainActivity.frame(1, 0x10, address >> 8, address, count >> 8, count);
		default:
			return MainActivity.frame(1, function | 0x80, 1);
		}
	}

	private void write(int address, int value) {
		registers[address] = value;
		writes.add(address + "=" + value);
	}

	private static int word(byte[] frame, int at) {
		return (frame[at] & 0xFF) << 8 | (frame[at + 1] & 0xFF);
	}

	/**
	 * Makes this the one paired device; a GATT connection to it finds the module's UART service
	 * and connects.
	 */
	public BluetoothDevice pair() {
		UartGattShadow.inverter = this;
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				final ShadowBluetoothGatt module = shadowOf(gatt);
				BluetoothGattService service = new BluetoothGattService(
						UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
				BluetoothGattCharacteristic uart = new BluetoothGattCharacteristic(
						UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
						BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
								| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
						BluetoothGattCharacteristic.PERMISSION_WRITE);
				uart.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(uart);
				module.addDiscoverableService(service);
				module.allowCharacteristicNotification(uart);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						module.notifyConnection(ADDRESS);
					}
				});
			}
		});
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		return device;
	}
}
