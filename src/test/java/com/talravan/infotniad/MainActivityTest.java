/*
 * Robolectric tests that drive MainActivity against a local NewsServer whose news file and
 * pictures live in a temporary folder. Each test writes the news file, launches the activity, runs
 * background tasks and the UI thread until idle, then checks list rows, the stored preferences
 * (total_berita, id_berita<i>, news<i>, baru<i>), badge broadcasts and the notification.
 * Preferences survive between launch() calls within one test, so a second launch exercises the
 * update path rather than the first load.
 */
package com.talravan.infotniad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.NewsServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private NewsServer server;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws IOException {
		// Routes every AsyncTask to the shared paused executor, so Launcher.settle can run the
		// activity's loads to completion before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Launcher.tasks);
		new File(folder.getRoot(), "gambar").mkdir();
		// The server answers picture requests from this copy. One test later deletes it to show
		// the app then reads its own stored picture.
		Files.copy(Paths.get("stubs/gambar/latihan.jpg"), folder.getRoot().toPath().resolve("gambar/latihan.jpg"));
		// Writes an empty berita.txt before the server starts, so a launch before any serve() sees
		// no items rather than a missing file.
		serve();
		server = new NewsServer(0, folder.getRoot());
		// Port 0 gave a free port; pointing server_name at it makes the app talk only to this
		// local server.
		prefs().edit().putString("server_name", "http://127.0.0.1:" + server.port()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// the stand-in's news file: one line an item
	private void serve(String... items) throws IOException {
		Files.write(folder.getRoot().toPath().resolve("berita.txt"), Arrays.asList(items));
	}

	private static String item(int id, String gambar, String video, String text) {
		// Builds one news-file line: id|kategori|published|gambar|video|text. Kategori is id % 6 +
		// 1, so id 3 gives 4 and id 1 gives 2, which is why those rows show cat4 and cat2.
		return id + "|" + (id % 6 + 1) + "|published: " + id + " September 2015|" + gambar + "|" + video + "|" + text;
	}

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Launcher.settle();
		return activity;
	}

	private static View row(MainActivity activity, int position) {
		return ((ListView) activity.findViewById(R.id.daftarberita)).getChildAt(position);
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.textnews)).getText().toString();
	}

	private static int icon(View row) {
		// Returns the resource id the row icon's background was created from, so a test can tell
		// category icons and their read variants apart.
		return shadowOf(row.findViewById(R.id.imgicon).getBackground()).getCreatedFromResId();
	}

	private List<Integer> badges() {
		List<Integer> counts = new ArrayList<>();
		// Collects the badge count of every badge broadcast in order, so the last entry is the
		// most recent count.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (intent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) {
				assertEquals(MainActivity.class.getName(), intent.getStringExtra("badge_count_class_name"));
				counts.add(intent.getIntExtra("badge_count", -1));
			}
		return counts;
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(MainActivity.NOTIFICATION_ID);
	}

	// the activity's hourly re-register threads that are alive
	private static List<Thread> registerThreads() {
		List<Thread> threads = new ArrayList<>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getEnclosingClass() == MainActivity.class)
				threads.add(thread);
		return threads;
	}

	private static void back(MainActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Launcher.settle();
	}

	@Test
	public void firstStartListsNewsNewestOnTopAllNewStoredAndBadged() throws IOException {
		// The server sends the highest id first, so the list shows id 3 on top. id_berita2 being 3
		// shows stored slots run oldest to newest, with the newest in the last slot. All three
		// items are new, so both baru flags are set and the badge shows 3.
		serve(item(1, "", "", "Satu"), item(2, "", "", "Dua"), item(3, "", "", "Tiga"));
		MainActivity activity = launch();
		assertEquals("Muat berita...", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Tiga", text(row(activity, 0)));
		assertEquals("Satu", text(row(activity, 2)));
		assertEquals(R.drawable.cat4, icon(row(activity, 0)));
		assertEquals(R.drawable.cat2, icon(row(activity, 2)));
		assertEquals(3, prefs().getInt("total_berita", 0));
		assertEquals(3, prefs().getInt("id_berita2", 0));
		assertTrue(prefs().getBoolean("baru0", false) && prefs().getBoolean("baru2", false));
		assertTrue(badges().contains(3));
		assertEquals(View.GONE, activity.findViewById(R.id.blank).getVisibility());
	}

	@Test
	public void startWithStoredNewsAppendsUpdatesAndNotifies() throws IOException {
		serve(item(1, "", "", "Satu"), item(2, "", "", "Dua"));
		launch();
		// The second launch takes the update path. Item 3 has empty text and is not stored: total
		// goes from 2 to 4, and ids 4 and 5 fill slots 2 and 3. Two new items put "(2)" in the
		// notification title. The text keeps the first 30 characters, up to "perb", then adds
		// "...". The badge ends at 4: two unread items from the first launch plus two new ones.
		serve(item(1, "", "", "Satu"), item(2, "", "", "Dua"), item(3, "", "", ""),
				item(4, "", "", "Empat"), item(5, "", "", "Lima: latihan gabungan di perbatasan Kalimantan"));
		MainActivity activity = launch();
		assertEquals(4, prefs().getInt("total_berita", 0));
		assertEquals(4, prefs().getInt("id_berita2", 0));
		assertEquals(5, prefs().getInt("id_berita3", 0));
		assertTrue(prefs().getBoolean("baru3", false));
		assertEquals("Lima: latihan gabungan di perbatasan Kalimantan", text(row(activity, 0)));
		assertEquals("Satu", text(row(activity, 3)));
		Notification notification = notification();
		assertEquals("Info TNI AD(2)", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Lima: latihan gabungan di perb...", notification.extras.getString(Notification.EXTRA_TEXT));
		List<Integer> badges = badges();
		assertEquals(4, (int) badges.get(badges.size() - 1));
	}

	@Test
	public void updateSkipsNewsAlreadyStored() throws IOException {
		// Stored ids are deliberately out of order (1, 7, 3). Of the served ids 1, 3, 4 and 7,
		// only 4 is new, so total goes from 3 to 4. A single new item gives a title without a
		// count and the item's full text.
		int[] stored = {1, 7, 3};
		for (int i = 0; i < stored.length; i++)
			prefs().edit().putInt("id_berita" + i, stored[i]).putString("news" + i, "Lama " + stored[i]).commit();
		prefs().edit().putInt("total_berita", 3).commit();
		serve(item(1, "", "", "Satu"), item(3, "", "", "Tiga"), item(4, "", "", "Empat"), item(7, "", "", "Tujuh"));
		launch();
		assertEquals(4, prefs().getInt("total_berita", 0));
		assertEquals(4, prefs().getInt("id_berita3", 0));
		Notification notification = notification();
		assertEquals("Info TNI AD", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Empat", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void onlyTheNewestTenAreKeptAndListed() throws IOException {
		// With 12 items only ten are kept: ids 1 and 2 are dropped, so slot 0 holds 3 and slot 9
		// holds 12.
		List<String> items = new ArrayList<>();
		for (int id = 1; id <= 12; id++)
			items.add(item(id, "", "", "Berita " + id));
		serve(items.toArray(new String[0]));
		MainActivity activity = launch();
		assertEquals(10, prefs().getInt("total_berita", 0));
		assertEquals(3, prefs().getInt("id_berita0", 0));
		assertEquals(12, prefs().getInt("id_berita9", 0));
		assertEquals(10, ((ListView) activity.findViewById(R.id.daftarberita)).getCount());
		// Row 0 is the newest item, stored in slot 9, so tapping it clears baru9.
		row(activity, 0).performClick();
		assertFalse(prefs().getBoolean("baru9", true));
		items.add(item(13, "", "", "Berita 13"));
		serve(items.toArray(new String[0]));
		activity = launch();
		// After item 13 arrives, total_berita reads 11, but the list still shows ten rows, running
		// from Berita 13 down to Berita 4.
		assertEquals(11, prefs().getInt("total_berita", 0));
		assertEquals(10, ((ListView) activity.findViewById(R.id.daftarberita)).getCount());
		assertEquals("Berita 13", text(row(activity, 0)));
		assertEquals("Berita 4", text(row(activity, 9)));
	}

	@Test
	public void tapOnRowMarksItemRead() throws IOException {
		// Row 0 is id 2, category 2 % 6 + 1 = 3, so after the tap it shows cat3off. Only slot 1 is
		// cleared, and the badge drops from 2 to 1.
		serve(item(1, "", "", "Satu"), item(2, "", "", "Dua"));
		MainActivity activity = launch();
		row(activity, 0).performClick();
		assertEquals(R.drawable.cat3off, icon(row(activity, 0)));
		assertFalse(prefs().getBoolean("baru1", true));
		assertTrue(prefs().getBoolean("baru0", false));
		List<Integer> badges = badges();
		assertEquals(1, (int) badges.get(badges.size() - 1));
	}

	@Test
	public void pictureIsFetchedOnceKeptAndReadFromStorage() throws IOException {
		// The picture latihan.jpg is stored under the name gambarlatihan. After the server copy is
		// deleted, the second launch still shows a drawable, read from storage.
		serve(item(1, "latihan.jpg", "", "Latihan"));
		MainActivity activity = launch();
		assertTrue(ImageStorage.checkifImageExists("gambarlatihan"));
		assertNotNull(((ImageButton) row(activity, 0).findViewById(R.id.gambar)).getDrawable());
		new File(folder.getRoot(), "gambar/latihan.jpg").delete();
		activity = launch();
		assertNotNull(((ImageButton) row(activity, 0).findViewById(R.id.gambar)).getDrawable());
	}

	@Test
	public void tapOnPictureOpensPopupAndBackClosesIt() throws IOException {
		serve(item(1, "latihan.jpg", "", "Latihan"));
		MainActivity activity = launch();
		row(activity, 0).findViewById(R.id.gambar).performClick();
		assertFalse(prefs().getBoolean("baru0", true));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.popup).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main).getVisibility());
		WebView webView = activity.findViewById(R.id.webview);
		assertEquals("file://" + ImageStorage.getImage("/gambarlatihan.jpg").getAbsolutePath(),
				shadowOf(webView).getLastLoadedUrl());
		back(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.popup).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newPicturesAfterUpdateOpenTheirPopup() throws IOException {
		// The two pictured items arrive through the update path. The newest, row 0, must still
		// open its popup.
		serve(item(1, "", "", "Satu"), item(2, "", "", "Dua"), item(3, "", "", "Tiga"));
		launch();
		serve(item(1, "", "", "Satu"), item(2, "", "", "Dua"), item(3, "", "", "Tiga"),
				item(4, "latihan.jpg", "", "Empat"), item(5, "latihan.jpg", "", "Lima"));
		MainActivity activity = launch();
		assertEquals(5, ((ListView) activity.findViewById(R.id.daftarberita)).getCount());
		row(activity, 0).findViewById(R.id.gambar).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.popup).getVisibility());
	}

	@Test
	public void tapOnPlayOpensTheVideo() throws IOException {
		// The video belongs to id 1, which sits in row 1 because the newest item is on top.
		// Tapping play starts an ACTION_VIEW intent for the video URL and marks slot 0 read.
		serve(item(1, "", "https://www.youtube.com/watch?v=abc123", "Video"), item(2, "", "", "Dua"));
		MainActivity activity = launch();
		row(activity, 1).findViewById(R.id.tombol_video).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://www.youtube.com/watch?v=abc123"), intent.getData());
		assertFalse(prefs().getBoolean("baru0", true));
	}

	@Test
	public void backOnListAsksBeforeLeaving() throws IOException {
		// Back on the list asks first. The negative button keeps the activity, and a second back
		// followed by the positive button finishes it.
		serve(item(1, "", "", "Satu"));
		MainActivity activity = launch();
		back(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Yakin ingin keluar aplikasi ?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launcher.settle();
		assertFalse(activity.isFinishing());
		back(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void registerRecordsThisDevice() {
		// Gives ANDROID_ID a known value so the id the server records can be compared exactly.
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		new RegisterDevice(ctx).register();
		Launcher.settle();
		assertEquals(Arrays.asList("a1b2c3d4"), server.devices);
	}

	@Test
	public void leavingStopsTheHourlyRegister() throws InterruptedException {
		// Threads left alive by earlier tests are excluded, so exactly one new thread must come
		// from setup. Destroying the activity must end that thread within five seconds.
		List<Thread> before = registerThreads();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Launcher.settle();
		List<Thread> started = registerThreads();
		started.removeAll(before);
		assertEquals(1, started.size());
		controller.destroy();
		started.get(0).join(5000);
		assertFalse(started.get(0).isAlive());
	}

	@Test
	public void nothingToShowLeavesTheBlankText() throws IOException {
		MainActivity activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.blank).getVisibility());
		// The middle line has kategori x, which is not a number. total_berita stays 0, so none of
		// the three items is kept and the blank text stays visible.
		serve(item(1, "", "", "Satu"), "2|x|published: 2 September 2015|||Dua", item(3, "", "", "Tiga"));
		activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.blank).getVisibility());
		assertEquals(0, prefs().getInt("total_berita", -1));
		// With the server stopped the load fails, and the list stays empty with the blank text
		// shown.
		server.stop();
		activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.blank).getVisibility());
		assertEquals(0, ((ListView) activity.findViewById(R.id.daftarberita)).getCount());
	}

	@Test
	public void publicHelpers() throws Exception {
		MainActivity activity = launch();
		// get_thumbnail finds the v parameter even when it is not the first query pair. D2MS month
		// 8 matches Calendar month 8, September, within one second. saveFile and loadBitmap
		// round-trip a 4x3 bitmap, and a missing file gives null.
		assertEquals("http://img.youtube.com/vi/abc123/0.jpg",
				activity.get_thumbnail("https://www.youtube.com/watch?feature=share&v=abc123"));
		long expected = new GregorianCalendar(2015, 8, 10, 21, 0, 0).getTimeInMillis();
		assertTrue(Math.abs(activity.D2MS(8, 10, 2015, 21, 0, 0) - expected) < 1000);
		MainActivity.saveFile(ctx, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), "uji.png");
		assertEquals(3, MainActivity.loadBitmap(ctx, "uji.png").getHeight());
		assertNull(MainActivity.loadBitmap(ctx, "tidak_ada.png"));
		assertEquals(MainActivity.class.getName(), MainActivity.getLauncherClassName(ctx));
	}
}
