/*
 * Downloads a GIF on a background thread into a fixed temp.gif file in app storage, decodes it
 * into a GifDrawable, and shows it on the target view only if the view's tag still equals this
 * task's URL. Before downloading it installs an HTTP response cache for URL connections if none is
 * installed yet, in the picasso-cache directory, sized to 2% of that volume's total space and
 * clamped between 5 MB and 50 MB. The view is held weakly so a pending task does not keep it
 * alive.
 */
package com.soldevik.service;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.StatFs;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifLoaderTask extends AsyncTask<String, Void, GifDrawable> {
	private static final int BUFFER_SIZE = 8 * 1024;

	private static final String TAG = "GifLoaderTask";

	/**
	 * Picasso's default cache directory.
	 */
	private static final String PICASSO_CACHE = "picasso-cache";
	/**
	 * Lower bound for the disk cache size. (5MB).
	 */
	private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;

	private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;

	private Context context;

	private WeakReference<GifImageView> gifImageViewRef;

	private String url;

	public GifLoaderTask(Context context, GifImageView gifImageView, String url) {
		// The application context is kept so the task does not hold on to an Activity.
		this.context = context.getApplicationContext();
		gifImageViewRef = new WeakReference<GifImageView>(gifImageView);
		this.url = url;
	}

	@Override
	protected GifDrawable doInBackground(String... urls) {
		GifDrawable result = null;

		String imageUrl = urls[0];
		InputStream in = null;
		FileOutputStream out = null;

		installCacheIfNeeded(context);

		try {
			// Every task writes the same temp.gif, and any old copy is deleted first.
			File file = new File(context.getFilesDir(), "temp.gif");
			file.delete();
			out = new FileOutputStream(file);

			in = new BufferedInputStream(new URL(imageUrl).openStream());

			byte[] data = new byte[BUFFER_SIZE];
			int readByte;
			while ((readByte = in.read(data)) != -1) {

				// Checked once per chunk; on interrupt the partial file is closed and null is
				// returned without decoding.
				if (Thread.currentThread().isInterrupted()) {
					// the task was interrupted, return
					out.close();
					return result;
				}

				out.write(data, 0, readByte);
			}

			out.close();
			// Decoding happens only after the whole stream has been written and the file closed.
			result = new GifDrawable(file);
		} catch (IOException ex) {
			// a failed download leaves the result empty
		} finally {
			closeSilently(in);
			closeSilently(out);
		}

		return result;
	}

	@Override
	protected void onPostExecute(GifDrawable result) {
		super.onPostExecute(result);

		// Null if the view has already been collected, in which case nothing is updated.
		GifImageView gifImageView = gifImageViewRef.get();
		if (gifImageView != null) {
			// set the gif only if the ImageView wasn't reused while downloading the gif
			if (result != null && this.url.equals(gifImageView.getTag())) {
				gifImageView.setImageDrawable(result);
				gifImageView.setVisibility(View.VISIBLE);
			} else {
				// On failure, or when the view's tag no longer matches this URL, the image is
				// cleared and the view hidden.
				gifImageView.setImageDrawable(null);
				gifImageView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private static void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	static File createDefaultCacheDir(Context context) {
		final File cache = new File(context.getApplicationContext().getCacheDir(), PICASSO_CACHE);
		if (!cache.exists()) {
			cache.mkdirs();
		}
		return cache;
	}

	/**
	 * For a 16 GB volume, 2% is about 343 MB, which is clamped to 50 MB; for a 100 MB volume, 2%
	 * is 2 MB, which is raised to 5 MB. If StatFs rejects the path, the 5 MB minimum is used.
	 */
	static long calculateDiskCacheSize(File dir) {
		long size = MIN_DISK_CACHE_SIZE;

		try {
			final StatFs statFs = new StatFs(dir.getAbsolutePath());
			// This is total space, not free space: block count times block size, widened to long
			// first so large volumes do not overflow int.
			final long available = ((long) statFs.getBlockCount() * statFs.getBlockSize());
			// Target 2% of the total space.
			size = available / 50;
		} catch (IllegalArgumentException ignored) {
		}
		// Bound inside min/max size for disk cache.
		return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
	}

	/**
	 * Only the first successful call installs a cache; if install fails with an I/O error, no
	 * cache is set and the next call tries again.
	 */
	static void installCacheIfNeeded(Context context) {
		HttpResponseCache installed = HttpResponseCache.getInstalled();
		if (installed == null) {
			try {
				File cacheDir = createDefaultCacheDir(context);
				long cacheSize = calculateDiskCacheSize(cacheDir);
				HttpResponseCache.install(cacheDir, cacheSize);
			} catch (IOException ignored) {
			}
		}
	}
}
