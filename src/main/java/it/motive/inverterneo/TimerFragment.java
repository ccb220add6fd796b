/*
 * Builds the timer screen: a fixed list of eleven writable ModbusItem rows, one clock setting and
 * five on/off minute pairs, under a themed header with one enable checkbox. Tapping a row opens
 * EditValueActivity with the same extras and request code 4 as ParametersFragment, tagged "Timer".
 * The checkbox writes 1 or 0 to register 0x36. It then sends 0x37 the same two-value sequence that
 * ParametersFragment.saveParameters sends to register 55.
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
import android.widget.TextView;

import it.motive.inverterneo.adapter.CustomAdapter;
import it.motive.inverterneo.adapter.ModbusItem;

import java.util.LinkedList;
import java.util.List;

public class TimerFragment extends Fragment {

	long timeinms = 0L;

	public List<ModbusItem> list;
	CustomAdapter adapter;
	CheckBox checkBoxTimer;
	TextView TTime; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    View layout = inflater.inflate(R.layout.fragment_timer, container, false);

	    ListView timerListView = (ListView) layout.findViewById(R.id.timerList);
	    
	    //Lista dei parametri nel pannello timer
		list = new LinkedList<ModbusItem>();
		
		// The clock row passes 0x02 where the other rows pass 0x01. Its maximum, 4294967295, is
		// the largest unsigned 32-bit value. The minute rows stop at 1439, which is 23:59 counted
		// from midnight.
		list.add(new ModbusItem("R/W", 0x02, 0x0024, getString(R.string.TClockSetting), getString(R.string.seconds), 0, 0, 4294967295L, 1));
		// Registers 0x2C to 0x35 alternate on and off instants for slots 0 to 4.
		list.add(new ModbusItem("R/W", 0x01, 0x002C, getString(R.string.TOnInstant0), getString(R.string.minutes), 0, 0, 1439, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x002D, getString(R.string.TOffInstant0), getString(R.string.minutes), 0, 0, 1439, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x002E, getString(R.string.TOnInstant1), getString(R.string.minutes), 0, 0, 1439, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x002F, getString(R.string.TOffInstant1), getString(R.string.minutes), 0, 0, 1439, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0030, getString(R.string.TOnInstant2), getString(R.string.minutes), 0, 0, 1439, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0031, getString(R.string.TOffInstant2), getString(R.string.minutes), 0, 0, 1439, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0032, getString(R.string.TOnInstant3), getString(R.string.minutes), 0, 0, 1439, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0033, getString(R.string.TOffInstant3), getString(R.string.minutes), 0, 0, 1439, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0034, getString(R.string.TOnInstant4), getString(R.string.minutes), 0, 0, 1439, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0035, getString(R.string.TOffInstant4), getString(R.string.minutes), 0, 0, 1439, 1));
		
		LayoutInflater headerInf = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),R.style.AppBaseThemeTimer));
		View headerLayout = headerInf.inflate(R.layout.header_timer, null);
		
		// The header sits at position 0 ahead of the rows, so tapping it yields a null item, which
		// the listener ignores.
		timerListView.addHeaderView(headerLayout);
	
		adapter = new CustomAdapter(getActivity(), R.layout.modbusrow_timer, list);
		timerListView.setAdapter(adapter);
		
		timerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				ModbusItem card = (ModbusItem) parent.getItemAtPosition(position);
                if (card == null)
                    return;

			    if (card.getType().compareTo("R") == 0)
					return;
				
			    Intent editVal = new Intent(getActivity(), EditValueActivity.class);
				editVal.putExtra("ID", card.getID());
				editVal.putExtra("dataType", card.getDataType());
				editVal.putExtra("Description", card.getDescription());
				editVal.putExtra("Unit", card.getMeasureUnit());
				editVal.putExtra("Value", card.getValue());
				editVal.putExtra("minValue", card.getMinValue());
				editVal.putExtra("maxValue", card.getMaxValue());
				editVal.putExtra("scaleFactor", card.getScaleFactor());
				// Only this extra differs from the request ParametersFragment sends with the same
				// code 4.
				editVal.putExtra("fragment", "Timer");
				getActivity().startActivityForResult(editVal, 4);
			}
			});
		
		//Check timer abilitazione orario
		checkBoxTimer = (CheckBox) headerLayout.findViewById(R.id.CheckBoxTimer);
		checkBoxTimer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CheckBox cb = (CheckBox) view;
				// onClick runs after the toggle, so isChecked is the new state: 1 goes to register
				// 0x36 when checked, 0 when cleared.
				boolean isChecked = cb.isChecked();
				MainActivity parent = (MainActivity) getActivity();

				if (isChecked) {
					// Abilita timer
					parent.writeValue(0x0036, 0x01);
				} else {
					// Disabilita timer
					parent.writeValue(0x0036, 0x00);
				}
				// 0x37 is register 55. Writing 0x01 then 0x021D repeats
				// ParametersFragment.saveParameters and runs after both branches.
				parent.writeValue(0x37, 0x01);
				parent.writeValue(0x37, 0x021D);
			}
		});
		return layout;
	}
}
