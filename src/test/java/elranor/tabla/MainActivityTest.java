/*
 * Drives the manifest's launcher activity through Robolectric and checks its full-screen window,
 * drum strokes, effect buttons, looping tanpura drone, back key and feed download. Before each
 * test, a local HTTP server becomes the JVM's plain-HTTP proxy, so the activity's feed fetch
 * reaches it whatever host it names. The server records the requested URI and answers "<feed>"
 * with the current status. launch() registers playable media for the tanpura before the activity
 * is built, and pool() then marks every other raw sound as loaded. touch() idles the main looper
 * after each event, so posted work runs before the assertions.
 */
package elranor.tabla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import host.AndroidRunner;

@RunWith(AndroidRunner.class)
@Config(instrumentedPackages = "elranor.tabla")
public class MainActivityTest {

	private HttpServer feed;
	/**
	 * Both fields are shared with the server's handler thread: request is written there and read
	 * by the test, status the other way round, hence volatile.
	 */
	private volatile String request;
	private volatile int status = 200;

	@Before
	public void pointTheFeedAtThisMachine() throws Exception {
		// Port 0 lets the system pick a free port, and the backlog 0 asks for the default.
		feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feed.createContext("/", exchange -> {
			request = exchange.getRequestURI().toString();
			// The length 6 must match the bytes of "<feed>" written below.
			exchange.sendResponseHeaders(status, 6);
			exchange.getResponseBody().write("<feed>".getBytes());
			exchange.close();
		});
		feed.start();
		// Through a proxy, HttpURLConnection sends the absolute URL in its request line, so
		// request records the full address the activity asked for.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + feed.getAddress().getPort());
	}

	@After
	public void stopTheFeed() {
		// Cleared so that later code does not route HTTP to a server that is about to stop.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		feed.stop(0);
	}

	private MainActivity launch() throws Exception {
		// Gives the tanpura URI a 1000 ms duration and no preparation delay, so the shadow player
		// can prepare the activity's drone.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://elranor.tabla/" + R.raw.tanpura),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("elranor.tabla");
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs create, start, post-create, resume and makes the view visible; the cast
		// assumes the launcher is MainActivity.
		return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** Tells the activity that each of its sounds has loaded, and returns its pool's shadow. */
	private static ShadowSoundPool pool(MainActivity activity) throws Exception {
		// Reads the activity's private soundPool field by reflection.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
		// Every int field of R.raw counts as a pool sound except the tanpura, which the
		// MediaPlayer plays instead.
		for (java.lang.reflect.Field raw : R.raw.class.getFields())
			if (raw.getType() == int.class && raw.getInt(null) != R.raw.tanpura)
				pool.notifyResourceLoaded(raw.getInt(null), true);
		return pool;
	}

	/** Touches the view at (x, y) of its own and returns what the touch handlers said. */
	private static boolean touch(View view, int action, float x, float y) {
		// The coordinates are in the view's own space, and the result is whatever its dispatch
		// returned.
		boolean handled = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	private static int shownResource(View button) {
		return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startsFullScreenWithLayoutAndLoadsSounds() throws Exception {
		MainActivity activity = launch();
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertNotNull(activity.findViewById(R.id.relativeLayout1));
		// Loading callbacks are only delivered here, and the activity must then report itself
		// loaded.
		pool(activity);
		assertTrue(activity.loaded);
	}

	@Test
	public void drumStrokePlaysItsSoundAtMediaVolumeAndPulsesItsDrum() throws Exception {
		MainActivity activity = launch();
		// This touch comes before pool() delivers the loads, so it must play nothing.
		touch(activity.findViewById(R.id.tab1), MotionEvent.ACTION_DOWN, 70, 70);
		ShadowSoundPool pool = pool(activity);
		assertFalse("nothing plays before the sounds load", pool.wasResourcePlayed(R.raw.tab3));

		// Music volume 6 must reach both channels as 0.4, so the activity scales the stream level
		// rather than playing at full volume.
		activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		// The test pins that tab1 plays the tab3 sound and, below, that tab4 plays tab6.
		assertTrue(touch(activity.findViewById(R.id.tab1), MotionEvent.ACTION_DOWN, 70, 70));
		ShadowSoundPool.Playback playback = pool.getResourcePlaybacks(R.raw.tab3).get(0);
		assertEquals(0.4f, playback.leftVolume, 1e-6);
		assertEquals(0.4f, playback.rightVolume, 1e-6);
		View rLayout1 = activity.findViewById(R.id.relativeLayout1);
		// The pulse is not applied at once; after 80 ms of looper time the layout's left padding
		// must be 5.
		assertEquals(0, rLayout1.getPaddingLeft());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
		assertEquals(5, rLayout1.getPaddingLeft());

		touch(activity.findViewById(R.id.tab4), MotionEvent.ACTION_DOWN, 70, 70);
		assertTrue(pool.wasResourcePlayed(R.raw.tab6));
		assertEquals(0, activity.findViewById(R.id.relativeLayout2).getPaddingTop());
	}

	@Test
	public void touchOnTransparentPixelReachesTheRegionBeneath() throws Exception {
		MainActivity activity = launch();
		ShadowSoundPool pool = pool(activity);
		View tab3 = activity.findViewById(R.id.tab3);
		// The test takes (2, 2) as a transparent spot of tab3's image, so tab3 must decline the
		// touch and play nothing.
		assertFalse(touch(tab3, MotionEvent.ACTION_DOWN, 2, 2));
		assertFalse(pool.wasResourcePlayed(R.raw.tab1));

		// The same spot, sent through the parent, must fall through to the region beneath; this
		// assumes tab3 is a direct child of relativeLayout1, since getLeft and getTop are relative
		// to the parent.
		touch(activity.findViewById(R.id.relativeLayout1), MotionEvent.ACTION_DOWN,
				tab3.getLeft() + 2, tab3.getTop() + 2);
		assertTrue("tab2 beneath plays", pool.wasResourcePlayed(R.raw.tab2));
		assertFalse(pool.wasResourcePlayed(R.raw.tab1));
	}

	@Test
	public void effectButtonsPlayTheirSoundsWhilePressed() throws Exception {
		MainActivity activity = launch();
		ShadowSoundPool pool = pool(activity);
		// The two arrays are paired by index: btFx1 plays fxchm, and so on.
		int[] buttons = { R.id.btFx1, R.id.btFx2, R.id.btFx3, R.id.btFx4 };
		int[] sounds = { R.raw.fxchm, R.raw.fxfl, R.raw.fxgng, R.raw.fxgnr };
		for (int i = 0; i < 4; i++) {
			View button = activity.findViewById(buttons[i]);
			touch(button, MotionEvent.ACTION_DOWN, 1, 1);
			assertEquals(R.drawable.fx_active, shownResource(button));
			assertTrue(pool.wasResourcePlayed(sounds[i]));
			touch(button, MotionEvent.ACTION_UP, 1, 1);
			assertEquals(R.drawable.fx_normal, shownResource(button));
		}
	}

	@Test
	public void tanpuraTogglesTheLoopingDrone() throws Exception {
		MainActivity activity = launch();
		View button = activity.findViewById(R.id.btTanpura);
		// Three presses in turn: the first starts the looping drone, the second pauses it, and the
		// third starts it again before the screen is recreated.
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(R.drawable.tanpura_active, shownResource(button));
		assertTrue(activity.mediaPlayer.isLooping());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());

		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(activity.mediaPlayer).getState());
		assertEquals(R.drawable.tanpura_normal, shownResource(button));

		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		// Kept before recreate() because the new activity instance holds a new player.
		android.media.MediaPlayer looping = activity.mediaPlayer;
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a recreated screen releases the old drone", ShadowMediaPlayer.State.END,
				shadowOf(looping).getState());
	}

	@Test
	public void backFinishesAndKillsTheProcess() throws Exception {
		MainActivity activity = launch();
		// Both key down and key up are sent, so the back handling sees a complete press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void feedIsSavedToTheAppFilesOnlyWhenTheFetchSucceeds() throws Exception {
		// HttpURLConnection throws on a 500, so getXmlFromUrl gives null and no file may be
		// written.
		status = 500;
		MainActivity failed = launch();
		waitForTheFeed();
		assertEquals("http://appfeed.example/?src=elranor.tabla", request);
		assertFalse(new File(failed.getFilesDir(), "feedxml").exists());

		// Both launches share one files directory, so the absence check above must come before
		// this second launch.
		status = 200;
		MainActivity activity = launch();
		waitForTheFeed();
		assertEquals("<feed>", new String(Files.readAllBytes(
				new File(activity.getFilesDir(), "feedxml").toPath())));
	}

	/** AsyncTask runs its tasks one after another: once this one has run, the feed's has too. */
	private static void waitForTheFeed() throws Exception {
		// Relies on the feed task running on AsyncTask's serial executor; get throws
		// TimeoutException if the queue does not drain within 10 seconds.
		FutureTask<Void> done = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(10, TimeUnit.SECONDS);
	}
}
