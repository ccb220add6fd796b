/*
 * Builds the Modbus settings screen: a list of two rows below a header of radio buttons and a
 * device-name field. Tapping a row opens EditValueActivity with that row's data, and the result
 * goes to the hosting activity under request code 4. Most header radio buttons write a fixed value
 * through MainActivity.writeValue and then call saveParameters; the two baud-rate buttons call
 * setDeviceBaudRate instead. The name button stores a name for the connected device's address in
 * two parallel string arrays. These arrays are kept in the DeviceNameMAC shared preferences and
 * are read and written by the three helper methods at the end.
 */
package it.motive.inverterneo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import it.motive.inverterneo.adapter.CustomAdapter;
import it.motive.inverterneo.adapter.ModbusItem;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.LinkedList;
import java.util.List;

public class ModbusFragment extends Fragment {

	CustomAdapter adapter;
	public List<ModbusItem> list;

	RadioButton radioButtonCModbus0;
	RadioButton radioButtonCModbus1;
	RadioButton radioButtonCModbus2;
	RadioButton radioButtonBR1;
	RadioButton radioButtonBR2;
	RadioButton radioButtonBR3;
	RadioButton radioButtonBR4;
	RadioButton radioButtonBLEBR1;
	RadioButton radioButtonBLEBR2;
	EditText editTextDeviceName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_modbus, container, false);
		ListView listView = (ListView) view.findViewById(R.id.modbusList);

		// The rows are rebuilt from scratch each time the view is created, so values shown in them
		// start from what the constructors set here.
		list = new LinkedList<ModbusItem>();
		list.add(new ModbusItem("R/W", 1, 22, getString(R.string.RS485Code), "", 1, 1, 35, 1));
		list.add(new ModbusItem("R/W", 1, 34, getString(R.string.ModModbusCode), "", 1, 1, 127, 1));
		// The header is inflated through an inflater cloned with the Modbus theme, so its widgets
		// take that style instead of the activity's.
		View listHeader = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), 
				R.style.AppBaseThemeModbus)).inflate(R.layout.header_modbus, null);
		// As a header it takes position 0, so list positions are one higher than indexes into the
		// list of items.
		listView.addHeaderView(listHeader);

		adapter = new CustomAdapter(getActivity(), R.layout.modbusrow_modbus, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ModbusItem tmpItem = (ModbusItem) parent.getItemAtPosition(position);
				// A tap on the header returns null here, because it was added without data. Rows
				// whose type is R are also ignored, so only writable rows open the editor.
				if(tmpItem==null){return;}
				if(tmpItem.getType().compareTo("R")==0)return;

				final Intent intent = new Intent(getActivity(), EditValueActivity.class);
				intent.putExtra("ID", tmpItem.getID());
				intent.putExtra("dataType", tmpItem.getDataType());
				intent.putExtra("Description", tmpItem.getDescription());
				intent.putExtra("Unit", tmpItem.getMeasureUnit());
				intent.putExtra("Value", tmpItem.getValue());
				intent.putExtra("minValue", tmpItem.getMinValue());
				intent.putExtra("maxValue", tmpItem.getMaxValue());
				intent.putExtra("scaleFactor", tmpItem.getScaleFactor());
				intent.putExtra("fragment", "Modbus");

				// The editor is started through the activity, so its result arrives in the
				// activity's onActivityResult with request code 4, not in this fragment.
				getActivity().startActivityForResult(intent, 4);
			}
		});

		radioButtonCModbus0 = (RadioButton) listHeader.findViewById(R.id.RadioButtonCModbus0);
		radioButtonCModbus0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				// The three buttons in this group write 0, 1 or 2 to address 40, and the four
				// below write 0 to 3 to address 41; each one then calls saveParameters.
				mainActivity.writeValue(40,0);
				saveParameters();
			}
		});
		radioButtonCModbus1 = (RadioButton) listHeader.findViewById(R.id.RadioButtonCModbus1);
		radioButtonCModbus1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.writeValue(40,1);
				saveParameters();
			}
		});
		radioButtonCModbus2 = (RadioButton) listHeader.findViewById(R.id.RadioButtonCModbus2);
		radioButtonCModbus2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.writeValue(40,2);
				saveParameters();
			}
		});
		radioButtonBR1 = (RadioButton) listHeader.findViewById(R.id.RadioButtonBR1);
		radioButtonBR1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.writeValue(41,0);
				saveParameters();
			}
		});
		radioButtonBR2 = (RadioButton) listHeader.findViewById(R.id.RadioButtonBR2);
		radioButtonBR2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.writeValue(41,1);
				saveParameters();
			}
		});
		radioButtonBR3 = (RadioButton) listHeader.findViewById(R.id.RadioButtonBR3);
		radioButtonBR3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.writeValue(41,2);
				saveParameters();
			}
		});
		radioButtonBR4 = (RadioButton) listHeader.findViewById(R.id.RadioButtonBR4);
		radioButtonBR4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.writeValue(41,3);
				saveParameters();
			}
		});
		radioButtonBLEBR1 = (RadioButton) listHeader.findViewById(R.id.RadioButtonBLEBR1);
		radioButtonBLEBR1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				// These two buttons only call setDeviceBaudRate with 1 or 2; they write no
				// register and do not call saveParameters.
				mainActivity.setDeviceBaudRate(1);
			}
		});
		radioButtonBLEBR2 = (RadioButton) listHeader.findViewById(R.id.RadioButtonBLEBR2);
		radioButtonBLEBR2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.setDeviceBaudRate(2);
			}
		});

		editTextDeviceName = (EditText) listHeader.findViewById(R.id.editTextDeviceName);
		Button apply_Name_Button = (Button) listHeader.findViewById(R.id.apply_name_button);
		apply_Name_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				String newName = editTextDeviceName.getText().toString();
				// If device is connected save the entered device name
				if(mainActivity.mConnected){
					// Names and addresses are two arrays matched by index, so entry i of one
					// belongs to entry i of the other, and both must keep the same length.
					String[] devicesMAC = loadMACsArray(mainActivity);
					String[] devicesName = loadDeviceNamesArray(mainActivity);
					//Log the stored devices:
					for(int i=0; i<devicesMAC.length; i++){
						Log.d("Loaded devices", "Name:" + devicesName[i] + "  Address:" + devicesMAC[i]);
					}
					//Look for the connected device in the stored list:
					boolean deviceFound = false;
					// deviceIndex is read only when deviceFound is true, so its starting 0 never
					// picks an entry by itself.
					int deviceIndex=0;
					for(int i=0; i<devicesMAC.length; i++){
						// The first matching address wins, so a later duplicate of the same
						// address is never renamed.
						if(devicesMAC[i].equals(mainActivity.mConnectedDeviceAddress)){
							deviceFound = true;
							deviceIndex = i;
							break;
						}
					}
					//If connected device is in device list change name in device list:
					if(deviceFound){
						devicesName[deviceIndex]=newName;
						// ... and save it in preferences:
						saveDeviceNameMACArray(devicesName, devicesMAC, mainActivity);
						Log.d("Modified device name", "NewName:" + newName + "  OriginalName:" + mainActivity.mConnectedDeviceName + "  Address:" + mainActivity.mConnectedDeviceAddress);
					}
					//If connected device is not in device list add device name and MAC address with one element more:
					else{
						String[] tmpMACs = new String[devicesMAC.length + 1];
						String[] tmpDeviceNames = new String[devicesName.length + 1];
						//Copy devicesMAC and devicesName to tmpMACs and tmpDeviceNames with one element more:
						for(int i=0; i<devicesMAC.length; i++){
							tmpMACs[i] = devicesMAC[i];
							tmpDeviceNames[i] = devicesName[i];
						}
						//add the new device name for the connected device:  
						tmpMACs[devicesMAC.length] = mainActivity.mConnectedDeviceAddress;
						tmpDeviceNames[devicesName.length] = newName;
						//Save the device name array and MAC address array with the new entry appended:
						devicesMAC = tmpMACs;
						devicesName = tmpDeviceNames;
						saveDeviceNameMACArray(devicesName, devicesMAC, mainActivity);
						Log.d("Added device name", "NewName:" + newName + "  OriginalName:" + mainActivity.mConnectedDeviceName + "  Address:" + mainActivity.mConnectedDeviceAddress);
					}
				}
				else{
					// Clears any croutons already queued before showing a five-second alert that
					// no device is connected, and nothing is saved.
					Crouton.cancelAllCroutons();
					Configuration croutonConfiguration = new Configuration.Builder().setDuration(5000).build();
					mainActivity.showCrouton(getString(R.string.title_not_connected), Style.ALERT, croutonConfiguration);
				}
			}
		});

		return view;
	}

	private void saveCommands() {
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.writeValue(111,1);
	}

	private void saveParameters() {
		MainActivity mainActivity = (MainActivity) getActivity();
		// Writes 1 and then 541 to address 55, in that order, after each header radio write.
		mainActivity.writeValue(55,1);
		mainActivity.writeValue(55,541);
	}

	/**
	 * Writes both size keys and one key per element, then commits synchronously and returns
	 * whether the write succeeded; the callers here ignore that result. When an array shrinks,
	 * older element keys stay in the file, but loads read only up to the stored size.
	 */
	public boolean saveDeviceNameMACArray(String[] Names, String[] MACs, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("DeviceNameMAC", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("deviceNames_size", Names.length);
		for(int i=0;i<Names.length;i++)
			editor.putString("deviceNames_" + i, Names[i]);
		editor.putInt("deviceMACs_size", MACs.length);
		for(int i=0;i<MACs.length;i++)
			editor.putString("deviceMACs_" + i, MACs[i]);
		return editor.commit();
	}

	/**
	 * With nothing stored, the size reads as 0 and an empty array comes back; a missing element
	 * key gives null at that index.
	 */
	public String[] loadDeviceNamesArray(Context context) {   
		SharedPreferences prefs = context.getSharedPreferences("DeviceNameMAC", Context.MODE_PRIVATE);
		int size = prefs.getInt("deviceNames_size", 0);
		String array[] = new String[size];
		for(int i=0;i<size;i++)
			array[i] = prefs.getString("deviceNames_" + i, null);
		return array;
	}

	/**
	 * Works like loadDeviceNamesArray for the address keys. Its length comes from deviceMACs_size,
	 * which saveDeviceNameMACArray writes together with deviceNames_size.
	 */
	public String[] loadMACsArray(Context context) {   
		SharedPreferences prefs = context.getSharedPreferences("DeviceNameMAC", Context.MODE_PRIVATE);
		int size = prefs.getInt("deviceMACs_size", 0);
		String array[] = new String[size];
		for(int i=0;i<size;i++)
			array[i] = prefs.getString("deviceMACs_" + i, null);
		return array;
	}
	

}
