/*
 * Drives the wheel's music page under Robolectric. A player's media session is registered with the
 * media session manager, the user opens the wheel and taps the only top-level item, and the test
 * checks what the page shows and what its play/pause item sends. The session's controller binder
 * is a dynamic proxy that records each media key. On the release of play/pause it pushes a paused
 * state into the controller's shadow, so the page's callbacks see the change as if the player had
 * answered. The second test leaves notification access empty and expects the wheel to start the
 * permission activity instead.
 */
package com.veltazo.wheellauncher.pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;

import java.lang.reflect.Proxy;

import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.NotificationService;
import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.activity.PermissionActivity;
import com.veltazo.wheellauncher.audio.AudioItem;
import com.veltazo.wheellauncher.audio.MediaSessionController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixed screen size and density give every run the same window sizes, so the wheel's layout
 * and the tap positions computed from it repeat exactly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MusicPageTest {

    Application app;
    OnWheel user;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        user = new OnWheel(app);
        // Stored before the service starts, so the wheel's top level holds this single item for
        // tapFirst to open; a type 12 item with the music icon is what leads to the "audio" page
        // asserted below.
        OnWheel.addItem(app, 12, null, "ic_music", "");
    }

    /**
     * Reads AudioItem's private int field action by reflection; any reflective failure is rethrown
     * as an AssertionError with the cause attached, so a renamed field fails the test instead of
     * throwing a checked exception.
     */
    private static int action(AudioItem item) {
        try {
            java.lang.reflect.Field f = AudioItem.class.getDeclaredField("action");
            f.setAccessible(true);
            return f.getInt(item);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playPauseActsOnThePlayingSession() throws Exception {
        // Notification access for the app's listener, as the system settings store it.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        // A player app's session, playing; the system lists it to the notification listener.
        // A player app's session, playing. Robolectric has no session service to carry a
        // controller's media keys to the player, so the session's controller binder is stood in
        // for: it takes the keys as the player's session would and, on play/pause, reports the
        // paused state back to the controller's callbacks.
        final List<String> heard = new ArrayList<>();
        final PlaybackState playing = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 1000, 1f)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE).build();
        // A one-element array lets the proxy's lambda, written before the controller exists, reach
        // the controller that is later built from the proxy's own token.
        final MediaController[] player = new MediaController[1];
        // ISessionController is a hidden framework interface, so it is loaded by name and
        // implemented by the proxy below.
        Class<?> binderType = Class.forName("android.media.session.ISessionController");
        Object binder = Proxy.newProxyInstance(binderType.getClassLoader(), new Class<?>[]{binderType}, (proxy, method, args) -> {
            // args[1] is the KeyEvent, and each key is recorded as "<keycode> down" or "<keycode>
            // up" for the assertion after the tap. Only the release of play/pause changes state:
            // PLAYING at position 1000 and speed 1 becomes PAUSED at 1000 and speed 0, with the
            // same actions. This state is set on the shadow and its callbacks are fired.
            if (method.getName().equals("sendMediaButton")) {
                KeyEvent key = (KeyEvent) args[1];
                heard.add(key.getKeyCode() + (key.getAction() == KeyEvent.ACTION_UP ? " up" : " down"));
                if (key.getAction() == KeyEvent.ACTION_UP && key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    PlaybackState paused = new PlaybackState.Builder(playing).setState(PlaybackState.STATE_PAUSED, 1000, 0f).build();
                    shadowOf(player[0]).setPlaybackState(paused);
                    shadowOf(player[0]).executeOnPlaybackStateChanged(paused);
                }
                return true;
            }
            // asBinder gets a fresh Binder rather than null. Every other method returns false, 0,
            // 0L or null by its return type, so calls the test does not care about neither fail
            // nor unbox a null into a primitive.
            if (method.getName().equals("asBinder")) return new Binder();
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return Boolean.FALSE;
            if (r == int.class) return Integer.valueOf(0);
            if (r == long.class) return Long.valueOf(0);
            return null;
        });
        // The token constructor taking a uid and the controller interface is not public API, so it
        // is reached by reflection; the current process uid is passed.
        MediaSession.Token token = MediaSession.Token.class.getConstructor(int.class, binderType).newInstance(Process.myUid(), binder);
        player[0] = new MediaController(app, token);
        // Playing state and the title/artist metadata are set before the controller is registered
        // with the session manager's shadow.
        shadowOf(player[0]).setPlaybackState(playing);
        shadowOf(player[0]).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build());
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player[0]);

        user.start();
        WheelWindow wheel = user.openWheel();
        // Tapping the single top-level item must switch the panel to the "audio" page.
        user.tapFirst();
        assertEquals("audio", wheel.currentPage);
        AudioItem playPause = null;
        // The play/pause item is picked from the adapter items by its action field being 1. If
        // several match, the last one wins; assertNotNull catches the case where none does.
        for (Object item : user.adapterItems()) {
            if (item instanceof AudioItem && action((AudioItem) item) == 1) playPause = (AudioItem) item;
        }
        assertNotNull(playPause);
        assertTrue(MediaSessionController.isPlaying);
        // The track shows along the wheel while it plays.
        assertEquals("Band - Song", MediaSessionController.nowPlaying);
        // The arc text view is searched for in the window with id 9999, the same window that
        // openWheel and refresh lay out.
        com.veltazo.wheellauncher.view.AnimatedArcTextView arc = OnWheel.find(user.controller.get().getWindow(9999), com.veltazo.wheellauncher.view.AnimatedArcTextView.class);
        assertEquals(android.view.View.VISIBLE, arc.getVisibility());
        // It runs along the arc in copies, each with one bullet, however often the wheel is laid out.
        for (int i = 0; i < 2; i++) {
            // Layout is requested and run twice more. The text read afterwards must still be plain
            // copies separated by single bullets, so repeated layouts must rebuild the text rather
            // than add to it.
            arc.requestLayout();
            user.refresh();
        }
        // repeatedText is a private field of the arc view, read by reflection; the assertion
        // message carries the actual text, so a failure shows what was drawn.
        java.lang.reflect.Field drawn = arc.getClass().getDeclaredField("repeatedText");
        drawn.setAccessible(true);
        assertTrue((String) drawn.get(arc), ((String) drawn.get(arc)).startsWith(" • Band - Song • Band - Song"));
        // The tap must send exactly one press and one release of play/pause, in that order. The
        // proxy's paused report then turns isPlaying off and isPaused on.
        user.tap(user.itemFor(playPause), "play/pause");
        assertEquals(java.util.Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE + " down", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE + " up"), heard);
        assertFalse(MediaSessionController.isPlaying);
        assertTrue(MediaSessionController.isPaused);
    }

    @Test
    public void withoutNotificationAccessTheWheelAsksForIt() {
        // No listener has access (androidx keeps the last list it read in a static, so the
        // setting is written rather than left unset).
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // With the listener list empty, tapping the item must start PermissionActivity with the
        // action NOTIFICATION_PERMISSION_ONLY instead of opening the page.
        user.start();
        user.openWheel();
        user.tapFirst();
        // start() cleared the activities started during launch, so the next started activity is
        // the one this tap launched.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals("NOTIFICATION_PERMISSION_ONLY", asked.getStringExtra("action"));
    }
}
