/*
 * Builds the monitor screen: a list of Modbus register rows under a header that holds two gauges,
 * a rotation-direction area and status icons. onCreateView fills the row list and appends
 * diagnostic rows when the "communicationDiagnostic" preference is on. It then stores the header
 * views in public fields. updateGUI sets the speed gauge scale and the rotation area's visibility
 * from the inverter mode, and updateGaugeLimits can then narrow that scale from a parameter value.
 * Both methods write gauge fields that onCreateView assigns, so they can only run after it.
 */
package it.motive.inverterneo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import it.motive.inverterneo.adapter.CustomAdapter;
import it.motive.inverterneo.adapter.ModbusItem;
import it.motive.inverterneo.widgets.GaugeView;

import java.util.LinkedList;
import java.util.List;

public class MonitorFragment extends Fragment {
    CustomAdapter adapter;
    /**
     * Rebuilt from scratch on every onCreateView, so its rows follow the diagnostic preference as
     * read at that moment.
     */
    public List<ModbusItem> list;
    /**
     * Assigned in onCreateView from the header and null before that, so updateGUI and
     * updateGaugeLimits cannot run earlier.
     */
    public GaugeView mGaugeViewSpeed;
    public GaugeView mGaugeViewCurrent;
    /**
     * Hidden by updateGUI for modes above 1.
     */
    public LinearLayout RotationDirLayout;

    public ImageView imageMotor;
    public ImageView imageCW;
    public ImageView imageCCW;
    public ImageView imageStop;
    public ImageView imageAlarm;
    public ImageView imagePower;
    public ImageView imageFan;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity; its inverterMode, mConnected and Par64
        // fields are read below.
        final MainActivity activity = (MainActivity) getActivity();

        View rootView = inflater.inflate(R.layout.fragment_monitor, container, false);

        ListView ListMonitor = (ListView) rootView.findViewById(R.id.monitorList);

        list = new LinkedList<ModbusItem>();

        // The six standard rows come first and are always present, with labels from string
        // resources; diagnostic rows are appended after them, so they show beneath.
        list.add(new ModbusItem("R", 1, 0x51, getString(R.string.MonPower), "W", 0, 0, 0xFFFF,1));
        list.add(new ModbusItem("R", 1, 0x53, getString(R.string.MonVoltage), "V", 0, 0, 0xFFFF,1));
        list.add(new ModbusItem("R", 1, 0x57, getString(R.string.MonFreq), "Hz", 0, 0, 0xFFFF, 10));
        list.add(new ModbusItem("R", 1, 0x54, getString(R.string.MonTemp), "\u00B0" + "C", 0, 0, 0xFFFF, 1));
        list.add(new ModbusItem("R", 1, 0x55, getString(R.string.MonCosfi), "", 0, 0, 0xFFFF, 100));
        list.add(new ModbusItem("R", 1, 0x40, getString(R.string.MonAllarm), "", 0, 1, 28, 1));
        // se la diagnostica è abilitata va modificata la lista.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read once per view creation, so changing the preference takes effect only the next time
        // the view is built.
        boolean comDiagEnabled = prefs.getBoolean("communicationDiagnostic", false);

        if (comDiagEnabled) {
            // Diagnostic labels are literal strings, not resources, so they are not translated.
            list.add(new ModbusItem("R", 1, 0, "Inverter Nominal Power", "", 0, 30, 220,10));
            list.add(new ModbusItem("R", 1, 1, "Firmware version", "", 0, 0, 0xFFFF,1));
            list.add(new ModbusItem("R", 1, 0x5E, "Eventi Comunicazione", "", 0, 0, 0xFFFF,1));
            list.add(new ModbusItem("R", 1, 0x5F, "Contatore Errori CRC", "", 0, 0, 0xFFFF, 1));
            list.add(new ModbusItem("R", 1, 0x60, "Contatore Errori Exception", "", 0, 0, 0xFFFF,1));
            list.add(new ModbusItem("R", 1, 0x61, "Contatore Messaggi Ricevuti", "", 0, 0, 0xFFFF, 1));
            list.add(new ModbusItem("R", 1, 0x62, "Contatore Messaggi Ricevuti Senza Risposta", "", 0, 0, 0xFFFF,1));
            list.add(new ModbusItem("R", 1, 0x63, "Contatore Messaggi NAK", "", 0, 0, 0xFFFF,1));
            list.add(new ModbusItem("R", 1, 0x64, "Contatore Messaggi con Slave Impegnato", "", 0, 0, 0xFFFF,1));
            list.add(new ModbusItem("R", 1, 0x65, "Contatore Messaggi Overrun", "", 0, 0, 0xFFFF,1));

            list.add(new ModbusItem("R", 1, 0x80, "MASTER: Letture con successo", "", 0, 0, 0xFFFF,1));
            list.add(new ModbusItem("R", 1, 0x81, "MASTER: Letture con errore", "", 0, 0, 0xFFFF,1));
        }

        adapter = new CustomAdapter(getActivity(), R.layout.modbusrow_monitor, list);
        // Inflated with no parent, so the layout_ attributes on the header's root are not applied;
        // ListView supplies its own parameters when the header is added.
        View header = inflater.inflate(R.layout.header_monitor, null);

        // Added before setAdapter. The header takes list position 0 and shifts every row down by
        // one.
        ListMonitor.addHeaderView(header);

        RotationDirLayout = (LinearLayout) header.findViewById(R.id.RotationDirLayout);
        mGaugeViewSpeed = (GaugeView) header.findViewById(R.id.gauge_view_speed);
        mGaugeViewSpeed.getDefaultFacePaint(Color.rgb(50,132,206),Color.rgb(36,89,162),Color.rgb(27,59,131));
        // Must follow the two lookups above, because updateGUI writes RotationDirLayout and
        // mGaugeViewSpeed.
        updateGUI(activity.inverterMode);
        // Runs after updateGUI, so the end value derived from Par64 replaces the mode's default
        // while the nciph and unit text from updateGUI stay. When not connected it is skipped and
        // the mode default remains.
        if (activity.mConnected) updateGaugeLimits(activity.Par64, activity.inverterMode);


        mGaugeViewCurrent = (GaugeView) header.findViewById(R.id.gauge_view_current);

        mGaugeViewCurrent.getDefaultFacePaint(Color.rgb(255,0,0),Color.rgb(150,0,0),Color.rgb(0,0,0));
        mGaugeViewCurrent.getDefaultNeedleLeftPaint(Color.rgb(10,10,10));
        mGaugeViewCurrent.getDefaultNeedleRightPaint(Color.rgb(80,80,80));
        mGaugeViewCurrent.getDefaultNeedleScrewPaint(Color.rgb(60,60,60),Color.rgb(171,171,171));
        // Fixed scale from 0 to 25 in 5 divisions of 5, each cut into 10 subdivisions.
        // mRangeValues is rebuilt from the new ends before initScale.
        mGaugeViewCurrent.nciph = 1;
        mGaugeViewCurrent.mScaleEndValue = 25f;
        mGaugeViewCurrent.mScaleStartValue = 0f;
        mGaugeViewCurrent.mRangeValues = new float[]{mGaugeViewCurrent.mScaleStartValue, mGaugeViewCurrent.mScaleEndValue};
        mGaugeViewCurrent.mDivisions = 5;
        mGaugeViewCurrent.mSubdivisions = 10;
        // Called only after every scale field above has its new value.
        mGaugeViewCurrent.initScale();

        ListMonitor.setAdapter(adapter);

        //aggiungo i listener per gestire l'editing della variabile cliccata.
        ListMonitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    final View view, int position, long id) {
                // The header added with addHeaderView(View) carries null data, so clicks on it
                // return here.
                final ModbusItem item = (ModbusItem) parent.getItemAtPosition(position);
                if (item == null)
                    return;

                // non faccio nulla se click su di un registro di sola lettura
                if (item.getType().compareTo("R") == 0)
                    return;

                // Passes the item's id, data type, texts, current value, limits and scale factor,
                // plus "Monitor" as the source fragment.
                Intent intent = new Intent(getActivity(), EditValueActivity.class);
                intent.putExtra("ID", item.getID());
                intent.putExtra("dataType",item.getDataType());
                intent.putExtra("Description", item.getDescription());
                intent.putExtra("Unit", item.getMeasureUnit());
                intent.putExtra("Value", item.getValue());
                intent.putExtra("minValue", item.getMinValue());
                intent.putExtra("maxValue", item.getMaxValue());
                intent.putExtra("scaleFactor",item.getScaleFactor());
                intent.putExtra("fragment", "Monitor");
                // Started through the activity, so the result with request code 4 arrives in the
                // activity's onActivityResult, not in this fragment's.
                getActivity().startActivityForResult(intent, 4);

            }
        });


        // The status icons are inside the header view, so they are looked up there rather than in
        // rootView.
        imageStop=(ImageView)header.findViewById(R.id.ImageViewStop);
        imageCW=(ImageView)header.findViewById(R.id.ImageViewCW);
        imageCCW=(ImageView)header.findViewById(R.id.ImageViewCCW);
        imagePower=(ImageView)header.findViewById(R.id.ImageViewPower);
        imageMotor=(ImageView)header.findViewById(R.id.ImageViewMotor);
        imageAlarm=(ImageView)header.findViewById(R.id.ImageViewAlarm);
        imageFan=(ImageView)header.findViewById(R.id.ImageViewFan);

        return rootView;
    }

    /**
     * Sets the speed gauge scale for an inverter mode. For example, mode 3 gives 0 to 160 in 8
     * divisions of 20 with 2 subdivisions and the pressure1 unit, and mode 2 gives 0 to 16 in 16
     * one-unit divisions. Modes 0, 1 and any unlisted value share the 0 to 6000 speed scale.
     */
    public void updateGUI(final int mode)
    {

        // Modes 2 and above hide the rotation area; 0, 1 and negative values show it.
        if(mode > 1){
            RotationDirLayout.setVisibility(View.GONE);
        }
        else  {
            RotationDirLayout.setVisibility(View.VISIBLE);
        }

        switch(mode){
            case 0:
                mGaugeViewSpeed.nciph = 0;
                mGaugeViewSpeed.mScaleEndValue = 6000f;
                mGaugeViewSpeed.mScaleStartValue = 0f;
                // A new array built from the current ends. It is rebuilt in every case because its
                // float elements do not follow later changes to the end fields.
                mGaugeViewSpeed.mRangeValues = new float[]{mGaugeViewSpeed.mScaleStartValue, mGaugeViewSpeed.mScaleEndValue};
                mGaugeViewSpeed.mDivisions = 6;
                mGaugeViewSpeed.mSubdivisions = 10;
                mGaugeViewSpeed.mTextUnit = getString(R.string.speed);
                mGaugeViewSpeed.initScale();
                break;
            case 1:
                mGaugeViewSpeed.nciph = 0;
                mGaugeViewSpeed.mScaleEndValue = 6000f;
                mGaugeViewSpeed.mScaleStartValue = 0f;
                mGaugeViewSpeed.mRangeValues = new float[]{mGaugeViewSpeed.mScaleStartValue, mGaugeViewSpeed.mScaleEndValue};
                mGaugeViewSpeed.mDivisions = 6;
                mGaugeViewSpeed.mSubdivisions = 10;
                mGaugeViewSpeed.mTextUnit = getString(R.string.speed);
                mGaugeViewSpeed.initScale();
                break;
            case 2:
                mGaugeViewSpeed.nciph = 3;
                mGaugeViewSpeed.mScaleEndValue = 16f;
                mGaugeViewSpeed.mScaleStartValue = 0f;
                mGaugeViewSpeed.mRangeValues = new float[]{mGaugeViewSpeed.mScaleStartValue, mGaugeViewSpeed.mScaleEndValue};
                mGaugeViewSpeed.mDivisions = 16;
                mGaugeViewSpeed.mSubdivisions = 1;
                mGaugeViewSpeed.mTextUnit = getString(R.string.pressure2);
                mGaugeViewSpeed.initScale();
                break;
            case 3:
                mGaugeViewSpeed.nciph = 2;
                mGaugeViewSpeed.mScaleEndValue = 160f;
                mGaugeViewSpeed.mScaleStartValue = 0f;
                mGaugeViewSpeed.mRangeValues = new float[]{mGaugeViewSpeed.mScaleStartValue, mGaugeViewSpeed.mScaleEndValue};
                mGaugeViewSpeed.mDivisions = 8;
                mGaugeViewSpeed.mSubdivisions = 2;
                mGaugeViewSpeed.mTextUnit = getString(R.string.pressure1);
                mGaugeViewSpeed.initScale();
                break;
            case 4:
                mGaugeViewSpeed.nciph = 1;
                mGaugeViewSpeed.mScaleEndValue = 1600f;
                mGaugeViewSpeed.mScaleStartValue = 0f;
                mGaugeViewSpeed.mRangeValues = new float[]{mGaugeViewSpeed.mScaleStartValue, mGaugeViewSpeed.mScaleEndValue};
                mGaugeViewSpeed.mDivisions = 8;
                mGaugeViewSpeed.mSubdivisions = 2;
                mGaugeViewSpeed.mTextUnit = getString(R.string.pressure1);
                mGaugeViewSpeed.initScale();
                break;
            // Identical to modes 0 and 1, so an unknown mode falls back to the speed scale.
            default:
                mGaugeViewSpeed.nciph = 0;
                mGaugeViewSpeed.mScaleEndValue = 6000f;
                mGaugeViewSpeed.mScaleStartValue = 0f;
                mGaugeViewSpeed.mRangeValues = new float[]{mGaugeViewSpeed.mScaleStartValue, mGaugeViewSpeed.mScaleEndValue};
                mGaugeViewSpeed.mDivisions = 6;
                mGaugeViewSpeed.mSubdivisions = 10;
                mGaugeViewSpeed.mTextUnit = getString(R.string.speed);
                mGaugeViewSpeed.initScale();
                break;
        }
    }

    /**
     * Picks a round end value for the speed gauge from par64 divided by a per-type divisor: 1000
     * for type 2, 100 for type 3 and 10 for type 4. The quotient is rounded up to the next of five
     * fixed steps, and anything above the fourth step gets the fifth.
     */
    public void updateGaugeLimits(int par64, int quantityType)
    {
        switch (quantityType) {
            case 2:
                // par64 is cast before dividing, so the division keeps fractions. For example,
                // 1500 gives 1.5, which fails the <= 1 test and passes <= 2, so the scale ends at
                // 2 with 10 divisions of 0.2.
                float tempPress = (float)par64/1000;
                if(tempPress <= 1) {
                    mGaugeViewSpeed.mScaleEndValue = 1f;
                    mGaugeViewSpeed.mDivisions = 10;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else if(tempPress <= 2) {
                    mGaugeViewSpeed.mScaleEndValue = 2f;
                    mGaugeViewSpeed.mDivisions = 10;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else if(tempPress <= 5) {
                    mGaugeViewSpeed.mScaleEndValue = 5f;
                    mGaugeViewSpeed.mDivisions = 5;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else if(tempPress <= 10) {
                    mGaugeViewSpeed.mScaleEndValue = 10f;
                    mGaugeViewSpeed.mDivisions = 10;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else {
                    mGaugeViewSpeed.mScaleEndValue = 20f;
                    mGaugeViewSpeed.mDivisions = 10;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                break;
            case 3:
                // For example, par64 3500 gives 35. That is over 20 but within 50, so the scale
                // ends at 50 in 5 divisions of 10.
                float tempPressDiff = (float)par64/100;
                if(tempPressDiff <= 10) {
                    mGaugeViewSpeed.mScaleEndValue = 10f;
                    mGaugeViewSpeed.mDivisions = 10;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else if(tempPressDiff <= 20) {
                    mGaugeViewSpeed.mScaleEndValue = 20f;
                    mGaugeViewSpeed.mDivisions = 10;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else if(tempPressDiff <= 50) {
                    mGaugeViewSpeed.mScaleEndValue = 50f;
                    mGaugeViewSpeed.mDivisions = 5;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else if(tempPressDiff <= 100) {
                    mGaugeViewSpeed.mScaleEndValue = 100f;
                    mGaugeViewSpeed.mDivisions = 10;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else {
                    mGaugeViewSpeed.mScaleEndValue = 200f;
                    mGaugeViewSpeed.mDivisions = 10;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                break;
            case 4:
                // For example, par64 12000 gives 1200. That is above 1000, so the scale ends at
                // 2000 in 4 divisions of 500.
                float tempPressAbs = (float)par64/10;
                if(tempPressAbs <= 100) {
                    mGaugeViewSpeed.mScaleEndValue = 100f;
                    mGaugeViewSpeed.mDivisions = 10;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else if(tempPressAbs <= 200) {
                    mGaugeViewSpeed.mScaleEndValue = 200f;
                    mGaugeViewSpeed.mDivisions = 10;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else if(tempPressAbs <= 500) {
                    mGaugeViewSpeed.mScaleEndValue = 500f;
                    mGaugeViewSpeed.mDivisions = 5;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else if(tempPressAbs <= 1000) {
                    mGaugeViewSpeed.mScaleEndValue = 1000f;
                    mGaugeViewSpeed.mDivisions = 10;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                else {
                    mGaugeViewSpeed.mScaleEndValue = 2000f;
                    mGaugeViewSpeed.mDivisions = 4;
                    mGaugeViewSpeed.mSubdivisions = 10;
                }
                break;
        }

        // Runs for every quantityType. Types other than 2, 3 and 4 keep the end value set by
        // updateGUI but still get a zero start and a rebuilt range and scale.
        mGaugeViewSpeed.mScaleStartValue = 0f;
        mGaugeViewSpeed.mRangeValues = new float[]{mGaugeViewSpeed.mScaleStartValue, mGaugeViewSpeed.mScaleEndValue};
        mGaugeViewSpeed.initScale();
    }

}
