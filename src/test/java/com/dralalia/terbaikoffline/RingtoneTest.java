/*
 * Checks that choosing a sound type from a row's menu on either screen makes SetRingtoneService
 * copy the track into the media store, set it as the system default and answer with a local
 * broadcast. setUp registers a receiver that collects every BROADCAST_RINGTONE_SET and
 * BROADCAST_ERROR answer into answers, which tests clear before acting and read at index 0. The
 * tests cover each of the three types, the write-settings and storage permission round trips, the
 * guards that stop before any service starts, and the error answer for a remote track that was
 * never downloaded. Menu types 1, 2 and 3 pair with ringtone, notification and alarm, as the type
 * table shows.
 */
package com.dralalia.terbaikoffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A row set as ringtone, notification or alarm sound through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio559876.class, Audio571738.class);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; every test reads its first answer.
     */
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Services.reset();
        // The receiver is registered with the application's LocalBroadcastManager. Adding
        // CATEGORY_DEFAULT to the filter lets answers that carry that category still match.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET) {{
            addAction(SetRingtoneService.BROADCAST_ERROR);
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
    }

    /**
     * Sets the WRITE_SETTINGS app op for this uid and package to allowed or errored. That decides
     * whether the screen first asks for write-settings access.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void rowBecomesTheDefaultSoundOfEachType() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each row holds the menu type, the RingtoneManager type, the Settings.System key, the
        // expected storage directory and the MediaStore flag column.
        Object[][] types = {{1, RingtoneManager.TYPE_RINGTONE, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION, Settings.System.NOTIFICATION_SOUND,
                Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM,
                Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM}};
        for (Class<? extends Activity> cls : SCREENS) {
            Activity screen = Screens.start(cls).get();
            // Row 1 is picked below, so its display name must be the second entry of the screen's
            // track files.
            String file = app.getResources().getStringArray(cls == Audio559876.class
                    ? R.array.Audio559876_track_files : R.array.Audio571738_track_files)[1];
            for (Object[] type : types) {
                answers.clear();
                Screens.pick(screen, 1, (Integer) type[0]);
                assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answers.get(0).getAction());
                Uri uri = Uri.parse(answers.get(0).getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
                // The settings key for the type must now hold the URI from the answer.
                assertEquals(uri.toString(), Settings.System.getString(app.getContentResolver(), (String) type[2]));
                // The stored entry must carry the track's file name, a relative path under the
                // type's directory and its type flag set to 1.
                try (Cursor c = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.RELATIVE_PATH, (String) type[4]}, null, null, null)) {
                    assertTrue(c.moveToFirst());
                    assertEquals(file, c.getString(0));
                    assertTrue(c.getString(1).startsWith((String) type[3]));
                    assertEquals(1, c.getInt(2));
                }
                try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                    // The content read through the URI must be 12044 bytes long.
                    assertEquals(12044, in.readAllBytes().length);
                }
            }
        }
    }

    /** Without write-settings access the screen asks for it, then sets the sound once it is granted. */
    @Test
    public void writeSettingsPermissionFlow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> cls : SCREENS) {
            // Write-settings access is revoked for each screen before it picks the alarm type on
            // row 0.
            allowWriteSettings(false);
            answers.clear();
            Activity screen = Screens.start(cls).get();
            Screens.pick(screen, 0, 3);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.write_settings_permission_request),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The positive button makes the screen start ACTION_MANAGE_WRITE_SETTINGS for a
            // result. Once access is granted, a RESULT_OK return lets the sound be set.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Services.idle();
            ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
            allowWriteSettings(true);
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
            Services.drain();
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answers.get(0).getAction());
        }
    }

    /** Without storage access the screen requests it with the menu type as code; a grant sets the sound. */
    @Test
    public void storagePermissionFlow() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            // Storage is denied again on each pass, because the previous pass granted it.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            answers.clear();
            Activity screen = Screens.start(cls).get();
            Screens.pick(screen, 0, 2);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            // The request code equals the menu type 2, and nothing has been broadcast yet.
            assertEquals(2, request.requestCode);
            assertTrue(answers.isEmpty());
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The permission result is delivered by hand with the same code 2, and the grant must
            // then set the sound.
            screen.onRequestPermissionsResult(2, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            Services.drain();
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answers.get(0).getAction());
        }
    }

    /** The guards: no external storage, a live stream, no phone radio for a ringtone. */
    @Test
    public void guardsStopBeforeTheService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> cls : SCREENS) {
            // Row 0 becomes a local track and row 1 a live stream, so each guard can be reached.
            Screens.savePlaylist(cls, new AudioItem("track_559876_1.wav", "Tone", "", StreamType.STREAM),
                    new AudioItem("http://127.0.0.1:9/live", "Radio", "", StreamType.LIVE));
            Activity screen = Screens.start(cls).get();
            // With storage unmounted, the alarm pick on row 0 only shows a toast naming the alarm
            // sound.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            Screens.pick(screen, 0, 3);
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // A live stream cannot become a notification sound.
            Screens.pick(screen, 1, 2);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Storage is denied, so the ringtone pick only requests the permission. With no phone
            // radio, the row menu no longer offers the ringtone item.
            Screens.pick(screen, 0, 1);
            shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(Screens.menuItem(Screens.rowMenu(screen, 0), 1));
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The grant arrives while the phone type is still NONE, so the ringtone is refused
            // with the no-radio toast. The type goes back to GSM before that toast is checked,
            // ready for the next pass.
            screen.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
            shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            // None of the guarded picks started a service.
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    /** A remote track that is not downloaded cannot be set: the service answers ERROR. */
    @Test
    public void serviceAnswersErrorForATrackNotDownloaded() throws Exception {
        // The intent is sent straight to the service with a remote URL that was never downloaded
        // and TYPE_ALARM. The only answer must be ERROR with a message.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem("http://127.0.0.1:9/remote.mp3", "Remote", "", StreamType.STREAM))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        Services.deliver(intent);
        Services.idle();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, answers.get(0).getAction());
        assertNotNull(answers.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
    }
}
