/*
 * Plays tabla drum hits and effect sounds when on-screen pads are touched, and toggles a looping
 * tanpura drone. onCreate wires every pad to the activity's single touch handler and queues ten
 * samples into a SoundPool, counting load callbacks to decide when playback may start. onTouch
 * records the touched view in currentTab and posts mPlayback, which maps that view to a sample
 * index, plays it at the current music-stream volume and briefly flashes the drum's layout through
 * dinChak. A background task also fetches an XML feed and stores it in a file.
 */
package elranor.tabla;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends Activity implements View.OnTouchListener {

	private RelativeLayout rLayout1;

	private RelativeLayout rLayout2;
	private ImageView btTanpura;
	private ImageView btFx1;
	private ImageView btFx2;
	private ImageView btFx3;
	private ImageView btFx4;

	/**
	 * Last pad pressed; shared between onTouch and mPlayback, which runs later on the handler and
	 * reads whatever value is current then.
	 */
	private ImageView currentTab;
	private InterstitialAd interstitial;
	
	private SoundPool soundPool;
	/**
	 * Indices 0–5 belong to tabs[0]–tabs[5] and 6–9 to btFx1–btFx4, as mPlayback's branches
	 * expect.
	 */
	private int[] soundID;
	/**
	 * Becomes true only once loadedCount reaches soundID.length, so no pad plays until all ten
	 * load callbacks have arrived.
	 */
	boolean loaded = false;
	int loadedCount = 0;
	MediaPlayer mediaPlayer;
	/**
	 * Tanpura toggle state: 1 while the drone plays, 0 while paused.
	 */
	int tanpuraOn = 0;

	public final static String DEF_NILSUB1 = "YOUR_AD_PUBLISHER_ID";
	

	/**
	 * Created during field initialisation on the activity's thread, so posted runnables run on the
	 * UI thread and may touch views.
	 */
	final Handler mHandler = new Handler();

	final Runnable mPlayback = new Runnable() {
		@Override
		public void run() {

			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			float actVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Example: stream volume 9 of a maximum 15 gives 0.6, used for both left and right
			// channels.
			float volume = actVolume / maxVolume;
			// Is the sound loaded already?
			if (loaded) {
				// Views are compared by reference; tabs 0–2 flash rLayout1, tabs 3–5 flash
				// rLayout2, and the effect buttons flash nothing.
				if (currentTab == tabs[0]) {
					dinChak(rLayout1);
					// Priority 1, loop 0 so the sample plays once, rate 1f for normal speed.
					soundPool.play(soundID[0], volume, volume, 1, 0, 1f);
				} else if (currentTab == tabs[1]) {
					dinChak(rLayout1);
					soundPool.play(soundID[1], volume, volume, 1, 0, 1f);
				} else if (currentTab == tabs[2]) {
					dinChak(rLayout1);
					soundPool.play(soundID[2], volume, volume, 1, 0, 1f);
				} else if (currentTab == tabs[3]) {
					dinChak(rLayout2);
					soundPool.play(soundID[3], volume, volume, 1, 0, 1f);
				} else if (currentTab == tabs[4]) {
					dinChak(rLayout2);
					soundPool.play(soundID[4], volume, volume, 1, 0, 1f);
				} else if (currentTab == tabs[5]) {
					dinChak(rLayout2);
					soundPool.play(soundID[5], volume, volume, 1, 0, 1f);
				} else if (currentTab == btFx1) {
					soundPool.play(soundID[6], volume, volume, 1, 0, 1f);
				} else if (currentTab == btFx2) {
					soundPool.play(soundID[7], volume, volume, 1, 0, 1f);
				} else if (currentTab == btFx3) {
					soundPool.play(soundID[8], volume, volume, 1, 0, 1f);
				} else if (currentTab == btFx4) {
					soundPool.play(soundID[9], volume, volume, 1, 0, 1f);
				}
			}

		}
	};

	/**
	 * Drops the layout's padding to zero at once, then restores 5 pixels on every side 80 ms
	 * later.
	 */
	protected void dinChak(final RelativeLayout rLayout) {

		rLayout.setPadding(0, 0, 0, 0);
		// Each hit restores its own layout, so hits on both drums within 80 ms both end.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				rLayout.setPadding(5,5,5,5);
			}
		}, 80);
	}

	protected void onCreate(Bundle savedInstanceState) {

		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		soundID = new int[10];
		// soundID must hold exactly ten entries, because the load callback compares the completed
		// count with its length.
		tabs = new ImageView[6];

		// <----controls layouts---->
		rLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		rLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		btTanpura = (ImageView) findViewById(R.id.btTanpura);
		btFx1 = (ImageView) findViewById(R.id.btFx1);
		btFx2 = (ImageView) findViewById(R.id.btFx2);
		btFx3 = (ImageView) findViewById(R.id.btFx3);
		btFx4 = (ImageView) findViewById(R.id.btFx4);
		// <-----audio stuff------>
		mediaPlayer = MediaPlayer.create(this, R.raw.tanpura);

		btTanpura.setOnTouchListener(this);
		btFx1.setOnTouchListener(this);
		btFx2.setOnTouchListener(this);
		btFx3.setOnTouchListener(this);
		btFx4.setOnTouchListener(this);

		tabs[0] = (ImageView) findViewById(R.id.tab1);
		tabs[1] = (ImageView) findViewById(R.id.tab2);
		tabs[2] = (ImageView) findViewById(R.id.tab3);
		tabs[3] = (ImageView) findViewById(R.id.tab4);
		tabs[4] = (ImageView) findViewById(R.id.tab5);
		tabs[5] = (ImageView) findViewById(R.id.tab6);

		tabs[0].setOnTouchListener(this);
		// The drawing cache is read in onTouch to ignore touches on transparent pixels, so every
		// drum needs it enabled.
		tabs[0].setDrawingCacheEnabled(true);
		tabs[1].setOnTouchListener(this);
		tabs[1].setDrawingCacheEnabled(true);
		tabs[2].setOnTouchListener(this);
		tabs[2].setDrawingCacheEnabled(true);
		tabs[3].setOnTouchListener(this);
		tabs[3].setDrawingCacheEnabled(true);
		tabs[4].setOnTouchListener(this);
		tabs[4].setDrawingCacheEnabled(true);
		tabs[5].setOnTouchListener(this);
		tabs[5].setDrawingCacheEnabled(true);

		// Set the hardware buttons to control the music
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load the sounds
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						// Status is not checked, so a failed load still counts towards the total.
						loaded = ++loadedCount == soundID.length;
					}
				});

		// Resources load in reverse order within each drum group: tabs[0] gets tab3 and tabs[3]
		// gets tab6.
		soundID[0] = soundPool.load(this, R.raw.tab3, 1);
		soundID[1] = soundPool.load(this, R.raw.tab2, 1);
		soundID[2] = soundPool.load(this, R.raw.tab1, 1);
		soundID[3] = soundPool.load(this, R.raw.tab6, 1);
		soundID[4] = soundPool.load(this, R.raw.tab5, 1);
		soundID[5] = soundPool.load(this, R.raw.tab4, 1);
		soundID[6] = soundPool.load(this, R.raw.fxchm, 1);
		soundID[7] = soundPool.load(this, R.raw.fxfl, 1);
		soundID[8] = soundPool.load(this, R.raw.fxgng, 1);
		soundID[9] = soundPool.load(this, R.raw.fxgnr, 1);
		
		SharedPreferences settings = getSharedPreferences("elranor.tabla",0);
		String nilsub1 = settings.getString("nilsub1", null);
		if(nilsub1!=null && nilsub1.length()>=3){				
				
				// Trim the padding and reorder the stored value's segments
				nilsub1 = nilsub1.substring(4, nilsub1.length()-4);
				String first,second,third,fourth,last;
				
				first = nilsub1.substring(nilsub1.length()-2, nilsub1.length());
				last = nilsub1.substring(0,2);
				fourth = nilsub1.substring(4, nilsub1.length()-2);
				third = nilsub1.substring(2,4);
				
				nilsub1 = first+last+fourth+third;
		}
		new GettingTheData().execute();
		
	}
	// <------when any of the buttons on the interface are hit--------->

	public boolean onTouch(View v, MotionEvent event) {

		// Only ACTION_DOWN toggles; pause keeps the playback position, so the next start resumes
		// from there.
		if (v == btTanpura) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (tanpuraOn == 0) {
					tanpuraOn = 1;
					btTanpura.setImageResource(R.drawable.tanpura_active);
					mediaPlayer.setLooping(true);
					mediaPlayer.start();
				} else {
					tanpuraOn = 0;
					mediaPlayer.pause();
					btTanpura.setImageResource(R.drawable.tanpura_normal);
				}
			}
		} else if (v == btFx1 || v == btFx2 || v == btFx3 || v == btFx4) {

			// Down lights the button and plays it; any other action, including moves and up,
			// restores the normal image on currentTab.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				currentTab = (ImageView) v;
				currentTab.setImageResource(R.drawable.fx_active);
				mHandler.post(mPlayback);
			} else
				currentTab.setImageResource(R.drawable.fx_normal);

		} else {

			// Copies the cached rendering of the drum so its pixel under the finger can be tested.
			Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
			int x = (int)event.getX();
			int y = (int)event.getY();
			// Ignore touches on transparent pixels of the drum image
			if (x > 0 && y > 0 && x < bmp.getWidth() && y < bmp.getHeight()) {
				// A pixel value of 0 is fully transparent; returning false leaves the event
				// unconsumed.
				if (bmp.getPixel(x, y) == 0)
					return false;
			}

			// Drums sound only on ACTION_DOWN; later moves and lifts are still consumed by the
			// final return.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				currentTab = (ImageView) v;
				mHandler.post(mPlayback);
			}
		}
		return true;

	}

	/**
	 * Writes the fetched feed to a file and nothing else; the returned string is not used by any
	 * shown callback.
	 */
	public class GettingTheData extends AsyncTask<String, Void, String> {

		// This method gets called on a background thread, asynchronously.

		@SuppressLint("CommitPrefEdits")
		@Override
		protected String doInBackground(String... arg) {

			XMLParser parser = new XMLParser();
			// The app's package name is appended as the src query parameter.
			String xml = parser.getXmlFromUrl(URL + "?src="
					+ getApplicationContext().getPackageName());
			// Only a non-empty result is written; it replaces any earlier copy in the app's files
			// directory.
			if (xml != null && !xml.equals("")) {
				try {
					FileOutputStream fos = new FileOutputStream(new File(
							getApplicationContext().getFilesDir(), "feedxml"));
					fos.write(xml.getBytes());
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "executed";
		}
	}
	
	
	
	/**
	 * Releases both audio players; neither may be used after this.
	 */
	protected void onDestroy() {
		mediaPlayer.release();
		soundPool.release();
		super.onDestroy();
	}

	/**
	 * Finishes the activity and then ends the app's own process.
	 */
	public void onBackPressed() {
		finish();
		System.runFinalizersOnExit(true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	static final String URL = "http://appfeed.example/";
    public static final String PREFS_NAME = "elranor.tabla";

	/**
	 * Assigned in onCreate before any touch listener can run, so mPlayback always sees the filled
	 * array.
	 */
	private ImageView[] tabs;
}
