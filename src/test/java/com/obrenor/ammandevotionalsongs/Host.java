/*
 * Each test creates one Host before touching the app, because its constructor installs static
 * Robolectric hooks and binds AudioService. service() is the only source of service instances, so
 * tests and settle() share them. settle() repeats a fixed cycle: it runs the main looper, delivers
 * one queued start and loops again, or else drains every IntentService worker. It returns once no
 * task thread runs, the main looper is idle and no start is queued.
 */
package com.obrenor.ammandevotionalsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The part of Android that Robolectric leaves to its caller, played for the start and the tests:
 * one instance per service class, created when first started or bound, gets every intent started
 * for it; AudioService's binder answers bindService; ShadowMediaPlayer stands in for the decoder
 * (every source lasts three seconds); external storage is mounted; and settle() runs the main
 * looper, the services' worker threads and the AsyncTasks until all is quiet.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Insertion order is kept, so workers are drained in the order their services were created.
	 */
	final Map<Class<?>, Service> services = new LinkedHashMap<>();
	/**
	 * The number of AsyncTask bodies still running on their own threads; settle waits for zero.
	 */
	final AtomicInteger tasks = new AtomicInteger();
	/**
	 * Every intent settle delivered, in delivery order.
	 */
	final List<Intent> started = new ArrayList<>();
	ActivityController<? extends Audio75323> controller;
	/**
	 * One counter across all services, so the first delivered start gets id 1.
	 */
	private int startId;

	Host() {
		// Every source reports 3000 ms of duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Asset sources are keyed as path@offset, so a test can build the same key from an
		// AssetFileDescriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd) + "@" + offset);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each task gets a new thread instead of Robolectric's own executor and is counted until
		// it ends.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					// In finally, so a task that throws still lowers the count and settle can
					// return.
					tasks.decrementAndGet();
				}
			}).start();
		});
		// Goes through service(), so bindService hands out the same AudioService that tests get.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(null));
	}

	<T extends Service> T service(Class<T> type) {
		// The first call builds the service and runs onCreate; later calls return that instance.
		return type.cast(services.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get()));
	}

	// Opens the screen that the manifest's launcher intent names.
	Audio75323 launch() throws ClassNotFoundException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Audio75323.class), intent).setup();
		settle();
		return controller.get();
	}

	void settle() {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			// Runs main-thread work first, since it may queue new starts.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null) {
				started.add(next);
				try {
					service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class))
							.onStartCommand(next, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				// Each start is followed by another full pass before anything else.
				continue;
			}
			for (Service service : services.values()) {
				if (service instanceof IntentService) {
					// Only IntentServices have a worker looper to drain.
					shadowOf(workerLooper(service)).idle();
				}
			}
			// All three must hold at once; a running task may still post work, so the loop yields
			// and checks again.
			if (tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()
					&& shadowOf(app).peekNextStartedService() == null) {
				return;
			}
			Thread.yield();
		}
		// Twenty seconds without quiet fails the test instead of hanging it.
		throw new AssertionError("the host did not settle");
	}

	// The file behind a descriptor, so that a test can give an asset's data source its metadata.
	static String pathOf(FileDescriptor fd) {
		try {
			Field field = FileDescriptor.class.getDeclaredField("fd");
			field.setAccessible(true);
			// Reflection reads the number from the private fd field, and /proc/self/fd links that
			// number to the open file on Linux.
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
		} catch (ReflectiveOperationException | IOException e) {
			throw new AssertionError(e);
		}
	}

	private static Looper workerLooper(Service service) {
		try {
			// IntentService keeps its worker looper in this private field.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
