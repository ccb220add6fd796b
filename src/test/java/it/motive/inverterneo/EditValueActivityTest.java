package it.motive.inverterneo;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditValueActivityTest {

	// The editor as the Parameters page opens it for its nominal current row (raw 6 to 450, tenths).
	private EditValueActivity open() {
		Intent intent = new Intent()
				.putExtra("ID", 8).putExtra("dataType", 1).putExtra("Description", "Nominal current").putExtra("Unit", "A")
				.putExtra("Value", 1.7).putExtra("minValue", 6.0).putExtra("maxValue", 450.0)
				.putExtra("scaleFactor", 10).putExtra("fragment", "Parameters");
		intent.setClass(RuntimeEnvironment.getApplication(), EditValueActivity.class);
		return Robolectric.buildActivity(EditValueActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsLimitsAndValueInDisplayUnitsAndReturnsTheRawWholeNumber() {
		EditValueActivity editor = open();
		assertEquals("Nominal current", text(editor, R.id.EV_Description_TextView));
		assertEquals("[A]", text(editor, R.id.EV_Unit_TextView));
		assertEquals("Min:0.6", text(editor, R.id.EV_Min_TextView));
		assertEquals("Max:45.0", text(editor, R.id.EV_Max_TextView));
		assertEquals("1.7", text(editor, R.id.EV_Value_EditText));
		SeekBar seekBar = (SeekBar) editor.findViewById(R.id.editValueSeekBar);
		assertEquals(444, seekBar.getMax());
		assertEquals(11, seekBar.getProgress());

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30, true);
		assertEquals("3.6", text(editor, R.id.EV_Value_EditText));
		((EditText) editor.findViewById(R.id.EV_Value_EditText)).setText("2.5");
		assertEquals(19, seekBar.getProgress());
		editor.findViewById(R.id.EV_Confirm_Button).performClick();
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("25", result.getStringExtra("Value"));
		assertEquals(8, result.getIntExtra("Address", 0));
		assertTrue(result.getBooleanExtra("SaveParameter", false));
		assertFalse(result.getBooleanExtra("WriteCommand", true));
	}

	@Test
	public void outOfRangeToastsUnparseableStaysAndCancelReturnsNothing() {
		EditValueActivity editor = open();
		EditText value = (EditText) editor.findViewById(R.id.EV_Value_EditText);
		SeekBar seekBar = (SeekBar) editor.findViewById(R.id.editValueSeekBar);
		value.setText("46");
		assertEquals(11, seekBar.getProgress());
		editor.findViewById(R.id.EV_Confirm_Button).performClick();
		assertEquals("Value out of range", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		value.setText("-");
		editor.findViewById(R.id.EV_Confirm_Button).performClick();
		assertFalse(editor.isFinishing());

		editor.findViewById(R.id.EV_Cancel_Button).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertNull(shadowOf(editor).getResultIntent());
	}
}
