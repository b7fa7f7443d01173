/*
 * An IntentService that downloads one file per start intent on its worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the extras, and downloadFile resolves the
 * target path, holds a Wi-Fi lock and hands the transfer to FileFetcher with a ProgressReporter;
 * DOWNLOADING, PROGRESS, ERROR, DOWNLOADED or CANCELLED broadcasts follow. Cancel requests arrive
 * through onStartCommand on the main thread, which sets the shared cancelled flag and that of the
 * current reporter. Each broadcast copies the caller's extras, when given, before adding its own
 * keys.
 */
package com.nordeto.ushermusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Listener for a single download that turns byte counts into PROGRESS broadcasts and reports
	 * its cancelled flag back to FileFetcher.
	 */
	private final class ProgressReporter implements FileFetcher.FetchListener {

		private String fromUri;
		/**
		 * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
		 * hence volatile.
		 */
		volatile boolean cancelled;
		private long totalBytes;
		private Intent originalIntent;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total size with a floor of 2 MiB: 100,000,000 bytes gives
			// 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152. Before setTotalBytes
			// runs, totalBytes is 0 and the floor applies.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}

		@Override
		public final boolean onProgress(long bytes) {

			// Once cancelled, no more PROGRESS broadcasts go out, and the true return value tells
			// FileFetcher of the cancel.
			if (!cancelled)
				broadcastProgress(fromUri, bytes, totalBytes, originalIntent);

			return cancelled;
		}
	}

	/**
	 * Replaced at the start of each download so that onStartCommand can reach the one running now.
	 */
	volatile ProgressReporter reporter;

	LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled;

	/**
	 * The uri and timestamp of the current download, written by onHandleIntent and compared by
	 * onStartCommand to decide whether a cancel applies to it.
	 */
	private volatile String sourceUri;

	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String sourceUri, String targetFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
			boolean overwrite, Intent originalIntent) {

		if (sourceUri == null || targetFile == null)
			return null;

		File toFile = new File(targetFile);

		// For a directory target the file name is guessed from the uri; a uri ending in /song.mp3
		// becomes song.mp3 inside that directory.
		if (toFile.isDirectory()) {

			String fileName = URLUtil.guessFileName(sourceUri, null, null);

			if (fileName != null)
				toFile = new File(toFile, fileName);
			else
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
		}

		// With overwrite off and the file already present, nothing is fetched and the existing
		// file is returned as if downloaded.
		if (overwrite || !toFile.exists()) {

			WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally frees the lock.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException ex) {
						// A lock that cannot be acquired does not stop the download; it simply
						// runs without it.
						ex.printStackTrace();
					}
				}

				broadcastDownloading(sourceUri, toFile.getAbsolutePath(), originalIntent);

				// The intent is copied so the reporter's PROGRESS broadcasts carry the caller's
				// extras.
				reporter = new ProgressReporter(sourceUri, new Intent(originalIntent));

				FileFetcher.fetch(sourceUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				// Returning null after the ERROR broadcast keeps onHandleIntent from sending
				// DOWNLOADED.
				broadcastError(sourceUri, ex.getMessage(), originalIntent);
				return null;
			}
			finally {
				// Released in finally so the lock is dropped on success, I/O failure or any
				// runtime exception.
				if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
			}
		}

		return toFile;
	}

	private void broadcastCancelled(String sourceUri, Intent originalIntent) {

		Intent intent = new Intent();
		intent.setAction(FileDownloader.class.getName() + ".broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Caller extras are copied first, so the keys put below override any of the same name. A
		// cancel may carry none.
		if (originalIntent != null)
			intent.putExtras(originalIntent);

		intent.putExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI", sourceUri);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String sourceUri, String targetFile, Intent originalIntent) {

		Intent intent = new Intent();
		intent.setAction(FileDownloader.class.getName() + ".broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());

		intent.putExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI", sourceUri);
		intent.putExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH", targetFile);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String sourceUri, String errorMessage, Intent originalIntent) {

		Intent intent = new Intent();
		intent.setAction(FileDownloader.class.getName() + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());

		intent.putExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI", sourceUri);
		intent.putExtra("com.nordeto.ushermusicofalbum.extra.ERROR_MESSAGE", errorMessage);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String sourceUri, long progress, long total, Intent originalIntent) {

		Intent intent = new Intent();
		intent.setAction(FileDownloader.class.getName() + ".broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());

		intent.putExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI", sourceUri);
		intent.putExtra("com.nordeto.ushermusicofalbum.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.nordeto.ushermusicofalbum.extra.TOTAL_BYTES", total);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A service destroyed in mid-download counts as cancelled, and the active reporter is told
		// as well.
		cancelled = true;

		if (reporter != null)
			reporter.cancelled = cancelled;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A cancel was handled in onStartCommand; it is no download.
		if ((FileDownloader.class.getName() + ".action.CANCEL").equals(intent.getAction()))
			return;

		sourceUri = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.nordeto.ushermusicofalbum.extra.TIMESTAMP", 0);

		String targetFile = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes =
				intent.getStringArrayListExtra("com.nordeto.ushermusicofalbum.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.nordeto.ushermusicofalbum.extra.OVERWRITE", true);

		// Without a source or a target there is nothing to fetch, so an ERROR broadcast goes out
		// instead, with a uri that may be null.
		if (sourceUri == null || targetFile == null) {

			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);

			return;
		}

		File file = downloadFile(sourceUri, targetFile, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// The cancel flag is checked first, so a stopped download ends with CANCELLED even when
		// downloadFile returned a file.
		if (cancelled)
			broadcastCancelled(sourceUri, intent);
		else if (file != null)
			broadcastDone(sourceUri, file.getAbsolutePath(), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel is handled here on the main thread because onHandleIntent may still be busy with
		// the current download. The intent is still passed to super afterwards, and onHandleIntent
		// skips it.
		if (intent != null && intent.getAction() != null && intent.getAction().equals(FileDownloader.class.getName() + ".action.CANCEL")) {

			// An empty uri never matches the current one, so unlike a null uri it cancels nothing.
			String fromUri = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI");
			// A missing timestamp reads as 0 and always counts as current. Against a download
			// stamped 2000, a cancel stamped 1000 is ignored, while 3000 or 0 applies.
			long cancelTimestamp = intent.getLongExtra("com.nordeto.ushermusicofalbum.extra.TIMESTAMP", 0);

			// a cancel request older than the current download is meant for a previous one
			boolean current = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);

			// a request without a uri cancels whatever is running
			if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && current)) {
				cancelled = true;

				if (reporter != null)
					reporter.cancelled = cancelled;

				// alert caller we've been cancelled.
				broadcastCancelled(sourceUri, intent);
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastDone(String sourceUri, String targetFile, Intent originalIntent) {

		Intent intent = new Intent();
		intent.setAction(FileDownloader.class.getName() + ".broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) intent.putExtras(originalIntent.getExtras());

		intent.putExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI", sourceUri);
		intent.putExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH", targetFile);

		broadcastManager.sendBroadcast(intent);
	}
}
