/*
 * Checks which register writes each row, radio button and checkbox on the Commands, Parameters,
 * Timer and Modbus pages sends, read from the Inverter's writes list as address=value strings in
 * order. Parameter, timer and Modbus changes are each expected to be followed by 55=1 then 55=541.
 * A command is followed by 111=1 instead, and the BLE baud buttons reach only the module.
 */
package it.motive.inverterneo;

import android.widget.EditText;
import android.widget.ListView;

import it.motive.inverterneo.adapter.ModbusItem;
import it.motive.inverterneo.adapter.SectionsPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Inverter;
import standin.UartGattShadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UartGattShadow.class)
public class PagesTest {

	@Test
	public void commandRowWritesThenConfirmsTheCommand() {
		Inverter inverter = new Inverter();
		MainActivity activity = Bench.connect(inverter);
		Bench.page(activity, 1);
		Bench.edit(activity, R.id.commandsList, 2, "1500");
		// Row position 2 writes 1500 to register 4, then 1 to register 111, with no 55 pair.
		assertEquals(Arrays.asList("4=1500", "111=1"), inverter.writes);
	}

	@Test
	public void parameterRowWritesRawValueAndSavesThenReadsItBack() {
		Inverter inverter = new Inverter();
		MainActivity activity = Bench.connect(inverter);
		Bench.page(activity, 2);
		// The group titles "Motor data" and "Application data" open no editor.
		ListView rows = (ListView) activity.findViewById(R.id.paramsList);
		for (int title : new int[] {1, 9}) {
			assertTrue(((ModbusItem) rows.getItemAtPosition(title)).isGroupHeader());
			rows.performItemClick(null, title, 0);
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
		}
		// 1.15 * 100 is 114.99999999999999 in binary; the raw value is still 115.
		Bench.edit(activity, R.id.paramsList, 2, "1.15");
		// Raw 115 goes to register 6 before the save pair. Two seconds later list index 1, at
		// position 2, reads it back at 0.01 per unit.
		assertEquals(Arrays.asList("6=115", "55=1", "55=541"), inverter.writes);
		Bench.seconds(2);
		assertEquals(1.15, ((ParametersFragment) SectionsPagerAdapter.pfragment).list.get(1).getValue(), 1e-9);
	}

	@Test
	public void parameterHeaderControlsWriteTheirValueThenSave() {
		Inverter inverter = new Inverter();
		MainActivity activity = Bench.connect(inverter);
		Bench.page(activity, 2);
		// Each entry is view id, register and value. CheckBoxFreno is clicked twice: checking it
		// writes 0x2354 to register 20 and unchecking it writes 0.
		int[][] controls = {{R.id.RadioButtonCOrigin1, 25, 0}, {R.id.RadioButtonCOrigin2, 25, 1}, {R.id.RadioButtonCOrigin3, 25, 2},
				{R.id.radioButtonCMode1, 29, 0}, {R.id.radioButtonCMode2, 29, 1}, {R.id.radioButtonCMode3, 29, 2},
				{R.id.radioButtonCMode4, 29, 3}, {R.id.radioButtonCMode5, 29, 4},
				{R.id.RadioButtonVOrigin1, 26, 0}, {R.id.RadioButtonVOrigin2, 26, 1}, {R.id.RadioButtonVOrigin3, 26, 2},
				{R.id.RadioButtonVOrigin4, 26, 3}, {R.id.RadioButtonVOrigin5, 26, 4},
				{R.id.CheckBoxFreno, 20, 0x2354}, {R.id.CheckBoxRestart, 23, 1}, {R.id.CheckBoxFault, 39, 1}, {R.id.CheckBoxFreno, 20, 0}};
		List<String> expected = new ArrayList<String>();
		for (int[] control : controls) {
			Bench.click(activity, control[0]);
			// Every control adds its write plus the save pair, so 17 controls give 51 entries.
			expected.addAll(Arrays.asList(control[1] + "=" + control[2], "55=1", "55=541"));
		}
		assertEquals(expected, inverter.writes);
	}

	@Test
	public void timerClockIsWrittenAsTwoRegistersAndTheBoxEnablesTheTimer() {
		Inverter inverter = new Inverter();
		MainActivity activity = Bench.connect(inverter);
		Bench.page(activity, 3);
		// The editor opened from the timer row carries "Timer" in its "fragment" extra.
		EditValueActivity editor = Bench.edit(activity, R.id.timerList, 1, "86400");
		assertEquals("Timer", editor.getIntent().getStringExtra("fragment"));
		Bench.click(activity, R.id.CheckBoxTimer);
		// 86400 needs more than 16 bits: 1 * 65536 + 20864 gives 36=1 then 37=20864. The timer box
		// then writes 54=1 with its own save pair.
		assertEquals(Arrays.asList("36=1", "37=20864", "55=1", "55=541", "54=1", "55=1", "55=541"), inverter.writes);
		Bench.seconds(2);
		assertEquals(86400.0, ((TimerFragment) SectionsPagerAdapter.tfragment).list.get(0).getValue(), 0);
	}

	@Test
	public void modbusRowsAndRadioButtonsWriteThenSave() {
		Inverter inverter = new Inverter();
		MainActivity activity = Bench.connect(inverter);
		Bench.page(activity, 4);
		// Position 1 writes register 22, CModbus2 writes 2 to register 40 and BR4 writes 3 to
		// register 41, each followed by the save pair.
		Bench.edit(activity, R.id.modbusList, 1, "5");
		Bench.click(activity, R.id.RadioButtonCModbus2);
		Bench.click(activity, R.id.RadioButtonBR4);
		assertEquals(Arrays.asList("22=5", "55=1", "55=541", "40=2", "55=1", "55=541", "41=3", "55=1", "55=541"), inverter.writes);
	}

	@Test
	public void bleBaudButtonsSetTheModuleAlone() {
		Inverter inverter = new Inverter();
		MainActivity activity = Bench.connect(inverter);
		Bench.page(activity, 4);
		// These buttons send AT+BAUD to the module, which the Inverter parses into baudCode, and
		// no register is written.
		Bench.click(activity, R.id.RadioButtonBLEBR2);
		assertEquals(2, inverter.baudCode);
		Bench.click(activity, R.id.RadioButtonBLEBR1);
		assertEquals(1, inverter.baudCode);
		assertTrue(inverter.writes.isEmpty());
	}

	@Test
	public void deviceNameIsStoredForTheConnectedAddressAndListed() {
		MainActivity activity = Bench.connect(new Inverter());
		Bench.page(activity, 4);
		EditText name = (EditText) activity.findViewById(R.id.editTextDeviceName);
		// A second name for the same address replaces the first, so one address and one name are
		// stored, and the dialog lists the latest.
		for (String each : new String[]{"Pump 7", "Pump 8"}) {
			name.setText(each);
			Bench.click(activity, R.id.apply_name_button);
		}
		ModbusFragment store = new ModbusFragment();
		assertArrayEquals(new String[]{Inverter.ADDRESS}, store.loadMACsArray(activity));
		assertArrayEquals(new String[]{"Pump 8"}, store.loadDeviceNamesArray(activity));
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		assertEquals("Pump 8", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
	}

	@Test
	public void deviceNameWithoutALinkAlertsAndStoresNothing() {
		MainActivity activity = Bench.start(new Inverter());
		Bench.page(activity, 4);
		((EditText) activity.findViewById(R.id.editTextDeviceName)).setText("Pump 7");
		// Without a link, applying the name only alerts "Not connected".
		Bench.click(activity, R.id.apply_name_button);
		assertTrue(Bench.shows(activity.getWindow().getDecorView(), "Not connected"));
		assertEquals(0, new ModbusFragment().loadMACsArray(activity).length);
	}
}
