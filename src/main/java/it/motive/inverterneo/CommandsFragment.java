package it.motive.inverterneo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.motive.inverterneo.adapter.CustomAdapter;
import it.motive.inverterneo.adapter.ModbusItem;

import java.util.LinkedList;
import java.util.List;

/**
 * Commands screen: the command registers. An edited value is written and then confirmed with
 * 111 = 1 (the editor asks for it through WriteCommand).
 */
public class CommandsFragment extends Fragment {

	public List<ModbusItem> list;
	CustomAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    View layout = inflater.inflate(R.layout.fragment_commands, container, false);

	    ListView commandsListView = (ListView) layout.findViewById(R.id.commandsList);

		list = new LinkedList<ModbusItem>();
		list.add(new ModbusItem("R/W", 0x01, 0x0002, getString(R.string.CRun), "0=Stop 1=Run", 0, 0, 1, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0003, getString(R.string.CRotationDir), "0=CW 1=CCW", 0, 0, 1, 1));
		list.add(new ModbusItem("R/W", 0x01, 0x0004, getString(R.string.CSpeedRef), getString(R.string.speed), 0, 0, 6000, 1));

		adapter = new CustomAdapter(getActivity(), R.layout.modbusrow_commands, list);
		commandsListView.setAdapter(adapter);

		commandsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				ModbusItem card = (ModbusItem) parent.getItemAtPosition(position);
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
				editVal.putExtra("fragment", "Commands");
				getActivity().startActivityForResult(editVal, 4);
			}
			});
		return layout;
	}
}
