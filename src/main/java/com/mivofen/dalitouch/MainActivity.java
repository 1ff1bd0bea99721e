/*
 * Hosts the app's fragment screens in the fragContent container, starting with the device list,
 * and owns the DaliEngine the fragments use. onCreate asks for location and storage permissions
 * and exports the layout images to a public pictures folder when that folder has none. onPause
 * shuts down scanning, the BLE connection, the sound pool and the icon cache unless closeOnPause
 * was cleared just before. The public methods let other code switch screens, refresh device rows,
 * show dialogs and drive the shared spinner and status bar.
 */
package com.mivofen.dalitouch;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import logging.AppLog;

import app.theme.ActionRunnable;
import app.theme.AlbumExportTask;
import app.theme.DaliBleEngine;
import app.theme.DaliDevice;
import app.theme.DaliEngine;
import app.theme.DialogRunnable;
import app.theme.ImageTargetCallback;
import app.theme.Layout;
import app.theme.PrefsHelper;
import app.theme.ThemeManager;
import app.theme.VisibilityRunnable;

import app.layout.DeviceListFragment;
import app.layout.LayoutFragment;
import app.layout.ThemesFragment;

import imageloader.ImageCache;
import imageloader.ImageLoader;

import com.mivofen.dalitouch.ui.ItemViewFragment;
import com.mivofen.dalitouch.ui.SignalBarsView;
import com.mivofen.dalitouch.ui.StatusBarFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Main activity implementing the root-level fragment hierarchy
 */
public class MainActivity extends Activity
{
	/**
	 * A weak reference, so the static field does not keep a destroyed activity alive; getInstance
	 * returns null once it is collected.
	 */
	public static WeakReference<MainActivity> instance = new WeakReference<MainActivity>(null);
	public DaliEngine engine = null;
	/**
	 * Used together with logoClickCount by onLogoClick to time the gap between logo taps.
	 */
	public long lastLogoClickTime;
	public long logoClickCount;
	/**
	 * Cleared by a caller to keep the engine open across one pause; onPause sets it back to true
	 * each time, so it must be cleared again before every pause that should be skipped.
	 */
	public boolean closeOnPause = true;
	public SoundPool soundPool = null;
	public int soundId;
	public ProgressBar progressSpinner;
	/**
	 * 0.0 means loadImageSize has not yet read the image bounds.
	 */
	public double imageAspectRatio = 0.0;
	public int imageWidth = 0;
	public int imageHeight = 0;

	public static MainActivity getInstance()
	{
		return instance.get();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		// Set before super.onCreate so code that calls getInstance during creation already sees
		// this activity.
		instance = new WeakReference<MainActivity>(this);
		super.onCreate(savedInstanceState);

		AppLog.level = PrefsHelper.getIntPref("logLevel");
        engine = new DaliEngine();
        setContentView(R.layout.activity_main);
        getFragmentManager().beginTransaction()
                .add(R.id.fragContent, new DeviceListFragment()).commit();
        progressSpinner = findViewById(R.id.progressSpinner);
        progressSpinner.setVisibility(View.GONE);

		// Request location access for BLE scanning and storage access for exporting layouts
		if (Build.VERSION.SDK_INT >= 23)
		{
			ArrayList<String> permReq = new ArrayList<String>();

			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
				permReq.add(Manifest.permission.ACCESS_FINE_LOCATION);

			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
				permReq.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (!permReq.isEmpty())
			{
				// Request code 101 is the value onRequestPermissionsResult checks for.
				requestPermissions(permReq.toArray(new String[0]), 101);
			}
		}

		// Export layout images to the pictures folder if it is missing or empty
		final MainActivity act = MainActivity.getInstance();
		if (act != null)
		{
			File layoutDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "DALITouch");
			// An existing folder triggers the export only when it holds no layout paths; a missing
			// folder triggers it only if mkdirs creates it, so a failed mkdirs skips the export.
			if ((layoutDir.isDirectory() ?
				(Layout.getLayoutPaths(layoutDir).length <= 0) : layoutDir.mkdirs()))
			{
				AlbumExportTask task = new AlbumExportTask(layoutDir, act);
				task.execute();
			}
		}
	}

	@Override
	public final void onResume() 
	{ 
		super.onResume();

		// Reload themes
		ThemeManager.instance.reload(null);

		// Load sound on first use
		if (soundPool == null)
		{
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			// The sound is loaded once per resume cycle, since onPause releases the pool and sets
			// it to null.
			soundId = soundPool.load(this, R.raw.tink, 1);
		}
	}

	@Override
	@TargetApi(23)
	public final void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 101)
		{
			String msg = "";
			for (int i=0; i < permissions.length; i++)
			{
				String perm = permissions[i];
				// Assumes grantResults lines up index for index with permissions.
				boolean deny = grantResults[i] != PackageManager.PERMISSION_GRANTED;
				AppLog.log(3, perm + (deny ? ": denied" : ": granted"));
				if (perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)
					|| perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					if (deny)
					{
						msg += "\nLocation access denied: App will not be able to scan!\n";
					}
				}
				else if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					if (!deny)
					{
						// Restart the app once storage access is granted
						PackageManager pm = getPackageManager();
						Intent in = pm.getLaunchIntentForPackage(getPackageName());
						if (in != null)
						{
							// Starts a fresh task and then ends the process; the return skips the
							// dialog, so denials gathered earlier in the loop are not shown.
							startActivity(Intent.makeRestartActivityTask(in.getComponent()));
						}
						Runtime.getRuntime().exit(0);
						return;
					}
					else
					{
						msg += "\nStorage write access denied: App will not be able to export layouts!\n";
					}
				}
			}
			// One dialog lists every denied permission that limits the app.
			if (!msg.isEmpty())
			{
				AlertDialog.Builder	builder = new AlertDialog.Builder(this);
				builder.setTitle("Limited Functionality");
				builder.setMessage(msg);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		}
	}

	@Override
	public final void onPause() 
	{ 
		super.onPause();

		if (closeOnPause)
		{
			progressSpinner.setVisibility(View.GONE);
			setStatusText(null);

			// Close engine
			AppLog.log(4, "DALIEngine.close");
			engine.stopScan();
			// Clears the device list and selection so the device grid starts empty after the
			// refresh below.
			engine.devices = new ArrayList<>();
			engine.selectedDevice = null;
			DaliBleEngine bleEngine = engine.bleEngine;
			// Detach the callback while the BLE engine shuts down
			WeakReference<DaliBleEngine.EngineListener> callbackRef = bleEngine.listenerRef;
			// The saved listener is put back once the adapter is dropped, so the BLE engine can
			// report to it again after a resume.
			bleEngine.listenerRef = null;
			bleEngine.stopScan();
			bleEngine.disconnect();
			if (bleEngine.adapter != null)
			{
				DaliBleEngine.logger.log(3, "adapter deleted");
			}
			bleEngine.adapter = null;
			bleEngine.listenerRef = callbackRef;

			// Null name with flags 0 pops only the top back-stack entry, returning one screen
			// before the device list is refreshed.
			getFragmentManager().popBackStackImmediate(null, 0);
			refreshDeviceList();

			if (soundPool != null)
			{
				soundPool.release();
			}
			soundPool = null;

			// Clear icon images
			ImageCache cache = ImageCache.getInstance(0, getFragmentManager());
			if (cache != null)
			{
				if (cache.memoryCache != null)
				{
					// Only the memory cache is cleared.
					cache.memoryCache.evictAll();
				}
			}
		}
		closeOnPause = true;				// reset flag
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			goBack();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

    //
    // --------- public API -----------------------------------------------------
    //

	public final void showDeviceView(DaliDevice device)
	{
		if (device != null)
		{
			if (!isFragmentShown(ItemViewFragment.class))
			{
				ImageLoader loader = new ImageLoader(this);

				loader.callback = new ImageTargetCallback(this, device, 0);
				// No fragment is pushed here; the callback gets the device and 0 and handles the
				// loaded image.
				loader.display(device.getImage(), null, null);
			}
		}
	}

	public final void showLayoutView(DaliDevice device)
	{
		if (!isFragmentShown(LayoutFragment.class))
		{
			setSpinnerVisible(false);
			setStatusText(null);

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			LayoutFragment layoutFragment = new LayoutFragment();
			layoutFragment.selectedDevice = device;
			transaction.replace(R.id.fragContent, layoutFragment, null);
			// Adding to the back stack lets a back press or the pop in onPause return to the
			// previous screen.
			transaction.addToBackStack("layoutView");
			transaction.commit();
		}
	}

	public final void showThemesView()
	{
		if (!isFragmentShown(ThemesFragment.class))
		{
			setSpinnerVisible(false);
			setStatusText(null);

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fragContent, new ThemesFragment(), null);
			transaction.addToBackStack("themesView");
			transaction.commit();
		}
	}

	public final void loadImageSize()
	{
		// Runs only once: afterwards the ratio is nonzero. For a 400 wide, 300 high image the
		// ratio is 300/400 = 0.75.
		if (imageAspectRatio == 0.0)
		{
			// Decode only the bounds of the fallback layout image to get its aspect ratio
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Only outWidth and outHeight are filled in; no bitmap memory is allocated.
			opt.inJustDecodeBounds = true;
			Resources res = this.getResources();
			BitmapFactory.decodeResource(res, R.drawable.layout_unknown, opt);
			imageWidth = opt.outWidth;
			imageHeight = opt.outHeight;
			// A width of 0, such as after a failed decode, gives 1.0 so the ratio is never 0 or
			// undefined.
			imageAspectRatio = (imageWidth > 0 ? ((double)imageHeight/imageWidth) : 1.0);
		}
	}

	public final void updateDeviceSignal(int index)
	{
		AppLog.log(4, "Main.updateDeviceSignal(): index = " + index);
		FragmentManager fragMgr = getFragmentManager();
		Fragment frag = fragMgr.findFragmentById(R.id.fragContent);
		if (frag instanceof DeviceListFragment)
		{
			DeviceListFragment listFrag = (DeviceListFragment)frag;

			// Set signal level
			int sigLevel = listFrag.getController().getDevice(index).signal;

			GridView gridView = (GridView)listFrag.getView();
			// The same index picks the controller's device and the grid child, so the rows are
			// expected to match device order.
			View childView = gridView != null ? gridView.getChildAt(index) : null;
			SignalBarsView signalView = (childView != null ?
				childView.findViewById(R.id.viewSigBars) : null);
			if (signalView != null)
			{
				signalView.setSignalLevel(sigLevel);
			}
		}
	}

	public final void updateDeviceWidgets(int index)
	{
		AppLog.log(4, "Main.updateDeviceWidgets(): index = " + index);
		FragmentManager fragMgr = getFragmentManager();
		Fragment frag = fragMgr.findFragmentById(R.id.fragContent);
		if (frag instanceof ItemViewFragment)
		{
			ItemViewFragment itemViewFrag = (ItemViewFragment)frag;
			if (engine != null)
			{
				// Update only if the device is the selected one
				DaliDevice deviceToUpdate = engine.getDevice(index);
				// Compares by reference, so widgets refresh only when the changed device is the
				// very object selected.
				if (engine.selectedDevice == deviceToUpdate)
				{
					itemViewFrag.updateWidgets();
				}
			}
		}
	}

	public final void showMessageDialog(final String title, final String msg,
			final DialogInterface.OnClickListener cb)
	{
		// Posted to the UI thread, so any thread may call it.
		runOnUiThread(new DialogRunnable(this, cb, title, msg));
	}

	public final void goBack()
	{
		runOnUiThread(new ActionRunnable(this,1));
	}

	public final void refreshDeviceList()
	{
		FragmentManager fragMgr = getFragmentManager();
		Fragment frag = fragMgr.findFragmentById(R.id.fragContent);
		// Only the device list is refreshed; other screens are left alone.
		if (frag instanceof DeviceListFragment)
		{
			DeviceListFragment listFrag = (DeviceListFragment)frag;
			listFrag.deviceAdapter.notifyDataSetChanged();
		}
	}

	public final void setSpinnerVisible(boolean isVisible)
	{
		// While the layout or themes view fills the content area, the spinner stays hidden
		// whatever the caller asks.
		isVisible = (!isFragmentShown(LayoutFragment.class) && !isFragmentShown(ThemesFragment.class)
			&& isVisible);
		runOnUiThread(new VisibilityRunnable(this, isVisible ? View.VISIBLE : View.GONE));
	}

	public final void setStatusText(final String text)
	{
		FragmentManager fragMgr = getFragmentManager();
		StatusBarFragment statusFrag = (StatusBarFragment)fragMgr.findFragmentById(R.id.fragStatusBar);
		// Updates are dropped while the layout or themes view is shown, matching the spinner rule.
		if (!isFragmentShown(LayoutFragment.class) && !isFragmentShown(ThemesFragment.class)
			&& statusFrag != null)
		{
			statusFrag.statusText.setText(text != null ? text : "");

			// Text starting with ">" is shown blue and made clickable with themesClickListener.
			// Any other text, including null, is white with no listener.
			boolean isBackRef = (text != null && text.startsWith(">"));
			statusFrag.statusText.setTextColor(isBackRef ? statusFrag.getResources().getColor(
				R.color.blue) : Color.WHITE);
			statusFrag.statusText.setOnClickListener(isBackRef ? statusFrag.themesClickListener : null);
		}
	}

	public void onLogoClick(View v)
	{
		// Enable debug menu after five clicks with less than two seconds between them
        if (logoClickCount == 0 || (System.currentTimeMillis() - lastLogoClickTime) >= 2000)
        {
            logoClickCount = 1;
        }
        else
        {
            ++logoClickCount;
        }
		lastLogoClickTime = System.currentTimeMillis();
		// Checked for exactly 5, so further fast taps do not enable the menu again.
		if (logoClickCount == 5)
		{
			AppLog.log(3, "enabling debug menu");
			PrefsHelper.putBoolPref("debugMode", true);

			FragmentManager fragMgr = getFragmentManager();
			Fragment frag = fragMgr.findFragmentById(R.id.fragContent);
			if (frag instanceof DeviceListFragment)
			{
				DeviceListFragment listFrag = (DeviceListFragment)frag;
				listFrag.updateDebugMenu();
			}
		}
	}

    //
    // -------------- helper methods ------------------------------------------------------
    //

	public final boolean isFragmentShown(Class<?> clazz)
	{
		FragmentManager fragMgr = getFragmentManager();
		Fragment frag = fragMgr.findFragmentById(R.id.fragContent);
		// Returns false when the container holds no fragment, since isInstance(null) is false.
		return clazz.isInstance(frag);
	}
}
