/*
 * Exercises AppActivity's static device helpers on a launched activity, checking their effects
 * through Robolectric shadows and the LuaBridge log, where a callback shows as "call <id> <value>"
 * then "release <id>". In the album tests popAlbum asks for storage unless it is already granted,
 * and pick answers the picker it starts. The data callback then gets the picture as Base64 and the
 * size callback its byte count; otherwise the data callback gets null and both are released.
 */
package org.norvanex.lua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class DeviceJobsTest extends LaunchedActivityTest {
	private static final String[] STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Writes to one fixed cache file, replacing any earlier one, so the picked file's length is
	 * always bytes.length.
	 */
	private File picture(byte[] bytes) throws IOException {
		File file = new File(activity.getCacheDir(), "picture.png");
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Answers the picker that popAlbum opened, as the gallery does. */
	private void pick(int resultCode, Uri picture) {
		// Fails if popAlbum started no picker, as happens while its storage request is still
		// unanswered.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
		assertEquals(1, picker.requestCode);
		// A cancel carries no data Intent; an OK carries the picked Uri as its data.
		shadowOf(activity).receiveResult(picker.intent, resultCode, picture == null ? null : new Intent().setData(picture));
	}

	@Test
	public void albumAsksForStorageThenGivesThePictureInBase64() throws IOException {
		byte[] bytes = {1, 2, 3, 4, 5};
		File file = picture(bytes);
		AppActivity.popAlbum(11, 12);
		// Storage is not yet granted, so popAlbum asks with request code 101 before starting any
		// picker.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(101, request.requestCode);
		assertArrayEquals(STORAGE, request.requestedPermissions);

		// The shadow grant and the hand-delivered result together play the system's part; 0 is
		// PERMISSION_GRANTED.
		shadowOf(activity).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(101, STORAGE, new int[] {0, 0});
		pick(Activity.RESULT_OK, Uri.fromFile(file));
		// Five bytes give the data callback their Base64 text and the size callback 5, each
		// released right after its call.
		assertEquals(List.of("call 11 " + Base64.encodeToString(bytes, Base64.DEFAULT), "release 11",
				"call 12 5", "release 12"), lua());
	}

	@Test
	public void albumReadsTheContentUrisPathFromTheMediaStore() throws IOException {
		// Granted up front, so popAlbum skips the request and starts the picker at once.
		shadowOf(activity).grantPermissions(STORAGE);
		File file = picture(new byte[] {9, 8, 7});
		Uri uri = Uri.parse("content://org.gallery.pictures/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(List.of(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] {{file.getPath()}});
		// A query on this content Uri returns one row whose DATA column is the file's path, so the
		// size 3 expected below can only come from reading that path.
		shadowOf(activity.getContentResolver()).setCursor(uri, cursor);

		AppActivity.popAlbum(13, 14);
		pick(Activity.RESULT_OK, uri);
		assertEquals("call 14 3", lua().get(2));
	}

	@Test
	public void albumGivesNullWhenCancelledOrUnreadable() {
		shadowOf(activity).grantPermissions(STORAGE);
		AppActivity.popAlbum(15, 16);
		// A cancelled pick, like an unreadable file next, gives the data callback null, and the
		// size callback is released without any call.
		pick(Activity.RESULT_CANCELED, null);
		AppActivity.popAlbum(17, 18);
		pick(Activity.RESULT_OK, Uri.fromFile(new File(activity.getCacheDir(), "missing.png")));
		assertEquals(List.of("call 15 null", "release 15", "release 16",
				"call 17 null", "release 17", "release 18"), lua());
	}

	private AlertDialog denyAlbum(int dataFunc, int sizeFunc) {
		AppActivity.popAlbum(dataFunc, sizeFunc);
		// Codes -1 deny both permissions, which shows a dialog instead of the picker.
		activity.onRequestPermissionsResult(101, STORAGE, new int[] {-1, -1});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void albumDeniedShowsTheDialog_NoAndBackGiveNull_YesOpensSettings() {
		denyAlbum(21, 22).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs what the button click posted to the main looper before the next denial opens
		// another dialog.
		shadowOf(Looper.getMainLooper()).idle();
		denyAlbum(23, 24).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("call 21 null", "release 21", "release 22",
				"call 23 null", "release 23", "release 24"), lua());

		// Yes leads to this app's details page in system settings and finishes the activity.
		denyAlbum(25, 26).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:org.norvanex.lua", settings.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savesAnExistingPictureToTheMediaStoreAndTellsTheScanner() throws IOException {
		File file = new File(activity.getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Native graphics mode makes compress write a real 4×4 PNG, so savePhotoToAlbum gets a
			// decodable picture.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals("success", AppActivity.savePhotoToAlbum(file.getPath(), "Shot", "A shot"));
		// The first insert into the resolver is the saved picture's row, whose display name is the
		// title argument.
		ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Shot", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(shadowOf(activity).getBroadcastIntents().stream().anyMatch(intent ->
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())
						&& Uri.fromFile(file).equals(intent.getData())));

		assertEquals("fail", AppActivity.savePhotoToAlbum(file.getPath() + ".gone", "Gone", ""));
	}

	@Test
	public void orientationAsksForLandscapePortraitAndUser() {
		// Each row holds the code passed in, the orientation the activity must then request, and
		// the value AppOrientation must then hold; codes 1 and 2 come back swapped.
		int[][] cases = {{1, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 2},
				{2, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 1}, {3, ActivityInfo.SCREEN_ORIENTATION_USER, 3}};
		for (int[] orientation : cases) {
			AppActivity.setOrientation(orientation[0]);
			assertEquals(orientation[1], activity.getRequestedOrientation());
			assertEquals(orientation[2], AppActivity.AppOrientation);
		}
	}

	/** As the GL thread does: a thread with no Looper. */
	private static String readClipboard() throws InterruptedException {
		// The one-element array lets the lambda hand back its result, and join makes that write
		// visible here.
		String[] text = new String[1];
		// A plain Thread has no Looper, so GetClipboardData must work without one.
		Thread glThread = new Thread(() -> text[0] = AppActivity.GetClipboardData());
		glThread.start();
		glThread.join();
		return text[0];
	}

	@Test
	public void copiesTextThatTheClipboardThenGives() throws InterruptedException {
		// Before any copy the clipboard holds no clip, and a fixed text comes back.
		assertEquals("未复制内容", readClipboard());
		AppActivity.copyString("Norvanex 123");
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		// The copy may land after copyString returns, so this polls for at most 50 × 100 ms = 5 s.
		for (int tries = 0; tries < 50 && !clipboard.hasPrimaryClip(); tries++) {
			Thread.sleep(100);
		}
		assertEquals("Norvanex 123", readClipboard());
	}

	@Test
	public void givesModelSdkFreeMemoryAndPackage() {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 300 MiB is 314,572,800 bytes; the expected 300 below shows getAvailableMemory reports
		// whole megabytes.
		memory.availMem = 300L * 1024 * 1024;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		assertEquals(Build.MODEL, AppActivity.getSystemModel());
		assertEquals(35, AppActivity.GetSDKVersion());
		assertEquals(300, AppActivity.getAvailableMemory());
		assertEquals("org.norvanex.lua", AppActivity.getPackageNameEx());
	}

	@Test
	public void deviceIdStaysOnOneDeviceAndDiffersOnAnother() {
		String id = AppActivity.getDeviceIDInd();
		assertEquals(id, AppActivity.getDeviceIDInd());
		// Changing only ANDROID_ID must change the id, so the id depends on that setting.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
		assertNotEquals(id, AppActivity.getDeviceIDInd());
	}

	@Test
	public void permissionIsAskedAndTheAnswerGoesToLua() {
		String camera = Manifest.permission.CAMERA;
		assertFalse(AppActivity.HasPermission(camera));
		assertTrue(AppActivity.RequestPermission(camera, 31));
		// Runtime permission requests go out with request code 10086, unlike the album's 101.
		assertEquals(10086, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(activity).grantPermissions(camera);
		// Result 0 reaches Lua as "success" and -1 as "failed", and each callback is released
		// after its one call.
		activity.onRequestPermissionsResult(10086, new String[] {camera}, new int[] {0});
		assertTrue(AppActivity.HasPermission(camera));

		AppActivity.RequestPermission(camera, 32);
		activity.onRequestPermissionsResult(10086, new String[] {camera}, new int[] {-1});
		assertEquals(List.of("call 31 success", "release 31", "call 32 failed", "release 32"), lua());
	}

	@Test
	public void restartSetsAnAlarmForTheLaunchIntentAndKillsTheProcess() {
		AppActivity.RestartApp();
		ShadowAlarmManager.ScheduledAlarm alarm =
				shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		// The alarm is due about 500 ms after the restart, with 100 ms of tolerance for the time
		// between the call and this check.
		assertEquals(System.currentTimeMillis() + 500, alarm.triggerAtTime, 100);
		Intent launch = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("reboot", launch.getStringExtra("REBOOT"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
