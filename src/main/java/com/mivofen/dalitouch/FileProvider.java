package com.mivofen.dalitouch;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.theme.Layout;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Content provider serving layout images as JPEG files.
 */
public class FileProvider extends ContentProvider
{
	/**
	 * Same value as UriMatcher.NO_MATCH, which onCreate passes to the matcher as the root code, so
	 * unmatched URIs land in this case.
	 */
	public static final int UNMATCHED = 0;

	public UriMatcher matcher;

	@Override
	public final boolean onCreate()
	{
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Code 1 is the only registered route; the "*" accepts exactly one path segment after
		// layout/.
		matcher.addURI("com.mivofen.dalitouch.provider", "layout/*", 1);
		return true;
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
		String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public final String getType(Uri uri)
	{
		String type = null;
		// Unmatched URIs return null, which tells callers the type is unknown.
		switch (matcher.match(uri))
		{
			case 1:
				type = "image/jpeg";
				break;
			case UNMATCHED:
				break;
		}
		return type;
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection,
		String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public final ParcelFileDescriptor openFile(Uri uri, String mode)
		throws FileNotFoundException
	{
		File file = null;
		switch (matcher.match(uri))
		{
			case 1:
				// Stays 0 when the segment is null or does not parse, so such URIs fall back to
				// layout index 0.
				int idx = 0;
				try
				{
					String path = uri.getLastPathSegment();
					if (path != null)
					{
						// Strip name prefix and file extension to get the layout index
						idx = Integer.parseInt(path.substring(7, path.length() - 4));
					}
				}
				catch (Exception ex)
				{
					// ignore
				}
				// A null file from here ends in the FileNotFoundException below.
				file = Layout.getLayoutFile(idx);
				break;
			case UNMATCHED:
				break;
		}
		if (file == null)
		{
			throw new FileNotFoundException("Unsupported uri: " + uri);
		}
		// Always read-only, whatever mode the caller asked for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

	@Override
	public final String[] getStreamTypes(Uri uri, String mimeTypeFilter)
	{
		String[] mimeTypes = null;
    	if (ClipDescription.compareMimeTypes("image/jpeg", mimeTypeFilter))
		{
			switch (matcher.match(uri))
			{
				case 1:
					mimeTypes = new String[] { "image/jpeg" };
					break;
				case UNMATCHED:
					break;
			}
		}
		return mimeTypes;
	}
}
