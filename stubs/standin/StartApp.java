/*
 * Starts the app in its host, Robolectric, with the stand-in inverter paired: connects through the
 * main menu and its device list, then shows each of the five pages in turn and prints what it
 * shows. Run: mvn -B test -Dtest=StartApp
 */
package standin;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import it.motive.inverterneo.MainActivity;
import it.motive.inverterneo.MonitorFragment;
import it.motive.inverterneo.R;
import it.motive.inverterneo.adapter.ModbusItem;
import it.motive.inverterneo.adapter.SectionsPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UartGattShadow.class)
public class StartApp {

	private static final int[] LISTS = {R.id.monitorList, R.id.commandsList, R.id.paramsList, R.id.timerList, R.id.modbusList};

	@Test
	public void start() {
		new Inverter().pair();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Connect: " + devices.getListView().getAdapter().getItem(0));
		shadowOf(devices).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		System.out.println("Connected: " + activity.mConnected + " to " + activity.mConnectedDeviceName + " " + activity.mConnectedDeviceAddress);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		for (int page = 0; page < LISTS.length; page++) {
			pager.setCurrentItem(page, false);
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			System.out.println("== " + activity.getTitle());
			if (page == 0) {
				MonitorFragment monitor = (MonitorFragment) SectionsPagerAdapter.monfragment;
				System.out.println("  speed gauge " + monitor.mGaugeViewSpeed.mTargetValue + " " + monitor.mGaugeViewSpeed.mTextUnit
						+ ", current gauge " + monitor.mGaugeViewCurrent.mTargetValue + " A");
				ImageView[] icons = {monitor.imageMotor, monitor.imageCW, monitor.imageCCW, monitor.imageStop,
						monitor.imageAlarm, monitor.imagePower, monitor.imageFan};
				String shown = "";
				for (ImageView icon : icons)
					if (icon.getVisibility() == View.VISIBLE) shown += " " + icon.getContentDescription();
				System.out.println("  status icons shown:" + shown);
			}
			Adapter rows = ((ListView) activity.findViewById(LISTS[page])).getAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				ModbusItem item = (ModbusItem) rows.getItem(i);
				if (item == null) continue;
				if (item.isGroupHeader()) System.out.println("  -- " + item.getTitle());
				else System.out.println(String.format("  %3d  %-36s %10s [%s]", item.getID(), item.getDescription(),
						item.getValue(), item.getMeasureUnit()));
			}
		}
	}
}
