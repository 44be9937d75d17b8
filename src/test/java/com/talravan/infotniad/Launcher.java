package com.talravan.infotniad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.NewsServer;

// The start of the app as its host does it here: the news server's stand-in (stubs/) on a free local
// port, then MainActivity under Robolectric, its setting server_name pointing at that port; the app's
// preferences are kept in target/app-data between starts, as a device keeps them. Prints the list's rows.
// Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class Launcher {

	static final PausedExecutorService tasks = new PausedExecutorService();

	// runs the app's background tasks and the UI thread until neither has work left
	static void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.runAll() > 0);
	}

	@Test
	public void start() throws Exception {
		NewsServer server = new NewsServer(0, new File("stubs"));
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		Context ctx = RuntimeEnvironment.getApplication();
		File kept = new File("target/app-data/MainActivity.xml");
		File prefs = new File(ctx.getDataDir(), "shared_prefs/MainActivity.xml");
		if (kept.exists()) {
			prefs.getParentFile().mkdirs();
			Files.copy(kept.toPath(), prefs.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
				.putString("server_name", "http://127.0.0.1:" + server.port()).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		ListView list = activity.findViewById(R.id.daftarberita);
		System.out.println("rows: " + list.getCount() + " shown: " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(((TextView) row.findViewById(R.id.textnews)).getText() + "  ("
					+ ((TextView) row.findViewById(R.id.textpublished)).getText() + ")");
		}
		kept.getParentFile().mkdirs();
		Files.copy(prefs.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
		server.stop();
	}
}
