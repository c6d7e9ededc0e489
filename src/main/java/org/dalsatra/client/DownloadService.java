/*
 * Keeps a distribution download running as a foreground service and mirrors its progress in an
 * ongoing notification. onCreate creates the channel and progress notification, enters the
 * foreground, takes wake and Wi-Fi locks, then attaches itself as listener to the shared
 * DistributionDownloads. If no download is running at that point, it ends at once. Progress
 * callbacks update the notification under a throttle. Completion, failure or timeout call end,
 * which runs once, detaches, posts a result notification when the activity is not visible, and
 * stops the service. onDestroy clears the static flag and releases the locks.
 */
package org.dalsatra.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

// Keeps a running download alive as a foreground service.
public final class DownloadService extends Service
		implements DistributionUpdater.Listener {

	private static final String CHANNEL = "download";
	private static final int PROGRESS_ID = 1;
	private static final int RESULT_ID = 2;
	/**
	 * Volatile, so active() called from other threads sees the value set in onCreate and
	 * onDestroy.
	 */
	private static volatile boolean active;

	private JSONObject strings;
	private Notification.Builder builder;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private boolean finished;
	private long updated;
	private int percent = -1;

	static boolean active() {
		return active;
	}

	static void start(Context context) {
		try {
			// Any RuntimeException from the start request is logged by class name only and is not
			// passed on to the caller.
			context.startForegroundService(new Intent(context, DownloadService.class));
		} catch (RuntimeException exception) {
			Log.w("Client.Update", "Download service not started: " +
					exception.getClass().getSimpleName());
		}
	}

	/**
	 * Removes the result notification posted by end, using the same RESULT_ID.
	 */
	static void clearResult(Context context) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (manager != null) manager.cancel(RESULT_ID);
	}

	private String text(String name) {
		return BootstrapLoadingPanel.text(strings, name);
	}

	private PendingIntent launch() {
		// Request code 0 with FLAG_UPDATE_CURRENT makes the progress and result notifications
		// share one pending intent, which reopens BootstrapActivity.
		return PendingIntent.getActivity(this, 0,
				new Intent(this, BootstrapActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		active = true;
		strings = BootstrapLoadingPanel.readStrings(this);
		NotificationManager manager = getSystemService(NotificationManager.class);
		NotificationChannel channel = new NotificationChannel(CHANNEL,
				text("BOOTSTRAP_NOTIFICATION_CHANNEL"),
				NotificationManager.IMPORTANCE_LOW);
		channel.setShowBadge(false);
		manager.createNotificationChannel(channel);
		builder = new Notification.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(text("BOOTSTRAP_DOWNLOADING"))
				.setContentIntent(launch())
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.setCategory(Notification.CATEGORY_PROGRESS)
				.setProgress(100, 0, true);
		// On API 31 and later, this flag asks the system to show the foreground notification right
		// away.
		if (Build.VERSION.SDK_INT >= 31)
			builder.setForegroundServiceBehavior(
					Notification.FOREGROUND_SERVICE_IMMEDIATE);
		if (Build.VERSION.SDK_INT >= 29)
			startForeground(PROGRESS_ID, builder.build(),
					ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		else startForeground(PROGRESS_ID, builder.build());
		PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GameClient:download");
		// The wake lock is not reference counted, so the single release in onDestroy frees it; the
		// 6-hour timeout also ends it if it is never released.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(6 * 60 * 60 * 1000L);
		// The Wi-Fi lock is only taken below API 34.
		if (Build.VERSION.SDK_INT < 34) {
			WifiManager wifi = (WifiManager) getApplicationContext()
					.getSystemService(WIFI_SERVICE);
			if (wifi != null) {
				wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						"GameClient:download");
				wifiLock.setReferenceCounted(false);
				wifiLock.acquire();
			}
		}
		DistributionDownloads downloads = DistributionDownloads.get(this);
		downloads.attach(this);
		// If the download finished before the attach, the service stops at once without a result
		// notification.
		if (!downloads.running()) end(null, 0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system does not recreate the service after it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onTimeout(int startId, int type) {
		// A foreground-service timeout stops the service without posting a result.
		end(null, 0);
	}

	@Override
	public void progress(String phase, long done, long total, long network, double speed) {
		long now = SystemClock.elapsedRealtime();
		// For example, done 450 of total 1000 gives 45. An unknown total of 0 or less gives 0 and
		// an indeterminate bar.
		int next = total <= 0 ? 0 : (int)Math.min(100, done * 100 / total);
		synchronized (this) {
			// Posts at most once a second, and only when the percent changed or 5 seconds have
			// passed, so the notification still refreshes when progress stalls.
			if (!finished && (now - updated >= 1000) && (next != percent ||
					now - updated >= 5000)) {
				updated = now;
				percent = next;
				String message = "waiting".equals(phase) ? "BOOTSTRAP_WAITING" :
						"server".equals(phase) ? "BOOTSTRAP_SERVER" :
								"BOOTSTRAP_DOWNLOADING";
				builder.setContentText(text(message)).setSubText(next + "%")
						.setProgress(100, next, total <= 0);
				NotificationManager manager = getSystemService(NotificationManager.class);
				if (manager != null) manager.notify(PROGRESS_ID, builder.build());
			}
		}
	}

	@Override
	public void ready(String release) {
		end("BOOTSTRAP_READY", 0);
	}

	@Override
	public void failed(String message, long required) {
		end(message, required);
	}

	private void end(String code, long required) {
		// The synchronized flag makes teardown run once even when ready, failed and onTimeout
		// race.
		synchronized (this) {
			if (finished) return;
			finished = true;
		}
		DistributionDownloads.get(this).detach(this);
		// A null code means a silent stop, and no result is posted while BootstrapActivity is
		// visible.
		if (code != null && !BootstrapActivity.visible()) {
			// For the space-needed message, the required byte count is formatted and inserted into
			// the localized text.
			String message = "BOOTSTRAP_SPACE_NEEDED".equals(code) ?
					String.format(text(code), BootstrapLoadingPanel.formatBytes(strings, required)) :
					text(code);
			Notification result = new Notification.Builder(this, CHANNEL)
					.setSmallIcon("BOOTSTRAP_READY".equals(code) ?
							android.R.drawable.stat_sys_download_done :
							android.R.drawable.stat_notify_error)
					.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
					.setContentText(message)
					.setContentIntent(launch())
					.setAutoCancel(true)
					.build();
			NotificationManager manager = getSystemService(NotificationManager.class);
			if (manager != null) manager.notify(RESULT_ID, result);
		}
		stopForeground(STOP_FOREGROUND_REMOVE);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		active = false;
		// Detaching again covers the case where the service is destroyed without end having run.
		DistributionDownloads.get(this).detach(this);
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		super.onDestroy();
	}
}
