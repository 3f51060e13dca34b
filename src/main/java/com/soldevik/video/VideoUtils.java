package com.soldevik.video;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.soldevik.R;
import com.soldevik.dao.Segment;
import com.soldevik.dao.Video;
import com.soldevik.type.TransitionType;
import com.soldevik.util.SoldevikHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoUtils {
	private static final String TAG = VideoUtils.class.getSimpleName();

	private static final String DO_NOT_SHOW_FFMPEG_MODULE_AGAIN = "do_not_show_ffmpeg_module_again";

	public static final String SOLDEVIK_FFMPEG_MODULE_PACKAGE_NAME = "com.soldevik.video";

	private static final String PREVIEW_FILE_PREFIX = "VID_preview_";
	private static final String VIDEO_FILE_EXTENSION = ".mp4";

	public static final int SLOW_TRANSITION_DURATION_IN_MILLIS = 2000;
	public static final int MEDIUM_TRANSITION_DURATION_IN_MILLIS = 1000;
	public static final int FAST_TRANSITION_DURATION_IN_MILLIS = 500;

	public static final int INSTANT_VIDEO_DURATION_LIMIT_IN_MILLIS = 30 * 1000;
	public static final int MAX_DIMENSION_OF_THUMBNAIL = 300;

	/**
	 * Shows question about whether to install video module or not. Question
	 * with "don't ask again" answer. In case of positive answer, redirects
	 * user to Google Play Market. Should be used in UI thread.
	 * 
	 * @param context
	 *            - Context
	 */
	public static void showInstallFFmpegModuleDialog(final Context context) {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A missing preference reads as false, so the dialog appears until the flag has been
		// stored as true.
		boolean doNotShowAgain = pref.getBoolean(
				DO_NOT_SHOW_FFMPEG_MODULE_AGAIN, false);
		if (!doNotShowAgain) {
			new AlertDialog.Builder(context)
					.setTitle(R.string.app_name)
					.setMessage(R.string.ffmpeg_module_question)
					.setPositiveButton(R.string.ffmpeg_module_install_answer,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									openVideoModuleInGooglePlay(context);
								}
							})
					.setNegativeButton(
							R.string.ffmpeg_module_dont_ask_answer,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor edit = pref.edit();
									edit.putBoolean(
											DO_NOT_SHOW_FFMPEG_MODULE_AGAIN,
											true);
									// commit() writes synchronously on the UI thread.
									edit.commit();
								}
							})
					.setNeutralButton(R.string.ffmpeg_module_later_answer, null)
					.show();
		}
	}

	private static void showForceInstallVideoModuleDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(R.string.ffmpeg_module_install_question)
				.setPositiveButton(R.string.ffmpeg_module_install_answer,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								openVideoModuleInGooglePlay(context);
							}
						})
				.setNeutralButton(R.string.cancel, null).show();
	}

	private static void showUpdateVideoModuleDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(R.string.ffmpeg_module_update_question)
				.setPositiveButton(R.string.ffmpeg_module_update_answer,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								openVideoModuleInGooglePlay(context);
							}
						})
				.setNeutralButton(R.string.cancel, null).show();
	}

	private static void showUpdateSoldevikAppDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(R.string.soldevik_app_update_question)
				.setPositiveButton(R.string.ffmpeg_module_update_answer,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								openSoldevikAppInGooglePlay(context);
							}
						})
				.setNeutralButton(R.string.cancel, null).show();
	}

	/**
	 * Checks if Video module is installed and its version is what expected to
	 * be. Shows dialog if needed.
	 * 
	 * @param currentContext
	 *            - current context
	 * @param expectedVersion
	 *            - expected version of video module
	 * @return true if installed version of video module is same as expected by
	 *         Soldevik App; false in other case
	 */
	public static boolean checkVideoModuleVersion(Context currentContext,
			int expectedVersion) {
		// The version counts as correct only when the installed versionCode equals the expected
		// one. A lower code asks for a module update, and a higher one asks for an app update.
		boolean isVersionOk = false;
		try {
			int currentVersion = currentContext
					.getPackageManager()
					.getPackageInfo(SOLDEVIK_FFMPEG_MODULE_PACKAGE_NAME,
							0).versionCode;
			if (currentVersion < expectedVersion) {
				showUpdateVideoModuleDialog(currentContext);
			} else if (currentVersion > expectedVersion) {
				showUpdateSoldevikAppDialog(currentContext);
			} else {
				// try to initialize FFmpeg
				FFmpeg.getInstance();

				isVersionOk = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			showForceInstallVideoModuleDialog(currentContext);
		} catch (Exception e) {
			showDeviceNotSupportedDialog(currentContext);
			logUnsupportedArch();
		}
		return isVersionOk;
	}

	private static void logUnsupportedArch() {
		Map<String, String> params = new HashMap<String, String>();
		String osArch = System.getProperty("os.arch");
		params.put("OS_ARCH", osArch);
		// SUPPORTED_ABIS exists from API 21. Older devices report at most CPU_ABI and CPU_ABI2.
		// Keys are numbered from 1 in both branches, so three ABIs give CPU_ABI1 to CPU_ABI3.
		if (Build.VERSION.SDK_INT >= 21) {
			for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
				params.put("CPU_ABI" + (i + 1), Build.SUPPORTED_ABIS[i]);
			}
		} else {
			params.put("CPU_ABI1", Build.CPU_ABI);
			params.put("CPU_ABI2", Build.CPU_ABI2);
		}
		FlurryAgent.logEvent("UNSUPPORTED_ARCH", params);
	}

	private static void showDeviceNotSupportedDialog(Context context) {
		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.app_name)
				.setMessage(R.string.ffmpeg_module_not_supported_alert)
				.setPositiveButton(R.string.ok, null).show();
	}

	private static void openSoldevikAppInGooglePlay(Context currentContext) {
		openAppInGooglePlay(currentContext, currentContext.getPackageName());
	}

	private static void openVideoModuleInGooglePlay(Context currentContext) {
		openAppInGooglePlay(currentContext, SOLDEVIK_FFMPEG_MODULE_PACKAGE_NAME);
	}

	/**
	 * Opens Google Play Market to specified package id
	 * 
	 * @param currentContext
	 *            - a Context to open UI
	 * @param packageId
	 *            - id of package (app) to open
	 */
	private static void openAppInGooglePlay(Context currentContext,
			String packageId) {
		try {
			// The market scheme is handled by the Play Store app. If nothing handles it, the
			// exception below is swallowed and nothing opens.
			Uri uriToOpen = Uri.parse("market://details?id=" + packageId);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uriToOpen);
			currentContext.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// Google Play is not installed; nothing to open
		}
	}

	/**
	 * Returns file object to save video (output of merging segments). A file is
	 * located in app cache folder.
	 * 
	 * @param context
	 *            - a context to get cache folder
	 * @param userName
	 *            - userAlias for the file name (VID_userAlias-timeStamp.mp4)
	 * @return non-initialized file object
	 */
	public static File getOutputVideoFile(Context context, String userName) {
		// Every character other than letters, digits, '-' and '_' becomes '_'. For example, "a b!"
		// becomes "a_b_". userName must not be null.
		String userAlias = userName.replaceAll("[^A-Za-z0-9-_]", "_");
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
				.format(new Date());

		String path = context.getExternalCacheDir().getAbsolutePath()
				+ File.separator + "VID_" + userAlias + "-" + timeStamp
				+ VIDEO_FILE_EXTENSION;
		return new File(path);
	}

	/**
	 * Returns file object to save preview of video. A file is located in app
	 * cache folder.
	 * 
	 * @param context
	 *            - a context to get cache folder
	 * @param video
	 *            - a video object to create hash value of all its segments
	 * @return preview video file
	 */
	public static File getPreviewVideoFile(Context context, Video video) {
		StringBuilder segmentsInfo = new StringBuilder();
		for (Segment segment : video.getSegments()) {
			segmentsInfo.append(segment.getFilename())
					.append(segment.getStartTimeMillis())
					.append(segment.getEndTimeMillis())
					.append(segment.getMute())
					.append(segment.getTransitionType())
					.append(segment.getTransitionDuration());
		}
		// The name depends only on the segment settings, so an unchanged edit maps to the same
		// preview file and that file can be reused.
		int videoHash = segmentsInfo.toString().hashCode();
		String path = context.getExternalCacheDir().getAbsolutePath()
				+ File.separator + PREVIEW_FILE_PREFIX + videoHash
				+ VIDEO_FILE_EXTENSION;
		return new File(path);
	}

	/**
	 * Returns existing preview video files. Preview files start with
	 * {@link #PREVIEW_FILE_PREFIX} and end with {@link #VIDEO_FILE_EXTENSION}
	 * 
	 * @param context
	 *            - a context to get cache folder
	 * @return array of files
	 */
	public static File[] getExistingPreviewVideoFiles(Context context) {
		File folder = context.getExternalCacheDir();
		File[] listOfFiles = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(PREVIEW_FILE_PREFIX)
						&& name.endsWith(VIDEO_FILE_EXTENSION);
			}
		});
		// File.listFiles returns null when the folder cannot be listed.
		return listOfFiles;
	}

	/**
	 * Returns file object to save video (output of merging segments). A file is
	 * located in the Soldevik folder of DCIM at external storage. If external
	 * storage is not ready to save file - this is returns null.
	 * 
	 * @param context
	 *            - a context to get access to directory
	 * @return non-initialized file in external storage or null
	 */
	public static File getExternalOutputVideoFile(Context context) {
		return getExternalOutputVideoFile(context, null);
	}

	/**
	 * Returns file object to save video - output of merging segments. A file is
	 * located in the Soldevik folder of DCIM at external storage. If external
	 * storage is not ready to save file - this is returns null.
	 * 
	 * @param context
	 *            - a context to get access to directory
	 * @param userName
	 *            - a name of user to use as a part of video name; if empty - is
	 *            ignored
	 * @return non-initialized file in external storage or null
	 */
	public static File getExternalOutputVideoFile(Context context,
			String userName) {
		File outputFile = null;
		// if external storage is removable and not mounted - skip operation
		if (Environment.isExternalStorageRemovable()
				&& !Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
			outputFile = null;
		} else {
			String userAlias = null;
			if (!TextUtils.isEmpty(userName)) {
				userAlias = userName.replaceAll("[^A-Za-z0-9-_]", "_");
			}
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
					Locale.US).format(new Date());

			File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath() , "Soldevik");
			// Creates DCIM/Soldevik on first use. An existing directory is left as is.
			storageDir.mkdirs();
			
			String videoFileName = "VID_";
			// Gives VID_<alias>-yyyyMMdd_HHmmss.mp4, or VID_yyyyMMdd_HHmmss.mp4 without a name.
			// Two calls within the same second yield the same file name.
			if (!TextUtils.isEmpty(userAlias)) {
				videoFileName += userAlias + "-";
			}
			videoFileName += timeStamp + VIDEO_FILE_EXTENSION;

			outputFile = new File(storageDir, videoFileName);
		}
		return outputFile;
	}

	/**
	 * Returns file object to save downloaded bumper. In case of temporary file,
	 * adds suffix. A file is located in the app's movies folder at external
	 * storage.
	 * 
	 * @param context
	 *            - a context to get access to directory
	 * @param url
	 *            - a URL of bumper video
	 * @param isTemporary
	 *            - if file should be considered temporary
	 * @return non-initialized file
	 */
	public static File getBumperVideoFile(Context context, String url,
			boolean isTemporary) {
		String name = SoldevikHelper.convertAssetUrlToLocalFilename(url);
		// The ".tmp" suffix keeps a partial download apart from the finished bumper file.
		if (isTemporary) {
			name = name + ".tmp";
		}
		return new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), name);
	}

	/**
	 * Parses attributes of video. Uses {@link FFmpeg} to get information about
	 * video, uses {@link MediaPlayer#setDataSource(String)} to check that video
	 * can be played. Returns converted video to
	 * {@link com.soldevik.model.Segment}, with information that is important for
	 * stitching.
	 * 
	 * @param path
	 *            - a path to video file
	 * @param converted
	 *            - a segment to fill; if null - a new one is created
	 * @param bumper
	 *            - whether video is a bumper and should be treated as a bumper
	 * @return a segment object with initialized fields with information of
	 *         video
	 * @throws UnsupportedFormatException
	 * @throws UnsupportedVideoOrientationException
	 */
	public static com.soldevik.model.Segment parseVideo(String path, com.soldevik.model.Segment converted, boolean bumper)
			throws UnsupportedFormatException,
			UnsupportedVideoOrientationException {
		FFmpeg.FileMetadata metadata;

		// Null or empty paths are rejected before FFmpeg is touched.
		if (TextUtils.isEmpty(path)) {
			throw new UnsupportedFormatException("There is no path to file");
		}

		try {
			// Any FFmpeg failure is wrapped so that callers handle a single exception type.
			metadata = FFmpeg.getInstance().getMetadata(path);
		} catch (Exception e) {
			throw new UnsupportedFormatException(e);
		}

		if (metadata == null) {
			throw new UnsupportedFormatException(
					"Can't open file or can't parse metadata: " + path);
		}

		// Zero sizes are rejected before the orientation checks, which compare width and height.
		if (metadata.width == 0 || metadata.height == 0) {
			throw new UnsupportedFormatException(
					"Can't parse metadata, width or height is 0: " + path);
		}
		
		// Portrait check, case one: with rotation 0 or 180 the stored size is also the displayed
		// size, so a frame taller than it is wide is portrait. Square frames pass both checks.
		if (metadata.width < metadata.height && metadata.rotate % 180 == 0) {
			throw new UnsupportedVideoOrientationException(
					"Can't add portrait video: " + path);
		}
		
		// Portrait check, case two: with rotation 90 or 270 the displayed size is the stored size
		// swapped. For example, 1920x1080 with rotate 90 displays as 1080x1920 and is rejected.
		if (metadata.width > metadata.height && metadata.rotate % 180 == 90) {
			throw new UnsupportedVideoOrientationException(
					"Can't add portrait video: " + path);
		}

		// The file must also open and prepare in MediaPlayer, so files FFmpeg can read but the
		// platform player cannot are rejected as unsupported.
		MediaPlayer mp = null;
		try {
			mp = new MediaPlayer();
			mp.setDataSource(path);
			mp.prepare();
			mp.reset();
		} catch (Exception e) {
			throw new UnsupportedFormatException(e);
		} finally {
			if (mp != null) {
				mp.release();
			}
		}

		// A segment passed in is reused and all of the fields below are overwritten. Trimming is
		// reset to the full length, and any transition is cleared.
		com.soldevik.model.Segment result = converted == null ? new com.soldevik.model.Segment() : converted;

		result.totalDuration = metadata.duration;
		result.startTimeMillis = 0;
		result.endTimeMillis = result.totalDuration;
		result.videoWidth = metadata.width;
		result.videoHeight = metadata.height;
		result.rotate = metadata.rotate;
		result.bumper = bumper;
		result.transitionType = "";
		result.transitionDuration = 0;
		result.filename = path;
		
		return result;
	}
	
	/**
	 * Sums each segment's trimmed length and subtracts the duration of every CROSSFADE transition
	 * as overlap. For example, two 5000 ms segments where the second has a 1000 ms crossfade give
	 * 9000 ms.
	 */
	public static int getTotalVideoDuration(List<com.soldevik.model.Segment> segments) {
		int totalDurationMillis = 0;
		for (com.soldevik.model.Segment segment : segments) {
			totalDurationMillis += segment.endTimeMillis
					- segment.startTimeMillis;
			if (TransitionType.findByValue(segment.transitionType) == TransitionType.CROSSFADE) {
				totalDurationMillis -= segment.transitionDuration;
			}
		}
		return totalDurationMillis;
	}

    /**
     * Same rule as getTotalVideoDuration, applied to DAO segments. Keep both in step.
     */
    public static int getTotalVideoDurationFromDaoSegments(List<Segment> daoSegments) {
		int totalDurationMillis = 0;
        for (Segment daoSegment : daoSegments) {
            totalDurationMillis += daoSegment.getEndTimeMillis()
                    - daoSegment.getStartTimeMillis();
			if (TransitionType.findByValue(daoSegment.getTransitionType()) == TransitionType.CROSSFADE) {
				totalDurationMillis -= daoSegment.getTransitionDuration();
			}
        }
        return totalDurationMillis;
    }

	/**
	 * Thrown when a file has no path, cannot be parsed, has zero dimensions, or cannot be prepared
	 * by MediaPlayer.
	 */
	public static class UnsupportedFormatException extends Exception {

		private static final long serialVersionUID = 1L;

		public UnsupportedFormatException() {
			super();
		}

		public UnsupportedFormatException(String detailMessage) {
			super(detailMessage);
		}

		public UnsupportedFormatException(String detailMessage,
				Throwable throwable) {
			super(detailMessage, throwable);
		}

		public UnsupportedFormatException(Throwable throwable) {
			super(throwable);
		}
	}

	/**
	 * Thrown by parseVideo when a video would display as portrait.
	 */
	public static class UnsupportedVideoOrientationException extends Exception {

		private static final long serialVersionUID = 1L;

		public UnsupportedVideoOrientationException() {
			super();
		}

		public UnsupportedVideoOrientationException(String detailMessage) {
			super(detailMessage);
		}

		public UnsupportedVideoOrientationException(String detailMessage,
				Throwable throwable) {
			super(detailMessage, throwable);
		}

		public UnsupportedVideoOrientationException(Throwable throwable) {
			super(throwable);
		}
	}
}
