/*
 * Keeps one MediaController for a session chosen from the active media sessions, and turns the
 * wheel's audio buttons into media key events or volume changes on it. setupWheel configures the
 * wheel and the adapter, then startIfPermitted begins listening once notification access exists.
 * startListening picks a controller with selectController, and attachController registers the
 * callback and primes the cached state. The callback keeps the static isPlaying, isPaused and
 * nowPlaying fields in step with the session, and refreshes the adapter's play/pause icon. release
 * removes the listener and callback registrations.
 */
package com.veltazo.wheellauncher.audio;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.veltazo.wheellauncher.NotificationService;
import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.DeviceUtils;
import com.veltazo.wheellauncherfull.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the active media session and handles the playback controls of the
 * audio page of the wheel.
 */
public class MediaSessionController {

    /**
     * Static, so other classes can read it without a controller reference. updatePlayState and the
     * reset paths set it.
     */
    public static boolean isPlaying;
    /**
     * Text shown by the host as artist and title, e.g. artist A and title B give "A - B". It is
     * empty when there is no session or no metadata.
     */
    public static String nowPlaying = "";

    private MediaController controller;
    private MediaSessionManager sessionManager;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;

    private AudioAdapter adapter = null;
    private WheelWindow host;

    /**
     * Starts true, so the play icon shows before any session is known. AudioAdapter reads it to
     * choose between the play and pause icons.
     */
    public static boolean isPaused = true;

    /**
     * A single callback instance is reused for every controller, which lets selectController
     * unregister it from the old controller before attachController registers it on the new one.
     */
    private MediaController.Callback controllerCallback = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            if (metadata != null) {
                updatePlayState();
                String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                // Missing or empty parts become empty strings, and the title gets a leading
                // separator. So a title B alone gives " - B", and an artist A alone gives "A".
                if (artist == null || "".equals(artist)) {
                    artist = "";
                }
                if (title == null || "".equals(title)) {
                    title = "";
                } else {
                    title = " - " + title;
                }

                // The player text is redrawn only when the string really changes, and only while
                // the audio page is showing.
                if (!nowPlaying.equals(artist + title)) {
                    nowPlaying = artist + title;
                    if (host != null && host.currentPage != null && host.currentPage.equals("audio")) {
                        host.showPlayerText();
                    }
                }
            } else {
                // Null metadata means there is nothing to show, so the cached state and the player
                // text are cleared.
                isPlaying = false;
                nowPlaying = "";
                host.clearPlayerText();
            }
        }

        @Override
        public void onPlaybackStateChanged(final PlaybackState state) {
            updatePlayState();
        }

        @Override
        public void onSessionDestroyed() {
            // reset also sets isPaused and redraws the play/pause icon as play.
            reset();
            host.clearPlayerText();
        }
    };

    public MediaSessionController(WheelWindow host) {
        this.host = host;
    }

    public void onStart() {
    }

    /**
     * Exceptions are printed rather than thrown, so teardown does not propagate a failure to the
     * caller.
     */
    public void release() {
        try {
            if (sessionManager != null) {
                sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            }
            if (controller != null) {
                controller.unregisterCallback(controllerCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order sets the wheel layout: previous, volume down, play/pause, volume up, next.
     * AudioAdapter relies on play/pause being at index 2.
     */
    public List<AudioItem> buildItems(Context context) {
        List<AudioItem> audioItems = new ArrayList<>();

        audioItems.add(new AudioItem(0));
        audioItems.add(new AudioItem(5));
        audioItems.add(new AudioItem(1));
        audioItems.add(new AudioItem(4));
        audioItems.add(new AudioItem(2));

        return audioItems;
    }

    /**
     * When no session is selected, this clears the cached playing flag and text so callers see no
     * stale state. It may return null.
     */
    public MediaController getController() {
        if (controller == null) {
            isPlaying = false;
            nowPlaying = "";
        }

        return controller;
    }

    public void startIfPermitted(boolean showToast) {
        // getActiveSessions requires the app's notification listener to be enabled, so listening
        // starts only after access is granted. The sessionManager check turns repeat calls into
        // no-ops.
        if (DeviceUtils.isNotificationAccessGranted(host.service)) {
            if (sessionManager == null) {
                try {
                    startListening();
                } catch (RemoteException ignored) {
                }
            }
        } else if (showToast) {
            // Without access, the permission notice is shown only when the caller asks for it.
            host.showPermissionNotice("NOTIFICATION_PERMISSION_ONLY");
        }
    }

    private void startListening() throws RemoteException {
        if (sessionManager != null) {
            return;
        }

        // Sessions are requested on behalf of NotificationService, the listener component that
        // holds the access.
        sessionManager = (MediaSessionManager) host.service.getSystemService(Context.MEDIA_SESSION_SERVICE);
        ComponentName notifCN = new ComponentName(host.service, NotificationService.class);

        List<MediaController> sessions = sessionManager.getActiveSessions(notifCN);
        // The first choice is attached before the listener is added, so state is primed even if
        // the session list never changes.
        controller = selectController(sessions);

        attachController();

        // Re-select the controller whenever the set of active sessions changes
        sessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener() {

            @Override
            public void onActiveSessionsChanged(List<MediaController> sessions) {
                // The order matters: selectController unregisters from the old controller while
                // the field still holds it, and then attachController registers on the new one.
                controller = selectController(sessions);
                attachController();
            }
        };

        sessionManager.addOnActiveSessionsChangedListener(sessionsListener, notifCN);
    }

    /**
     * From a list of controllers, pick the one that is currently playing if any,
     * otherwise the one with metadata whose position was updated most recently,
     * otherwise the first one. Unregisters the callback from the previous
     * controller first.
     */
    private MediaController selectController(List<MediaController> sessions) {
        // latestUpdateTime starts at 0, so only sessions with a positive last position update time
        // can be picked in the second pass.
        MediaController selected = null;
        long latestUpdateTime = 0;

        // Detaching here keeps the callback on at most one controller, because attachController
        // registers it again on whichever controller is returned.
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }

        // Prefer a session that's actually playing.
        for (int i = 0; i < sessions.size(); i++) {
            MediaController ctrl = sessions.get(i);

            // A session in STATE_PLAYING wins at once, even without metadata; the first such
            // session in list order is returned.
            if (ctrl != null && ctrl.getPlaybackState() != null && ctrl.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
                return ctrl;
            }
        }

        // An exception while querying a session is printed and ends the scan, keeping whatever was
        // selected up to that point.
        try {
            for (int i = 0; i < sessions.size(); i++) {
                MediaController ctrl = sessions.get(i);

                if (ctrl != null && ctrl.getPlaybackState() != null && ctrl.getMetadata() != null) {
                    // latestUpdateTime tracks the newest update among sessions with metadata.
                    // Example: A at 100 with metadata, then B at 200 without metadata, keeps A; a
                    // later C at 150 with metadata is then picked because 150 > 100.
                    if (latestUpdateTime < ctrl.getPlaybackState().getLastPositionUpdateTime()) {
                        latestUpdateTime = ctrl.getPlaybackState().getLastPositionUpdateTime();
                        if (ctrl.getMetadata() != null) {
                            selected = ctrl;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (selected != null) {
            return selected;
        }

        // If no session is playing or recently updated, the first listed session is used. An empty
        // list gives null, which makes playPause open the music player and makes the other
        // controls do nothing.
        if (sessions.size() > 0) {
            return sessions.get(0);
        }

        return null;
    }

    /**
     * Sends a full key press as a down event followed by an up event. The result is true only if
     * both dispatches were accepted.
     */
    private boolean sendMediaKey(MediaController activeController, int toSend) {
        boolean success = true;

        success &= activeController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, toSend));
        success &= activeController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, toSend));

        return success;
    }

    /**
     * Maps the item's action code to a control. Play/pause is skipped without notification access,
     * and unknown codes do nothing.
     */
    public void handleAction(AudioItem audio) {
        switch (audio.action) {
            case 0:
                previous();
                break;
            case 1:
                if (DeviceUtils.isNotificationAccessGranted(host.service)) {
                    playPause();
                }
                break;
            case 2:
                next();
                break;
            case 3:
                stop();
                break;
            case 4:
                volumeUp();
                break;
            case 5:
                volumeDown();
                break;
        }
    }

    public void setupWheel() {
        host.getWheelList().reset();
        host.getWheelList().setFastScrollEnabled(false);
        host.getWheelList().setInfiniteScroll(false);
        // The visible arc depends on which side the wheel sticks to: the left side shows -60 to 60
        // degrees, otherwise -240 to -120, a 120-degree span in both cases.
        if (WheelData.getInstance(host.service).stickSide == WheelData.getInstance(host.service).STICK_LEFT) {
            host.getWheelList().setVisibleAngleStart(-60);
            host.getWheelList().setVisibleAngleEnd(60);
        } else {
            host.getWheelList().setVisibleAngleStart(-240);
            host.getWheelList().setVisibleAngleEnd(-120);
        }
        host.getWheelList().setAnimationType(1);
        host.getWheelList().setMinimumAngle(25);
        // The item list is built once and stored in the WheelData singleton, so later setups and
        // the adapter share the same list.
        if (WheelData.getInstance(host.service).audioList == null) {
            WheelData.getInstance(host.service).audioList = buildItems(host.service);
        }
        // On the first setup the adapter is only created, and it is attached below if the audio
        // page is current. On later setups it is attached right away.
        if (adapter == null) {
            adapter = new AudioAdapter(host.service, R.layout.item_wheel_app, WheelData.getInstance(host.service).audioList);
        } else {
            host.getWheelList().setAdapter(adapter);
            host.clickEnabled = true;
        }
        // While the audio page is showing, the adapter is attached, clicks and buttons are
        // enabled, and the now-playing text is displayed.
        if (host.currentPage.equals("audio")) {
            host.getWheelList().setAdapter(adapter);
            host.clickEnabled = true;
            host.enableButtons();
            host.showPlayerText();
        }
        // Passing true shows the permission notice if notification access is still missing.
        startIfPermitted(true);
    }

    public void playPause() {
        if (controller != null) {
            sendMediaKey(controller, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else {
            // With no session to control, play/pause opens a music player instead.
            host.openMusicPlayer();
        }
    }

    public void next() {
        if (controller != null) {
            sendMediaKey(controller, KeyEvent.KEYCODE_MEDIA_NEXT);
        }
    }

    public void previous() {
        if (controller != null) {
            sendMediaKey(controller, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }
    }

    public void reset() {
        isPlaying = false;
        nowPlaying = "";
        // isPaused is set before the refresh, so the icon is redrawn as play.
        isPaused = true;
        if (adapter != null) {
            adapter.refreshPlayPauseIcon();
        }
    }

    public void stop() {
        if (controller != null) {
            sendMediaKey(controller, KeyEvent.KEYCODE_MEDIA_STOP);
        }
    }

    public void volumeDown() {
        if (controller != null) {
            // Lowers the session's volume by one step, with no flags passed.
            controller.adjustVolume(AudioManager.ADJUST_LOWER, 0);
        }
    }

    public void volumeUp() {
        if (controller != null) {
            // Raises the session's volume by one step, with no flags passed.
            controller.adjustVolume(AudioManager.ADJUST_RAISE, 0);
        }
    }

    /**
     * Re-query the live playback state and update {@link #isPlaying},
     * {@link #isPaused} and the play/pause icon accordingly.
     */
    private void updatePlayState() {
        try {
            // Without a controller or a playback state, the cached flags and the icon are left
            // unchanged.
            if (controller != null && controller.getPlaybackState() != null) {
                // Any state other than STATE_PLAYING, such as buffering or stopped, counts as
                // paused, and the icon shows play.
                if (controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
                    if (isPaused) {
                        isPaused = false;
                    }
                    if (adapter != null) {
                        adapter.refreshPlayPauseIcon();
                    }
                    isPlaying = true;
                } else {
                    if (!isPaused) {
                        isPaused = true;
                    }
                    if (adapter != null) {
                        adapter.refreshPlayPauseIcon();
                    }
                    isPlaying = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Register {@link #controllerCallback} on {@link #controller} and
     * immediately prime the cached state from the current metadata and
     * playback state.
     */
    private void attachController() {
        // After registering, the callbacks are invoked by hand with the current metadata and
        // playback state, so nowPlaying, the flags and the icon reflect the new session at once
        // instead of waiting for its next change.
        if (controller != null) {
            controller.registerCallback(controllerCallback);
            controllerCallback.onMetadataChanged(controller.getMetadata());
            controllerCallback.onPlaybackStateChanged(controller.getPlaybackState());
            updatePlayState();
        }
    }
}
