package elranor.tabla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import host.AndroidRunner;

@RunWith(AndroidRunner.class)
@Config(instrumentedPackages = "elranor.tabla")
public class MainActivityTest {

	private MainActivity launch() throws Exception {
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://elranor.tabla/" + R.raw.tanpura),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("elranor.tabla");
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
	}

	private static SoundPool pool(MainActivity activity) {
		return ReflectionHelpers.getField(activity, "soundPool");
	}

	@Test
	public void startsFullScreenWithLayoutAndLoadsSounds() throws Exception {
		MainActivity activity = launch();
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertNotNull(activity.findViewById(R.id.relativeLayout1));
		assertNotNull(activity.mediaPlayer);
		shadowOf(pool(activity)).notifyResourceLoaded(R.raw.tab1, true);
		assertTrue(activity.loaded);
	}
}
