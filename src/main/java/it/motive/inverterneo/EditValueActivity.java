/*
 * Lets the user edit one numeric value received in the launching Intent's extras, either by typing
 * it or by dragging a seek bar, and returns it through setResult. The limits arrive in raw integer
 * units and are divided by scaleFactor into display units. The seek bar works in raw steps, so
 * each position is one raw unit. The text field and the seek bar update each other through their
 * listeners. Confirming checks the range, turns the text back into a raw whole-number string and
 * adds flags chosen by the calling screen's name.
 */
package it.motive.inverterneo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.Locale;

public class EditValueActivity extends AppCompatActivity {

	/**
	 * When extras exist, each field below is overwritten, and a missing key reads as 0 or null
	 * rather than the default shown here.
	 */
	private int dataType = 1;
	private int id;
	private String description;
	private String measure_unit;
	private String fragment;
	private double value;
	private double minValue = 0;
	private double maxValue = 65535;
	private int scaleFactor = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		if(extras != null){
			id = extras.getInt("ID");
			dataType = extras.getInt("dataType");
			description = extras.getString("Description");
			measure_unit = extras.getString("Unit");
			value = extras.getDouble("Value");
			minValue = extras.getDouble("minValue");
			maxValue = extras.getDouble("maxValue");
			scaleFactor = extras.getInt("scaleFactor");
			// Only the limits become display units, so raw 0..1000 with scaleFactor 10 gives
			// 0.0..100.0; the Value extra is not divided and is used as already in display units.
			minValue = minValue/scaleFactor;
			maxValue = maxValue/scaleFactor;
			fragment = extras.getString("fragment");
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.EditValue));

		// Only the five names tested here recolour the action bar, and any other name keeps the
		// theme colours; the status bar colour is set only from API 21, where
		// Window.setStatusBarColor exists.
		if(fragment.compareTo("Monitor")==0){
			actionBar.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(R.color.monitor_abar)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(getResources().getColor(R.color.monitor_sbar));
			}
		}
		else{ if(fragment.compareTo("Commands")==0){
			actionBar.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(R.color.commands_abar)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(getResources().getColor(R.color.commands_sbar));
			}
		}
		else{ if(fragment.compareTo("Parameters")==0){
			actionBar.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(R.color.parameters_abar)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(getResources().getColor(R.color.parameters_sbar));
			}
		}
		else{ if(fragment.compareTo("Timer")==0){
			actionBar.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(R.color.timer_abar)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(getResources().getColor(R.color.timer_sbar));
			}
		}
		else{ if(fragment.compareTo("Modbus")==0){
			actionBar.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(R.color.modbus_abar)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(getResources().getColor(R.color.modbus_sbar));
			}
		}

		}
		}
		}
		}

		setContentView(R.layout.activity_editvalue);
		Typeface digitalFont = Typeface.createFromAsset(getAssets(), "fonts/DS-Digitalj.ttf");
		((TextView)findViewById(R.id.EV_Description_TextView)).setText(description);
		((TextView)findViewById(R.id.EV_Unit_TextView)).setText("["+measure_unit+"]");
		((TextView)findViewById(R.id.EV_ID_TextView)).setText(getResources().getString(R.string.ID)+":"+id);
		((TextView)findViewById(R.id.EV_Min_TextView)).setText(getResources().getString(R.string.Min)+":"+DoubletoString(minValue, (int) Math.log10(scaleFactor)));
		((TextView)findViewById(R.id.EV_Max_TextView)).setText(getResources().getString(R.string.Max)+":"+DoubletoString(maxValue, (int) Math.log10(scaleFactor)));
		final EditText valueET = (EditText) findViewById(R.id.EV_Value_EditText);
		valueET.setText(DoubletoString(value, (int) Math.log10(scaleFactor)));
		valueET.setTextSize(56);
		valueET.setTypeface(digitalFont);
		valueET.setTextColor(getResources().getColor(R.color.yellow));
		valueET.setShadowLayer(20, 0, 0,getResources().getColor(R.color.yellow)); 
		valueET.setSelection(valueET.getText().length());

		final SeekBar seekBar = (SeekBar) findViewById(R.id.editValueSeekBar);
		// One seek bar step equals one raw unit: with limits 0.0..100.0 and scaleFactor 10 the bar
		// runs 0..1000, and a value of 25.0 sets progress 250.
		seekBar.setMax((int) Math.round((maxValue - minValue)*scaleFactor));
		seekBar.setProgress((int) Math.round((value - minValue)*scaleFactor));

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
				// Only user drags rewrite the text; the text watcher's setProgress arrives with
				// fromUser false, which keeps the two listeners from feeding each other.
				if(fromUser){
					// Progress 250 with minValue 0.0 and scaleFactor 10 gives (250 + 0) / 10 =
					// 25.0, shown as 25.0.
					double tmp = (progresValue + minValue*scaleFactor)/scaleFactor;
					valueET.setText(DoubletoString(tmp, (int) Math.log10(scaleFactor)));
					valueET.setSelection(valueET.getText().length());
				}
			}


		});

		valueET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d("EditText:", s.toString());
				try {
					double tmpValue = Double.parseDouble(s.toString());
					// Text that parses but lies outside the limits leaves the bar where it was,
					// while text that does not parse, such as an empty field or a lone minus sign,
					// is only logged.
					if((tmpValue>= minValue)&&(tmpValue<= maxValue))
					{
						seekBar.setProgress((int) Math.round((tmpValue - minValue)*scaleFactor));
					}
				}
				catch (NumberFormatException e)
				{
					Log.d("Numberformatexception:", e.getMessage());
				}
			}
		});



		Button cancel_Button = (Button) findViewById(R.id.EV_Cancel_Button);
		cancel_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		final Button confirm_Button = (Button) findViewById(R.id.EV_Confirm_Button);
		confirm_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				confirm_Button.setBackgroundColor(Color.BLUE);

				String value = valueET.getText().toString();
				// Unparseable text makes the click return silently, and out-of-range text shows a
				// toast; in both cases the screen stays open.
				try {
					double tmpValue = Double.parseDouble(value);
					if(tmpValue>maxValue||tmpValue<minValue)
					{
						Toast.makeText(EditValueActivity.this, getResources().getString(R.string.valueOutOfRange),
								Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						Intent intent = new Intent();
						// This converts back to the raw integer the caller works in, rounded to
						// the nearest, so with scaleFactor 100 the text 1.15 (114.99999... in
						// binary) becomes 115.
						tmpValue *= scaleFactor;
						value = String.format(Locale.US, "%d", Math.round(tmpValue));

						// The result carries the value as a String holding a whole number, not as
						// a double. WriteCommand is true only for Commands, and SaveParameter only
						// for Parameters, Timer and Modbus, so Monitor sends both flags false.
						intent.putExtra("Address", id);
						intent.putExtra("Value", value);
						intent.putExtra("dataType", dataType);
						if(fragment.compareTo("Commands")==0){
							intent.putExtra("WriteCommand", true);
						}
						else {
							intent.putExtra("WriteCommand", false);}

						if((fragment.compareTo("Parameters")==0)||(fragment.compareTo("Timer")==0)||(fragment.compareTo("Modbus")==0)){
							intent.putExtra("SaveParameter", true);
						}else{intent.putExtra("SaveParameter", false);}
						setResult(RESULT_OK, intent);
						Log.d("Finished", "Finished");
						finish();
					}
				}
				catch (NumberFormatException e)
				{
					return;
				}
			}
		});
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value before rounding half up. So 1.15, stored
	 * as 1.1499999..., gives 1.1 with one place, while 2.5 with zero places gives 3.
	 */
	public String DoubletoString(double value, int decimalPlaces){
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
		return bd.toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
