/*
 * Runs MainActivity under Robolectric against an Inverter object whose register map answers the
 * app's Modbus frames through UartGattShadow. Its replies and the connection notice arrive as
 * tasks posted to the main looper, so each test idles the looper or calls Bench.seconds before
 * asserting on views and fields.
 */
package it.motive.inverterneo;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import it.motive.inverterneo.adapter.SectionsPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import standin.Inverter;
import standin.UartGattShadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UartGattShadow.class)
public class MainActivityTest {

	@Test
	public void startShowsFivePagesAndSwipingRecoloursTheBars() {
		MainActivity activity = Bench.start(new Inverter());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("Monitor", activity.getTitle().toString());
		// Index 3 is the Timer page, and the swipe must change both the title and the status bar
		// colour to R.color.timer_sbar.
		Bench.page(activity, 3);
		assertEquals("Timer", activity.getTitle().toString());
		assertEquals(activity.getResources().getColor(R.color.timer_sbar), activity.getWindow().getStatusBarColor());
	}

	@Test
	public void connectListsStoredNamesConnectsAndDisconnects() {
		MainActivity activity = Bench.start(new Inverter());
		// A stored name for Inverter.ADDRESS is what the device dialog lists, not the device's own
		// name, HMSoft.
		new ModbusFragment().saveDeviceNameMACArray(new String[]{"Pump 1"}, new String[]{Inverter.ADDRESS}, activity);
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pump 1", devices.getListView().getAdapter().getItem(0));
		shadowOf(devices).clickOnItem(0);
		// Runs the posted connection notice, so the connected fields can be checked.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.mConnected);
		assertEquals(Inverter.ADDRESS, activity.mConnectedDeviceAddress);
		assertEquals("Pump 1", activity.mConnectedDeviceName);
		assertTrue(Bench.shows(activity.getWindow().getDecorView(), "Connected to Pump 1"));

		shadowOf(activity).clickMenuItem(R.id.action_disconnect);
		ShadowLooper.idleMainLooper();
		assertFalse(activity.mConnected);
		assertNull(activity.mConnectedDeviceAddress);
		assertNull(activity.mConnectedDeviceName);
	}

	@Test
	public void connectWithNothingPairedTellsSo() {
		MainActivity activity = Bench.start(new Inverter());
		// Empties the bonded set after start, so connect opens no list dialog and only shows a
		// message.
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Bench.shows(activity.getWindow().getDecorView(), "No paired Bluetooth device"));
	}

	@Test
	public void monitorShowsRowsGaugesAndIconsFromTheInverter() {
		Inverter inverter = new Inverter();
		MainActivity activity = Bench.connect(inverter);
		MonitorFragment monitor = (MonitorFragment) SectionsPagerAdapter.monfragment;
		// Row 0 is register 0x51 as is (750 W) and row 4 is 0x55 at 0.01 (82 gives 0.82); the
		// gauges take 0x50 as 1450 rpm and 0x52 at 0.1 A (37 gives 3.7).
		assertEquals(750.0, monitor.list.get(0).getValue(), 0);
		assertEquals(0.82, monitor.list.get(4).getValue(), 1e-9);
		assertEquals(1450f, monitor.mGaugeViewSpeed.mTargetValue, 0);
		assertEquals(3.7f, monitor.mGaugeViewCurrent.mTargetValue, 1e-6);
		assertEquals(View.VISIBLE, monitor.imageMotor.getVisibility());
		assertEquals(View.VISIBLE, monitor.imageCW.getVisibility());
		assertEquals(View.INVISIBLE, monitor.imageAlarm.getVisibility());

		// Status 0x10 in place of 0x23 hides the motor icon and shows the alarm. One Bench second
		// is enough for this and the 1200 W power to appear.
		inverter.registers[0x56] = 0x10;
		inverter.registers[0x51] = 1200;
		Bench.seconds(1);
		assertEquals(View.INVISIBLE, monitor.imageMotor.getVisibility());
		assertEquals(View.VISIBLE, monitor.imageAlarm.getVisibility());
		assertEquals(1200.0, monitor.list.get(0).getValue(), 0);
	}

	@Test
	public void inverterModeRebuildsParameterRowsAndTheSpeedGauge() {
		Inverter inverter = new Inverter();
		MainActivity activity = Bench.connect(inverter);
		// On the Commands page both neighbours, Monitor and Parameters, are built.
		Bench.page(activity, 1);
		ParametersFragment parameters = (ParametersFragment) SectionsPagerAdapter.pfragment;
		int speedRows = parameters.list.size();
		// Register 29 holds the mode that the mode radio buttons write. Mode 3 adds six parameter
		// rows and makes the speed gauge read bar with two decimals and scale end 20.
		inverter.registers[29] = 3;
		inverter.registers[0x3B] = 1500;
		Bench.seconds(2);
		assertEquals(3, activity.inverterMode);
		assertEquals(1500, activity.Par64);
		assertEquals(speedRows + 6, parameters.list.size());
		// Editing the empty stop power row leaves the analog input minimum (0x23) as it was.
		inverter.registers[0x23] = 40;
		// List positions run one ahead of list indices, so position list.size() is the last row.
		Bench.edit(activity, R.id.paramsList, parameters.list.size(), "30");
		assertEquals(40, inverter.registers[0x23]);
		MonitorFragment monitor = (MonitorFragment) SectionsPagerAdapter.monfragment;
		assertEquals("bar", monitor.mGaugeViewSpeed.mTextUnit);
		assertEquals(2, monitor.mGaugeViewSpeed.nciph);
		assertEquals(20f, monitor.mGaugeViewSpeed.mScaleEndValue, 0);
	}

	@Test
	public void diagnosticItemAddsRowsToTheNextMonitorPage() {
		MainActivity activity = Bench.start(new Inverter());
		shadowOf(activity).clickMenuItem(R.id.action_diagnostic);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("communicationDiagnostic", false));
		// A fresh activity reads the stored flag when it is created, and the static monfragment
		// now refers to its monitor.
		Robolectric.setupActivity(MainActivity.class);
		assertEquals(6 + 12, ((MonitorFragment) SectionsPagerAdapter.monfragment).list.size());
	}

	@Test
	public void crcIsModbusCrc16LowByteFirst() {
		// The Modbus CRC-16 of 01 03 00 00 00 01 is 0x0A84, sent low byte first as 0x84 0x0A.
		assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 1, (byte) 0x84, 0x0A}, MainActivity.frame(1, 3, 0, 0, 0, 1));
	}

	@Test
	public void badCrcExceptionAndSilenceChangeNothingAndTheLinkGoesOn() {
		final String[] fault = {null};
		Inverter inverter = new Inverter() {
			@Override
			public byte[] answer(byte[] frame) {
				byte[] answer = super.answer(frame);
				// Flipping one bit spoils the CRC, 0x83 with code 4 is an exception reply to a
				// read, and null makes UartGattShadow post no reply.
				if ("crc".equals(fault[0])) answer[answer.length - 1] ^= 1;
				if ("exception".equals(fault[0])) return MainActivity.frame(1, 0x83, 4);
				return "silent".equals(fault[0]) ? null : answer;
			}
		};
		Bench.connect(inverter);
		MonitorFragment monitor = (MonitorFragment) SectionsPagerAdapter.monfragment;
		inverter.registers[0x51] = 999;
		for (String each : new String[]{"crc", "exception", "silent"}) {
			fault[0] = each;
			Bench.seconds(2);
			assertEquals(each, 750.0, monitor.list.get(0).getValue(), 0);
		}
		fault[0] = null;
		// Once the faults stop, twelve clean seconds must bring in 999, so the faults do not stop
		// the readings for good.
		Bench.seconds(12);
		assertEquals(999.0, monitor.list.get(0).getValue(), 0);
	}
}
