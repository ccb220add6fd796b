/*
 * Builds the inverter parameter screen: a ListView of ModbusItem rows chosen by the host
 * MainActivity's inverterMode, with a header of radio buttons and checkboxes above it. Tapping a
 * writable row opens EditValueActivity with that item's ID, limits and scale. The editor is
 * started through the activity with request code 4, so its result arrives in MainActivity. Each
 * header control instead writes a fixed value to one register through MainActivity.writeValue,
 * then calls saveParameters, which sends its two-write sequence to register 55. updateGUI rebuilds
 * the rows in place when the inverter type changes, reusing the list and adapter created in
 * onCreateView.
 */
package it.motive.inverterneo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import it.motive.inverterneo.adapter.CustomAdapter;
import it.motive.inverterneo.adapter.ModbusItem;

import java.util.LinkedList;
import java.util.List;

public class ParametersFragment extends Fragment {

	/**
	 * Keeps the same list instance for its whole life, so updateGUI must refill that list rather
	 * than replace it.
	 */
	CustomAdapter adapter;
	/**
	 * Filled only by loadModbusItems and null until onCreateView runs.
	 */
	public List<ModbusItem> list;
	/**
	 * These header controls are looked up in onCreateView and stay null before it.
	 */
	RadioButton radioButtonCOrigin1;
	RadioButton radioButtonCOrigin2;
	RadioButton radioButtonCOrigin3;
	RadioButton radioButtonCMode1;
	RadioButton radioButtonCMode2;
	RadioButton radioButtonCMode3;
	RadioButton radioButtonCMode4;
	RadioButton radioButtonCMode5;	
	RadioButton radioButtonVOrigin1;
	RadioButton radioButtonVOrigin2;
	RadioButton radioButtonVOrigin3;
	RadioButton radioButtonVOrigin4;
	RadioButton radioButtonVOrigin5;
	CheckBox checkBoxFreno;
	CheckBox checkBoxRestart;
	CheckBox checkBoxFault;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The cast throws ClassCastException if any other activity hosts this fragment.
		// inverterMode is read once here to pick the first set of rows.
		MainActivity activity = (MainActivity) getActivity();
	    View layout = inflater.inflate(R.layout.fragment_parameters, container, false);
	    
	    ListView paramsListView = (ListView) layout.findViewById(R.id.paramsList);
	    
	    // The list is filled before the adapter is built so the adapter starts with the rows. Each
	    // onCreateView creates a fresh list, so rows from an earlier view are not carried over.
	    list = new LinkedList<ModbusItem>();
	    loadModbusItems(activity.inverterMode);
	    adapter = new CustomAdapter(getActivity(), R.layout.modbusrow_parameters, list);
	    
		// Inflating the header through a clone bound to AppBaseThemeParameters gives its widgets
		// that theme instead of the activity's.
		LayoutInflater headerInf = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),R.style.AppBaseThemeParameters));
		View headerLayout = headerInf.inflate(R.layout.header_params, null);		
		
		// The header is added before setAdapter, which older ListView versions require. It takes
		// position 0, so every row position in the click listener is shifted by one.
		paramsListView.addHeaderView(headerLayout);
		paramsListView.setAdapter(adapter);

		paramsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				// Tapping the header gives null here, because addHeaderView without a data object
				// stores null for it. The next check ignores that tap.
				ModbusItem card = (ModbusItem) parent.getItemAtPosition(position);
                if (card == null)
                    return;

			    // Rows typed exactly "R" are read-only and open no editor. Every full row built in
			    // loadModbusItems passes "R/W".
			    if (card.getType().compareTo("R") == 0)
					return;
				
			    // Copies each field the editor needs. TimerFragment uses the same request code 4,
			    // so only the "fragment" extra tells the two apart. Because the activity starts
			    // the editor, onActivityResult runs in MainActivity, not here.
			    Intent editVal = new Intent(getActivity(), EditValueActivity.class);
				editVal.putExtra("ID", card.getID());
				editVal.putExtra("dataType", card.getDataType());
				editVal.putExtra("Description", card.getDescription());
				editVal.putExtra("Unit", card.getMeasureUnit());
				editVal.putExtra("Value", card.getValue());
				editVal.putExtra("minValue", card.getMinValue());
				editVal.putExtra("maxValue", card.getMaxValue());
				editVal.putExtra("scaleFactor", card.getScaleFactor());
				editVal.putExtra("fragment", "Parameters");
				getActivity().startActivityForResult(editVal, 4);
			}
			});
		
		//Comanda origin radioButton
		radioButtonCOrigin1=(RadioButton) headerLayout.findViewById(R.id.RadioButtonCOrigin1);
		// The three command-origin buttons write 0, 1 or 2 to register 25 in button order. The
		// write also runs when an already checked button is clicked again, and saveParameters
		// always follows it.
		radioButtonCOrigin1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(25, 0);
				saveParameters();
			}
		});

		//Comanda origin radioButton
		radioButtonCOrigin2=(RadioButton) headerLayout.findViewById(R.id.RadioButtonCOrigin2);
		radioButtonCOrigin2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(25, 1);
				saveParameters();
			}
		});

		//Comanda origin radioButton
		radioButtonCOrigin3=(RadioButton) headerLayout.findViewById(R.id.RadioButtonCOrigin3);
		radioButtonCOrigin3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(25, 2);
				saveParameters();
			}
		});
			
		//Comanda mode radioButtonCMode1
		radioButtonCMode1=(RadioButton) headerLayout.findViewById(R.id.radioButtonCMode1);
		// The five command-mode buttons write 0 to 4 to register 29 in button order.
		radioButtonCMode1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(29, 0);
				saveParameters();
			}
		});

		//Comanda mode radioButtonCMode2
		radioButtonCMode2=(RadioButton) headerLayout.findViewById(R.id.radioButtonCMode2);
		radioButtonCMode2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(29, 1);
				saveParameters();
			}
		});

		//Comanda mode radioButtonCMode3
		radioButtonCMode3=(RadioButton) headerLayout.findViewById(R.id.radioButtonCMode3);
		radioButtonCMode3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(29, 2);
				saveParameters();
			}
		});

		//Comanda mode radioButtonCMode4
		radioButtonCMode4=(RadioButton) headerLayout.findViewById(R.id.radioButtonCMode4);
		radioButtonCMode4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(29, 3);
				saveParameters();
			}
		});

		//Comanda mode radioButtonCMode5
		radioButtonCMode5=(RadioButton) headerLayout.findViewById(R.id.radioButtonCMode5);
		radioButtonCMode5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(29, 4);
				saveParameters();
			}
		});
		
		//Velocity origin radioButtonVOrigin
		radioButtonVOrigin1=(RadioButton) headerLayout.findViewById(R.id.RadioButtonVOrigin1);
		// The five velocity-origin buttons write 0 to 4 to register 26 in button order.
		radioButtonVOrigin1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(26, 0);
				saveParameters();
			}
		});

		//Velocity origin radioButtonVOrigin
		radioButtonVOrigin2=(RadioButton) headerLayout.findViewById(R.id.RadioButtonVOrigin2);
		radioButtonVOrigin2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(26, 1);
				saveParameters();
			}
		});

		//Velocity origin radioButtonVOrigin
		radioButtonVOrigin3=(RadioButton) headerLayout.findViewById(R.id.RadioButtonVOrigin3);
		radioButtonVOrigin3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(26, 2);
				saveParameters();
			}
		});
		
		//Velocity origin radioButtonVOrigin
		radioButtonVOrigin4=(RadioButton) headerLayout.findViewById(R.id.RadioButtonVOrigin4);
		radioButtonVOrigin4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(26, 3);
				saveParameters();
			}
		});
		
		//Velocity origin radioButtonVOrigin
		radioButtonVOrigin5=(RadioButton) headerLayout.findViewById(R.id.RadioButtonVOrigin5);
		radioButtonVOrigin5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity parent = (MainActivity) getActivity();
				parent.writeValue(26, 4);
				saveParameters();
			}
		});
		
		checkBoxFreno=(CheckBox) headerLayout.findViewById(R.id.CheckBoxFreno);
		checkBoxFreno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox cb = (CheckBox) view;
				// onClick runs after the toggle, so isChecked is already the new state. Checked
				// writes 0x2354 to register 20, unchecked writes 0.
				boolean isChecked = cb.isChecked();
				MainActivity parent = (MainActivity) getActivity();

				if (isChecked) {
					parent.writeValue(20, 0x2354);
				} else {
					parent.writeValue(20, 0);
				}
				
				saveParameters();
			}
		});

		checkBoxRestart=(CheckBox) headerLayout.findViewById(R.id.CheckBoxRestart);
		checkBoxRestart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox cb = (CheckBox) view;
				// Register 23 gets 1 when checked and 0 when cleared.
				boolean isChecked = cb.isChecked();
				MainActivity parent = (MainActivity) getActivity();

				if (isChecked) {
					parent.writeValue(23, 0x01);
				} else {
					parent.writeValue(23, 0);
				}
				
				saveParameters();
			}
		});

		checkBoxFault=(CheckBox) headerLayout.findViewById(R.id.CheckBoxFault);
		checkBoxFault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox cb = (CheckBox) view;
				boolean isChecked = cb.isChecked();
				MainActivity parent = (MainActivity) getActivity();

				if (isChecked) {
					// 0x27 is register 39; it gets 1 when checked and 0 when cleared.
					parent.writeValue(0x27, 0x01);
				} else {
					parent.writeValue(0x27, 0);
				}
				saveParameters();
			}
		});
		
		return layout;
	}
	
	/**
	 * Appends rows in display order without clearing the list, so callers must start from an empty
	 * list or rows repeat. Single-argument items start each group. The other rows all pass "R/W"
	 * and 0x01 and differ by register, text, unit, limits and scale. For example, inverterType 3
	 * adds internal pressure in bar at scale 100, the ModResetUnit3 text, and the pressure rows in
	 * bar at scale 100.
	 */
	private void loadModbusItems(int inverterType) {

		list.add(new ModbusItem(getString(R.string.PMotorData)));
		
		list.add(new ModbusItem("R/W", 0x01, 0x06, getString(R.string.PNomPower), "kW", 0, 9, 2200, 100));
		list.add(new ModbusItem("R/W", 0x01, 0x07, getString(R.string.PNomVoltage), "V", 0, 180, 460, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x08, getString(R.string.PNomCurrent), "A", 0, 6, 450, 10));
		list.add(new ModbusItem("R/W", 0x01, 0x09, getString(R.string.PNomFreq), "Hz", 0, 50, 60, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0A, getString(R.string.PNomRPM), "rpm", 0, 350, 5950, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0B, getString(R.string.PNomCosfi), "", 0, 50, 95, 100));
		list.add(new ModbusItem("R/W", 0x01, 0x26, getString(R.string.PMagnPerc), "%", 0, 70, 120, 1));

		list.add(new ModbusItem(getString(R.string.PAppData)));

		list.add(new ModbusItem("R/W", 0x01, 0x0D, getString(R.string.PMaxSpeed),  getString(R.string.PMaxSpeedUnit), 0, 2, 200, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0E, getString(R.string.PMinSpeed), getString(R.string.PMinSpeedUnit), 0, 0, 127, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0F, getString(R.string.PAccel), getString(R.string.seconds), 0, 1, 999, 10));
		list.add(new ModbusItem("R/W", 0x01, 0x10, getString(R.string.PDecel), getString(R.string.seconds), 0, 1, 999, 10));
		list.add(new ModbusItem("R/W", 0x01, 0x11, getString(R.string.PAbsLimit), "%in", 0, 100, 200, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x12, getString(R.string.PRotaionSense),"", 0, 0, 1, 1));
		
		list.add(new ModbusItem("R/W", 0x01, 0x13, getString(R.string.PInternalSpeed),"RPM", 0, 0, 65535, 1));
		
		// Types 0 and 1 get no internal pressure row. Any type above 4 falls to default and gets
		// the same psi row at scale 1000 as type 2.
		if (inverterType>1) {
			switch (inverterType){
				case 0x02:
					list.add(new ModbusItem("R/W", 0x01, 0x3C, getString(R.string.PInternalPressure), "psi", 0, 0, 32767, 1000));
					break;
				case 0x03:
					list.add(new ModbusItem("R/W", 0x01, 0x3C, getString(R.string.PInternalPressure), "bar", 0, 0, 32767, 100));
					break;
				case 0x04:
					list.add(new ModbusItem("R/W", 0x01, 0x3C, getString(R.string.PInternalPressure), "bar", 0, 0, 32767, 10));
					break;
				default:
					list.add(new ModbusItem("R/W", 0x01, 0x3C, getString(R.string.PInternalPressure), "psi", 0, 0, 32767, 1000));
					}
		}

		list.add(new ModbusItem("R/W", 0x01, 0x15, getString(R.string.PBrakeVoltage), "0=104V 1=180V", 0, 0, 1, 1));
		
		list.add(new ModbusItem("R/W", 0x01, 0x18, getString(R.string.PRebootWait), getString(R.string.seconds), 0, 1, 999, 1));

		list.add(new ModbusItem("R/W", 0x01, 0x1B, getString(R.string.PHighRSens), getString(R.string.PHighRSensUnit), 0, 0, 9999, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x1C, getString(R.string.PLowRSens), getString(R.string.PLowRSensUnit), 0, 0, 999, 1));
		
		list.add(new ModbusItem("R/W", 0x01, 0x1E, getString(R.string.PPFactor), "", 0, 0, 100, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x1F, getString(R.string.PIFactor), "", 0, 1, 100, 1));
		
		// Only the unit text varies. Types 2, 3 and 4 each get their own unit, while 0, 1 and any
		// other value use ModResetUnit1.
		switch (inverterType) {
	    	case 0x00:
				list.add(new ModbusItem("R/W", 0x01, 0x38, getString(R.string.ModReset), getString(R.string.ModResetUnit1), 0, 0, 65535, 1));
	    		break;
	    	case 0x01:
				list.add(new ModbusItem("R/W", 0x01, 0x38, getString(R.string.ModReset), getString(R.string.ModResetUnit1), 0, 0, 65535, 1));
	    		break;
	    	case 0x02:
				list.add(new ModbusItem("R/W", 0x01, 0x38, getString(R.string.ModReset), getString(R.string.ModResetUnit2), 0, 0, 65535, 1));
	    		break;
	    	case 0x03:
				list.add(new ModbusItem("R/W", 0x01, 0x38, getString(R.string.ModReset), getString(R.string.ModResetUnit3), 0, 0, 65535, 1));
	    		break;
	    	case 0x04:
				list.add(new ModbusItem("R/W", 0x01, 0x38, getString(R.string.ModReset), getString(R.string.ModResetUnit4), 0, 0, 65535, 1));
	    		break;
	    	default:
				list.add(new ModbusItem("R/W", 0x01, 0x38, getString(R.string.ModReset), getString(R.string.ModResetUnit1), 0, 0, 65535, 1));
				break;
		}
		
		list.add(new ModbusItem("R/W", 0x01, 0x23, getString(R.string.MinAnalogIN420mA), "mA", 0, 10, 120, 10));
	    list.add(new ModbusItem("R/W", 0x01, 0x24, getString(R.string.MaxAnalogIN420mA), "mA", 0, 50, 300, 10));

		// This block is limited to types 2 to 4. A type such as 5 therefore gets the internal
		// pressure row above but none of these rows.
		if (inverterType == 0x02 || inverterType == 0x03 || inverterType == 0x04) {
			list.add(new ModbusItem("R/W", 0x01, 0x3E, getString(R.string.PressureReachTime), getString(R.string.seconds), 0, 5, 300, 1));
			
			// Units and scale follow the internal pressure row: 2 gives psi at 1000, 3 gives bar
			// at 100, and 4 gives bar at 10.
			switch (inverterType){
				case 0x02:
					list.add(new ModbusItem("R/W", 0x01, 0x3D, getString(R.string.PressureHysteresis), "psi", 0, 1, 200, 1000));
					list.add(new ModbusItem("R/W", 0x01, 0x3B, getString(R.string.PressureRange), "psi", 0, 0, 16000, 1000));
					list.add(new ModbusItem("R/W", 0x01, 0x67, getString(R.string.MaxPressureLimit), "psi", 0, 0, 16000, 1000));
					break;
				case 0x03:
					list.add(new ModbusItem("R/W", 0x01, 0x3D, getString(R.string.PressureHysteresis), "bar", 0, 1, 200, 100));
					list.add(new ModbusItem("R/W", 0x01, 0x3B, getString(R.string.PressureRange), "bar", 0, 0, 16000, 100));
					list.add(new ModbusItem("R/W", 0x01, 0x67, getString(R.string.MaxPressureLimit), "bar", 0, 0, 16000, 100));
					break;
				case 0x04:
					list.add(new ModbusItem("R/W", 0x01, 0x3D, getString(R.string.PressureHysteresis), "bar", 0, 1, 200, 10));
					list.add(new ModbusItem("R/W", 0x01, 0x3B, getString(R.string.PressureRange), "bar", 0, 0, 16000, 10));
					list.add(new ModbusItem("R/W", 0x01, 0x67, getString(R.string.MaxPressureLimit), "bar", 0, 0, 16000, 10));
					break;
				default:
					list.add(new ModbusItem("R/W", 0x01, 0x3D, getString(R.string.PressureHysteresis), "psi", 0, 1, 200, 1000));
					list.add(new ModbusItem("R/W", 0x01, 0x3B, getString(R.string.PressureRange), "psi", 0, 0, 16000, 1000));
					list.add(new ModbusItem("R/W", 0x01, 0x67, getString(R.string.MaxPressureLimit), "psi", 0, 0, 16000, 1000));
					}
			// Added for every pressure type, after the type-specific rows.
			list.add(new ModbusItem("R/W", 0x01, 0x3F, getString(R.string.EmptyStopPower), "%", 0, 0, 100, 1));
		
		}
	}

	
	// Aggiorno la grafica in maniera dinamica
	public void updateGUI(int inverterType) {

		// Empties and refills the same list object the adapter holds, then tells the adapter to
		// redraw. It must run after onCreateView, since list and adapter are null before that. The
		// fragment must still be attached, because loadModbusItems calls getString.
		list.clear();
		loadModbusItems(inverterType);
		adapter.notifyDataSetChanged();
	}

	
	//Utilizzato per rendere permanenti i comandi
	private void saveCommands() {
		
		MainActivity parent = (MainActivity) getActivity();
		// Writes 1 to register 111 through the host activity.
		parent.writeValue(111, 1);
	}
	
	//Utilizzato per rendere permanenti i parametri
	private void saveParameters() {

		// After every header change, sends 0x01 and then 0x021D to register 55, in that order.
		// TimerFragment sends the same pair to 0x37, which is also register 55.
		MainActivity parent = (MainActivity) getActivity();
		// Salva Parametri
		parent.writeValue(55, 0x01);
		parent.writeValue(55, 0x021D);
	}
}
