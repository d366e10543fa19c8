package beltedex.com.iroadcloud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.flic.lib.FlicAppNotInstalledException;
import io.flic.lib.FlicButton;
import io.flic.lib.FlicManager;
import io.flic.lib.FlicManagerInitializedCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import beltedex.com.iroadcloud.camera.Camera;
import beltedex.com.iroadcloud.camera.Cameras;
import beltedex.com.iroadcloud.communication.TCP_ToServer;
import beltedex.com.iroadcloud.location.Detector;
import beltedex.com.iroadcloud.location.LocationServiceManager;
import beltedex.com.iroadcloud.location.TrapsData;
import beltedex.com.iroadcloud.utils.PhoneCallListener;
import beltedex.com.iroadcloud.utils.SharedData;
import beltedex.com.iroadcloud.utils.SoundUtils;
import beltedex.com.iroadcloud.utils.Utils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {
	private GoogleMap mMap;
	public static String mVersion = null;
	public static String mInstallVersion = null;
	public static boolean mFirstTime = true;
	private static boolean mSendConfirmation = false;
	private static boolean mShowSplash = false;
	public static boolean mShowThanks = false;

	private int mLastRotation = 0;

	private int mRotation;
	private boolean mSetHeight;

	private boolean mDisplayRegistration = false;

	private RelativeLayout mTopArea;
	private RelativeLayout mAlertArea;
	private RelativeLayout mAlertRed;
	private ImageView mMapView;
	private ImageView mAmbus;
	private ImageView mGPS_quality;
	private TextView mDirection;
	private TextView mSpeed;
	private TextView mDistance;

	private static boolean mActive = false;

	private ScrollView mMapViewScroller;
	private ImageView mMapViewLines;
	private boolean mDidCreateMapViewLines;
	private int mSpeedOnly = 10;
	private Location mLastLocation = null;

	private int mLastAlert;

	private PhoneCallListener phoneCallListener;

	private static final int CAMERA_REQUEST = 1888;
	private String mCameraWorkingPath;

	private Vector<Marker> mCameras = new Vector<>();

    public static boolean mSayThanks = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		System.gc();
		// A screen recreated while the camera is open still mails the photo it asked for.
		if (savedInstanceState != null)
			mCameraWorkingPath = savedInstanceState.getString("cameraWorkingPath");

		setContentView(R.layout.activity_main);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mSetHeight = false;

		if (!mShowSplash) {
			mShowSplash = true;
			Intent intent = new Intent(MainActivity.this, SplashActivity.class);
			startActivity(intent);
		}

		if (!mSendConfirmation)
		if (!SharedData.getPrefBoolean("iRoadCloudRegistrationSend", false) && SharedData.getPrefString("iRoadCloudRegistration", "").length() > 0) {
			TCP_ToServer.sendConfirmation();
		}

		// register phone call listener
		phoneCallListener = new PhoneCallListener(this);
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
		mDidCreateMapViewLines = false;

		// start location manager
		LocationServiceManager.start(1);

		// ask for permissions
        Utils.callPrivilegeApprove(this);
		Utils.setDefaultValues();

		if (savedInstanceState == null) {

			try {
				FlicManager.getInstance(this, new FlicManagerInitializedCallback() {
					@Override
					public void onInitialized(FlicManager manager) {
						manager.initiateGrabButton(MainActivity.this);
					}
				});
			} catch (FlicAppNotInstalledException err) {  // Flic App not installed
				Toast.makeText(this, "Flic App is not installed", Toast.LENGTH_SHORT).show();
			}
		}

		new Thread() {
			public void run() {
				getVersion();
			}
		}.start();

		mTopArea = (RelativeLayout)findViewById(R.id.top_area);
		mAlertArea = (RelativeLayout)findViewById(R.id.alert_area);
		mGPS_quality = (ImageView)findViewById(R.id.gps_quality);
		mAmbus = (ImageView)findViewById(R.id.ambus);
		mSpeed = (TextView)findViewById(R.id.speed);
		mDirection = (TextView)findViewById(R.id.direction);
		mDistance = (TextView)findViewById(R.id.distance);

		mDistance.setText("");
		mSpeed.setText("         ");
		mDirection.setText("    ");
		mAmbus.setVisibility(View.GONE);

		mAlertRed = (RelativeLayout)findViewById(R.id.alert_red);

		findViewById(R.id.ButtonLike).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pressButton();

				if (Detector.getLatitude() > 0.0) {
					TCP_ToServer.checkForUpdate("LIK" + Detector.getLatitude() + ":" + Detector.getLongitude() + ":" + Detector.GetDirection() + ":0");
					done();
				}
			}
		});
		findViewById(R.id.ButtonUnlike).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pressButton();

				if (Detector.getLatitude() > 0.0) {
					TCP_ToServer.checkForUpdate("ULK" + Detector.getLatitude() + ":" + Detector.getLongitude() + ":" + Detector.GetDirection() + ":0");
					done();
				}
			}
		});
		findViewById(R.id.camera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					mCameraWorkingPath = Utils.getPath("Temp") + Utils.getFileName();
					pressButton();

					// open camera
					File output = Utils.openFile(mCameraWorkingPath);
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
					startActivityForResult(cameraIntent, CAMERA_REQUEST);
				}
			}
		});
		findViewById(R.id.speed_camera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pressButton();

				if (Detector.getLatitude() > 0.0) {
					Intent intent = new Intent(MainActivity.this, iRoadCloudReportActivity.class);
					intent.putExtra("location", "CAM");
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.laser_gun).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pressButton();

				if (Detector.getLatitude() > 0.0) {
					Intent intent = new Intent(MainActivity.this, iRoadCloudReportActivity.class);
					intent.putExtra("location", "GUN");
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.police_car).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pressButton();

				if (Detector.getLatitude() > 0.0) {
					Intent intent = new Intent(MainActivity.this, iRoadCloudReportActivity.class);
					intent.putExtra("location", "POL");
					startActivity(intent);

					done();
				}
			}
		});
		findViewById(R.id.ButtonPower).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pressButton();
				LocationServiceManager.stop();
				finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			RelativeLayout landscape = (RelativeLayout) findViewById(R.id.landscapeMap);
			if (landscape != null && !mSetHeight) {
				Rect rectangle = new Rect();
				Window window = getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
				int statusBarHeight = rectangle.top;
				int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
				int titleBarHeight = contentViewTop - statusBarHeight;

				mSetHeight = true;

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int displayHeight = dm.heightPixels;

				ViewGroup.LayoutParams layoutParams = landscape.getLayoutParams();
				layoutParams.height = (displayHeight - contentViewTop - titleBarHeight - statusBarHeight) * 2 - 120;
				landscape.setLayoutParams(layoutParams);

			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		System.gc();

		doShowAmbusTraps();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraWorkingPath", mCameraWorkingPath);
	}

	@Override
	protected void onDestroy() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();

		mActive = false;

		SoundUtils.reset();

		System.gc();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.gc();

		doShowAmbusTraps();
	}

	private void doShowAmbusTraps()
	{
		AsyncTask<Integer, Integer, Boolean> showTraps = new AsyncTask<Integer, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(Integer... arg0) {

				try {
					Thread.sleep(2500);
				} catch (InterruptedException e) {}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean ok) {

				try {
					mActive = true;

					showAmbusTraps();
				} catch (Exception | Error ex) {}
			}
		};
		showTraps.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!SharedData.getPrefBoolean("register", false) && !mDisplayRegistration) {
			mDisplayRegistration = true;
			Intent i = new Intent(this, iRoadCloudRegistrationActivity.class);
			startActivity(i);
		}

	}

	private void showAmbusTraps()
	{
		AsyncTask<Integer, Integer, Boolean> showTraps = new AsyncTask<Integer, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Integer... arg0) {

				if (mFirstTime) {
					mSpeedOnly++;

					for(int wait = 0; wait < 2; wait++) {
						if (!mActive)
							break;

						if (!(LocationServiceManager.getLastAlert() == TrapsData.AlertGreen || mLastAlert != TrapsData.AlertGreen))
							break;

						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
						}
					}
				} else
					mFirstTime = false;

				return true;
			}

			@Override
			protected void onPostExecute(Boolean ok) {

				try {
					if (mShowThanks) {
						mShowThanks = false;
						done();
					}

					Location location = LocationServiceManager.getLastLocationLocation();

					if (mSpeedOnly > 8 && location != null)
						mSpeedOnly = 0;

					Cameras cams = new Cameras();
					Camera camera;
					boolean close500 = false;

					mCameras.clear();
					mMap.clear();

					if (Cameras.total() > 0)
						for (camera = cams.First(); camera != null; camera = cams.Next()) {
							if (!camera.deleted){
								Log.i("MainActivity", camera.lat + "X" + camera.lon);

								if (LocationServiceManager.getDistanceFromCamera(camera.location.mapX, camera.location.mapY) <= 500)
									close500 = true;

								Marker cameraMarker = mMap.addMarker(new MarkerOptions()
										.position(new com.google.android.gms.maps.model.LatLng(camera.lat, camera.lon))
										.icon(BitmapDescriptorFactory.fromResource(getCameraType(camera))));
								cameraMarker.setTag((int)camera.id);

								if (SharedData.getPrefBoolean("OperatorCode", false)) {
									cameraMarker.setTitle("" + camera.id);
								}

								mCameras.add(cameraMarker);
							}
						}

					if (close500) {
						findViewById(R.id.ButtonLike).setEnabled(true);
						findViewById(R.id.ButtonUnlike).setEnabled(true);
					} else {
						findViewById(R.id.ButtonLike).setEnabled(false);
						findViewById(R.id.ButtonUnlike).setEnabled(false);
					}

					if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						location = LocationServiceManager.getLastLocationLocation();

						if (location != null && (mLastLocation == null || (mLastLocation.getLongitude() != location.getLongitude() || mLastLocation.getLatitude() != location.getLatitude()))) {
							moveCamera(new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude()), location.hasBearing(), location.getBearing(), true);
							mLastLocation = location;
						}
					}

					int speed = LocationServiceManager.getLastLocationSpeed();
					mSpeed.setText("" + speed);

					mRotation = LocationServiceManager.getLastLocationDirection();
					if (speed > 1)
						mDirection.setText("" + mRotation);

					int blue = Color.argb(255, 19, 42, 77);

					mLastAlert = LocationServiceManager.getLastAlert();
					if (mLastAlert == TrapsData.AlertGreen) {
						mDistance.setText("");
						mAlertArea.setBackgroundColor(blue);
						mAmbus.setVisibility(View.GONE);
						mAlertRed.setVisibility(View.GONE);
					} else {
						mAmbus.setVisibility(View.VISIBLE);

						int ambusDrawable;
						if (LocationServiceManager.getLastType() == Camera.typeCamera)
							ambusDrawable = R.mipmap.camera_not_listed;
						else if (LocationServiceManager.getLastType() == Camera.typeGun)
							ambusDrawable = R.mipmap.laser_gun_ambus;
						else
							ambusDrawable = R.mipmap.police_ambus;

						mAmbus.setImageResource(ambusDrawable);

						mAlertArea.setBackgroundColor(Color.RED);

						int distance = Math.min(LocationServiceManager.getDistanceFromTrap(), 2000);

						if (distance < 1000)
							mDistance.setText(" " + distance);
						else
							mDistance.setText("" + distance);

						mAlertRed.setVisibility(View.VISIBLE);
					}

				} catch (Exception ex) {
				} catch (Error er) {}

				if (mActive)
					showAmbusTraps();
			}
		};
		showTraps.execute();
	}

	private int getCameraType(Camera camera) {
		if (camera.type == Camera.typeCamera)
			return R.mipmap.camera_not_listed;
		else
		if (camera.type == Camera.typeGun)
			return R.mipmap.laser_gun_ambus;
		else
			return R.mipmap.police_ambus;
	}

	// Call back function for camera button and open camera intent
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		try {

			super.onActivityResult(requestCode, resultCode, data);

			if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.setType("image/png");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "reports@mail.example" });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_image_subject));
				emailIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.send_image_body) +
								"\nUser:" + SharedData.getPrefString("activationCode", "") +
								"\nhttps://www.google.co.il/maps?q=loc:" + Detector.getLatitude() + "," + Detector.getLongitude());
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				File photo = Utils.openFile(mCameraWorkingPath);
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));

				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_image_subject)));
			}
			else if (requestCode != CAMERA_REQUEST) { // consider Flic setup request code!

				FlicManager.getInstance(this, new FlicManagerInitializedCallback() {
					@Override
					public void onInitialized(FlicManager manager) {
						FlicButton button = manager.completeGrabButton(requestCode, resultCode, data);
						if (button != null) {
							button.registerListenForBroadcast(8);
							Toast.makeText(MainActivity.this, "Grabbed a button", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MainActivity.this, "Did not grab any button", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

		} catch (Exception ex) {}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened( int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId())
		{
		case R.id.ic_menu_manage:
			Intent i = new Intent(this, iRoadCloudSetupActivity.class);
			startActivity(i);
			res = true;
			break;
		}
		if (!res)
			res = super.onOptionsItemSelected(item);

		return res;
	}    

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		LocationServiceManager.stop();		
	}

	public void getVersion() {
		BufferedInputStream bis = null;
		ByteArrayBuffer baf = null;
		InputStream is = null;
		try {
			URL url = new URL("http://www.updates.example/appversion.txt");
			URLConnection ucon = url.openConnection();
			ucon.setUseCaches(false);
			is = ucon.getInputStream();
			bis = new BufferedInputStream(is);

			baf = new ByteArrayBuffer(6144);
			int current;
			byte[] buffer = new byte[6144];
			while ((current = bis.read(buffer)) != -1) {
				baf.append(buffer, 0, current);
			}

			String txt = new String(baf.toByteArray());
			String[] parts = txt.split("\n");

			if (parts.length > 0) {
				getInstalledAppVersion();

				if (mInstallVersion != null && !mInstallVersion.equals(parts[0])) {
					mVersion = parts[0];
				}
			}
		} catch (Exception e) {
			Log.i("MainActivity", e.getMessage());
		}
		try {
			bis.close();
		} catch (Exception e) {
		}
		;
		try {
			is.close();
		} catch (Exception e) {
		}
		;

		if (baf != null)
			baf.clear();
	}

	private void getInstalledAppVersion()
	{
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			if (info != null && info.versionName != null && !info.versionName.equals("") )
				mInstallVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

	}
	private void done() {
		findViewById(R.id.thanks).setVisibility(View.VISIBLE);

		AsyncTask<Integer, Integer, Boolean> showTraps = new AsyncTask<Integer, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Integer... arg0) {

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				try {
					findViewById(R.id.thanks).setVisibility(View.GONE);
					TCP_ToServer.checkForUpdate("");
				} catch (Exception | Error ex) {}
			}
		};
		showTraps.execute();
	}


	private void moveCamera(com.google.android.gms.maps.model.LatLng lastPlace, boolean hasBearing, float b, boolean move) {
		CameraPosition currentPlace;

		if (move) {
			if (hasBearing) {
				currentPlace = new CameraPosition.Builder()
						.target(lastPlace)
						.zoom(mMap.getCameraPosition().zoom)            // Sets the zoom
						.bearing(b)
						.build();                   			// Creates a CameraPosition from the builder
			} else
				currentPlace = new CameraPosition.Builder()
				.target(lastPlace)
				.zoom(mMap.getCameraPosition().zoom)            // Sets the zoom
				.build();                   			// Creates a CameraPosition from the builder
		} else
			currentPlace = new CameraPosition.Builder()
		.target(lastPlace)
		.build();                   			// Creates a CameraPosition from the builder

		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
		mMap.setTrafficEnabled(true);
	}

	// customize map
	@Override
	public void onMapReady(GoogleMap googleMap) {

		mMap = googleMap;

		mMap.getUiSettings().setMyLocationButtonEnabled(true);
		mMap.getUiSettings().setCompassEnabled(true);
		CameraUpdate zoom=CameraUpdateFactory.zoomTo(16f);
		mMap.animateCamera(zoom);

		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				Utils.callPrivilegeApprove(MainActivity.this);
			}
			else
				mMap.setMyLocationEnabled(true);
		}
		else
			mMap.setMyLocationEnabled(true);

		// turn off follow me location when click on the map
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(com.google.android.gms.maps.model.LatLng point) {

				if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					mMap.setMyLocationEnabled(false);

				// wait 10 second, then turn the follow location on
				AsyncTask<Integer, Integer, Boolean> waiter = new AsyncTask<Integer, Integer, Boolean>() {

					@Override
					protected Boolean doInBackground(Integer... arg0) {

						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
						}

						return true;
					}

					@Override
					protected void onPostExecute(Boolean ok) {

						if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
							mMap.setMyLocationEnabled(true);
					}
				};
				waiter.execute();
			}                    
		});
	}

	// query road speed limits and log the response
	private void getSpeed(String lat) {
		AsyncTask<Integer, Integer, Boolean> speed = new AsyncTask<Integer, Integer, Boolean>() {
			String data = null;
			@Override
			protected Boolean doInBackground(Integer... arg0) {

				String URL = null;
				try {
					URL = "https://roads.googleapis.com/v1/speedLimits?path=" + URLEncoder.encode("38.75807927603043,-9.03741754643809|38.6896537,-9.1770515|41.1399289,-8.6094075", "UTF-8") + "&YOUR_API_KEY";
					URI uri = new URI(URL);
					HttpClient client = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					request.setURI(uri);
					Log.i("MainActivity", client.execute(request).toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				InputStream iStream = null;
				HttpURLConnection urlConnection = null;
				try{
					URL url = new URL(URL);

					urlConnection= (HttpURLConnection) url.openConnection();
					urlConnection.connect();
					iStream = urlConnection.getInputStream();
					BufferedReader brr = new BufferedReader(new InputStreamReader(iStream));
					StringBuffer sb = new StringBuffer();
					String line = "";
					while ((line = brr.readLine()) != null) {
						sb.append(line);
					}

					data = sb.toString();
					brr.close();
				} catch (Exception e) {
					return false;
				} finally{
					try {
						iStream.close();
					} catch (Exception e) {
					}
					urlConnection.disconnect();
				}

				if (data == null)
					Log.i("MainActivity", "2 NULL");
				else
					Log.i("MainActivity", "2 " + data);

				return true;
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				// nothing to do
			}
		};
		speed.execute();
	}

	private void pressButton() {
		SoundUtils.play(R.raw.button_press);
	}

}
