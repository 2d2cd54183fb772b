package net.belralia.android.game10;

import android.graphics.PixelFormat;
import android.widget.TextView;

import net.belralia.android.game10.ui.widgets.PlayWidget;
import net.belralia.android.game10free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the game as the device would, with Robolectric in the device's place, and prints what
 * the screen holds: the toolbar's level and score and the play field's rows.
 * Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/** Starts Activity_Main through its lifecycle and gives its play field a surface. */
	static ActivityController<Activity_Main> start() {
		ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class).setup();
		surface(controller.get());
		return controller;
	}

	/** Tells the play field that its surface appeared, sized as the field, as Android does. */
	static void surface(Activity_Main activity) {
		PlayWidget field = activity.findViewById(R.id.wgt_play_field);
		surface(field, field.getWidth(), field.getHeight());
	}

	/** Tells the play field that its surface changed to the given size. */
	static void surface(PlayWidget field, int width, int height) {
		((ShadowSurfaceView)Shadow.extract(field)).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
	}

	@Test
	public void run() {
		Activity_Main activity = start().get();
		PlayWidget field = activity.findViewById(R.id.wgt_play_field);
		System.out.println("Level " + ((TextView)activity.findViewById(R.id.tv_level)).getText()
				+ "   score " + ((TextView)activity.findViewById(R.id.tv_score)).getText());
		byte[] data = field.getData();
		for (int row = 0; row < data.length / 9; row++) {
			StringBuilder line = new StringBuilder();
			for (int i = row * 9; i < row * 9 + 9; i++) {
				line.append(data[i] > 0 ? (char)('0' + data[i]) : data[i] == 0 ? '.' : ' ').append(' ');
			}
			System.out.println(line.toString().trim());
		}
	}
}
