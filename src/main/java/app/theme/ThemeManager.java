/*
 * Keeps the server's theme list and the installed theme, and downloads both with POST requests
 * that carry any stored credentials. reload reads the installed theme from preferences, empties
 * the list and starts a ThemeLoadTask on a new thread. fetchThemes fetches and parses the list,
 * recomputes the visible themes and posts the result to the UI thread. downloadLayout walks a
 * theme's layouts by recursion, saving each image through saveLayout and posting progress through
 * notifyProgress. The network methods block on the connection and hand UI work to runOnUiThread.
 */
package app.theme;

import static app.theme.PrefsHelper.getIntPref;
import static app.theme.PrefsHelper.getLongPref;
import static app.theme.PrefsHelper.getStringPref;
import static app.theme.PrefsHelper.hasPref;
import static app.theme.PrefsHelper.putBoolPref;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.mivofen.dalitouch.MainActivity;

import imageloader.ColorUtils;
import imageloader.ImageCache;
import imageloader.ImageLoader;
import imageloader.ThemeLoadTask;
import logging.AppLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class ThemeManager {
	
	/**
	 * Built when the class loads; if no MainActivity exists yet, the preferences read as empty and
	 * currentTheme stays null until loadCurrentTheme runs again.
	 */
	public static final ThemeManager instance = new ThemeManager();
	
	/**
	 * The full parsed list, replaced by fetchThemes; visibleThemes is derived from it by
	 * getVisibleThemes and is what getTheme indexes.
	 */
	public ArrayList<Theme> themes = new ArrayList<>();
	public ArrayList<Theme> visibleThemes = new ArrayList<>();
	public Theme currentTheme = null;
	/** The theme server's address; the system property dalitouch.themeServer points it elsewhere. */
	public static String server = System.getProperty("dalitouch.themeServer", "https://theme-server.example");
	
	public ThemeManager() {
		loadCurrentTheme();
	}
	
	public void reload(final ThemeListener listener) {
		loadCurrentTheme();
		themes = new ArrayList<>();
		// themes was just emptied, so until the load finishes this list holds at most the
		// installed theme.
		visibleThemes = getVisibleThemes();
		final Thread loader = new Thread(new ThemeLoadTask(this, listener, 1));
		loader.start();
	}
	
	public ArrayList<Theme> getVisibleThemes() {
		final String account = getStringPref("themeAccount");
		final String password = getStringPref("themePassword");
		final boolean loggedIn = (account != null) && (password != null);
		
		// When logged out, the result is the themes list itself, so the insertion below also puts
		// the installed theme into themes.
		final ArrayList<Theme> visibleThemes = loggedIn ? new ArrayList<Theme>() : themes;
		if (loggedIn) {
			for (Theme theme : themes)
				if (!theme.shared) visibleThemes.add(theme);
		}
		
		// currently selected theme is always visible
		if (currentTheme != null) {
			boolean themeFound = false;
			for (Theme theme : visibleThemes) {
				// Matched by id: the list entry takes the installed state, and the installed theme
				// takes the server's timestamp.
				if (theme.themeId == currentTheme.themeId) {
					theme.state = currentTheme.state;
					currentTheme.timestamp = theme.timestamp;
					themeFound = true;
					break;
				}
			}
			if (!themeFound) {
				// Index 0 puts an installed theme that the server did not list at the top.
				visibleThemes.add(0, currentTheme);
			}
		}
		return visibleThemes;
	}
	
	public Theme getTheme(int position) {
		// Out-of-range positions give null, e.g. 3 in a three-entry list.
		return ((position >= 0) && (position < visibleThemes.size())) ? visibleThemes.get(position) : null;
	}
	
	//--------------------------------------------------------------------------------
	// current theme
	//--------------------------------------------------------------------------------
	
	public void loadCurrentTheme() {
		final int themeId;
		// An id of 0, which is also what a missing key or an absent activity reads as, means no
		// theme is installed.
		if ((themeId = getIntPref("themeId")) == 0) {
			currentTheme = null;
		}
		else {
			currentTheme = new Theme(themeId);
			currentTheme.name        = getStringPref("themeName");
			currentTheme.description = getStringPref("themeInfo");
			// These flags are stored as present or absent strings, the way putBoolPref writes
			// them.
			currentTheme.useNameAsTitle = hasPref("themeUseNameAsTitle");
			currentTheme.enableLayouts = hasPref("themeEnableLayouts");
			currentTheme.enableDemoMode = hasPref("themeEnableDemoMode");
			// Stored in seconds, as getThemeDate reads it; a missing timestamp reads as 0, the epoch.
			currentTheme.timestamp   = new Date(getLongPref("themeTimestamp") * 1000L);
			// 3 = error, 2 = valid
			currentTheme.state       = hasPref("themeError") ? 3 : 2;
		}
	}
	
	//--------------------------------------------------------------------------------
	// progress notification
	//--------------------------------------------------------------------------------

	public void notifyProgress(final double progress, final boolean success, final LayoutListener listener) {
		final MainActivity activity = MainActivity.getInstance();
		// Without an activity, the update is dropped.
		if (activity != null) {
			activity.runOnUiThread(new ProgressRunnable(progress, activity, listener, success));
		}
	}
	
	//--------------------------------------------------------------------------------
	// layout download
	//--------------------------------------------------------------------------------
	
	public void downloadLayout(Theme theme, int layoutIndex, LayoutListener listener, int retry) {
		// done?
		if (layoutIndex >= theme.layouts.size()) {
			// no errors
			putBoolPref("themeError", false);
			// -> installed! (2 = valid)
			theme.state = 2;
			// An empty layout list lands here at once and reports completion.
			notifyProgress(1.0, true, listener);
			return;
		}
		// get layout at index
		final double progress = (double)(layoutIndex + 1) / (double)(theme.layouts.size());
		// progress is the share done once this layout is saved: with 4 layouts, index 0 gives 0.25
		// and index 3 gives 1.0, and the following call then reports 1.0 again on completion.
		final Theme.ThemeLayout layout = theme.layouts.get(layoutIndex);
		//
		// download
		//
		int status = 0;
		InputStream input = null;
		HttpURLConnection urlConnection = null;
		// status stays 0 when no response arrives, so such failures count as retryable below.
		try {
			// create URL and connection
			final String url = String.format(Locale.US, "%s/theme/get/%d/%d", server, theme.themeId, layout.layoutId);
			urlConnection = openPostConnection(url);
			// download image
			status = urlConnection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("theme-server.example returned status code = " + status);
			}
			input = urlConnection.getInputStream();
			saveLayout(layout, input);
			notifyProgress(progress, true, listener);
			// Each layout starts over at retry 1. This connection and stream are closed only after
			// the rest of the chain returns, because finally runs after this call.
			downloadLayout(theme, layoutIndex + 1, listener, 1);
		}
		// error handling
		catch (IOException error) {
			AppLog.log(0, "failed to download layout " + layout.layoutId + ": " + error.getMessage() + " (retry " + retry + ")");
			// A 404 fails at once; otherwise, starting from 1, a layout gets three attempts before
			// the theme is marked failed. An invalid image from saveLayout arrives here with
			// status 200 and is retried.
			if ((status == HttpURLConnection.HTTP_NOT_FOUND) || (retry >= 3)) {
				// download failed! (3 = error)
				theme.state = 3;
				notifyProgress(1.0, false, listener);
			}
			else {
				// -> retry!
				downloadLayout(theme, layoutIndex, listener, retry + 1);
			}
		}
		// clean up
		finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception ignored) {}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	public void saveLayout(Theme.ThemeLayout layout, InputStream input) throws IOException {
		final MainActivity activity = MainActivity.getInstance();
		// Without an activity, nothing is saved and no error is raised, so the download goes on as
		// if the layout had been saved.
		if (activity == null) return;
		// Runs before imageWidth and imageHeight are read to size the loader.
		activity.loadImageSize();
		final ImageLoader imageLoader = new ImageLoader(activity, activity.imageWidth, activity.imageHeight, 4);
		final ImageLoader.ImageSource imageSource = new ImageLoader.ImageSource(input, layout.width, layout.height);

		BitmapDrawable drawable = null;
		final ImageCache imageCache = imageLoader.cache;
		if (imageCache != null) {
			final String key = imageSource.toString();
			final LruCache memoryCache = imageCache.memoryCache;
			if (memoryCache != null) {
				// A memory-cache hit under the source's string key skips decoding the stream.
				drawable = (BitmapDrawable) memoryCache.get(key);
			}
		}

		if (drawable == null) {
			final Bitmap bitmap = imageLoader.processBitmap(imageSource);
			if (bitmap != null) {
				drawable = new BitmapDrawable(imageLoader.resources, bitmap);
			}
		}
		
		if (drawable != null) {
			final File file = Layout.getThemeLayoutFile(layout.layoutId);
			// A null file skips the write without error.
			if (file != null) {
				AppLog.log(3, String.format("setting new theme layout at: \"%s\"", file.getAbsolutePath()));
				ColorUtils.saveDrawable(file, drawable, null);
			}
		}
		else {
			// A failed decode becomes an IOException, which downloadLayout retries.
			throw new IOException("invalid image data!");
		}
	}
	
	//--------------------------------------------------------------------------------
	// theme list update
	//--------------------------------------------------------------------------------
	
	/** downloads and parses the theme list, then reports the result on the UI thread
	 *  @param listener - receives the result
	 *  @param retry - current attempt */
	public void fetchThemes(final ThemeListener listener, int retry) {
		//
		// download
		//
		int status = 0;
		InputStream input = null;
		HttpURLConnection urlConnection = null;
		try {
			// create URL and connection
			final String url = server + "/theme/get";
			urlConnection = openPostConnection(url);
			// download theme list
			status = urlConnection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("theme-server.example returned status code = " + status);
			}
			input = urlConnection.getInputStream();
			// parse themes
			final ThemeXmlParser parser = new ThemeXmlParser();
			// themes changes only when the download succeeds. A parse error inside the parser is
			// logged there and yields a partial or empty list here, which still counts as success.
			themes = parser.parse(input);
			// parse successful!
			visibleThemes = getVisibleThemes();
			AppLog.log(3, "connected to theme-server.example");
		}
		// error handling
		catch (IOException ioError) {
			AppLog.log(0, "update failed: " + ioError.getMessage() + " (retry " + retry + ")");
			// A 404 ends at once; other failures retry until retry reaches 3.
			if ((status == HttpURLConnection.HTTP_NOT_FOUND) || (retry >= 3)) {
				// download failed! A 200 whose body could not be read counts as failed too.
				if (status == HttpURLConnection.HTTP_OK) {
					status = 0;
				}
			}
			else {
				// -> retry!
				fetchThemes(listener, retry + 1);
				// The nested call posts its own result, so this attempt must not post one as well.
				return;
			}
		}
		// clean up
		finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception ignored) {}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// result
		final MainActivity activity = MainActivity.getInstance();
		if (activity != null) {
			// Success needs a final status of 200, and the last flag marks a 404. For example,
			// three 500 responses give false and false.
			activity.runOnUiThread(new LoginResultRunnable(status == HttpURLConnection.HTTP_OK, activity, listener, status == HttpURLConnection.HTTP_NOT_FOUND));
		}
	}
	
	/** opens a POST connection, sending the stored account credentials if present */
	public HttpURLConnection openPostConnection(final String url) throws IOException {
		final String account = getStringPref("themeAccount");
		final String password = getStringPref("themePassword");
		OutputStream outputStream = null;
		try {
			// Credentials go as a URL-encoded form body of u and p; if either one is missing, the
			// body is empty.
			final byte[] post = ((account != null) && (password != null)) ? ("u=" + URLEncoder.encode(account, "US-ASCII") + "&p=" + URLEncoder.encode(password, "US-ASCII")).getBytes("US-ASCII") : new byte[0];
			final int postLength = post.length;
			final URL theURL = new URL(url);
			final HttpURLConnection urlConnection = (HttpURLConnection)(theURL.openConnection());
			urlConnection.setAllowUserInteraction(false);
			// Needed before getOutputStream can be used to write the body.
			urlConnection.setDoOutput(true);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setUseCaches(false);
			// Connecting and reading each time out after 5 seconds, raising an IOException that
			// the callers' retry logic handles.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Content-Length matches the body, so it is 0 without credentials.
			urlConnection.setRequestProperty("Content-Length", Integer.toString(postLength));
			outputStream = new DataOutputStream(urlConnection.getOutputStream());
			outputStream.write(post);
			outputStream.close();
			return urlConnection;
		} catch (IOException error) {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {}
			}
			// The stream is closed and the error is rethrown for the caller's retry handling.
			throw error;
		}
	}
	
	//--------------------------------------------------------------------------------
	// listener interfaces
	//--------------------------------------------------------------------------------
	
	public interface LayoutListener {
		
	}
	
	public interface ThemeListener {
		
	}
	
}
