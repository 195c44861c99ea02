/*
 * Plays a media URL locally in a VideoView and lets the user hand playback to a selected cast
 * device. Each playMedia call, from outside or from playIndex, stores its arguments in fields.
 * sendToDevice, addToQueue and the error handler later reuse those fields. Cast-state events
 * arrive through the playback and device listeners, which are registered while the view is
 * attached to a window. A failed local playback is retried once with an extra header before the
 * view falls back to casting. Whenever the cast manager cannot be obtained, the hosting activity
 * is finished.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.telleto.Analytics;
import com.telleto.vivid.CastManager;
import com.telleto.vivid.CastUtils;
import com.telleto.vivid.PlaybackListener;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.playlist.MediaPlaylist;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.support.model.TransportState;

/**
 * Full-screen player view that also receives MediaPlayer prepare callbacks for its own VideoView;
 * it must be built with an Activity, which it finishes on setup failure, on a back key in the
 * controller and once a cast starts playing.
 */
public class VideoPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener {
    /**
     * Its level is set to SEVERE in the constructor, so the info messages logged below are dropped
     * unless that changes.
     */
    private static final Logger LOGGER = Logger.getLogger(VideoPlayerView.class.getName());

    private static Handler uiHandler = new Handler();

    private GestureDetector gestureDetector;

    MediaController mediaController;
    Timer hideTimer;
    LinearLayout toolbar;
    ImageView playToView;
    ImageButton sendButton;
    ImageButton stopButton;
    ImageButton queueButton;
    TextView contactView;

    TextSwitcher statusSwitcher;
    View loadingView;
    /**
     * True while the player UI shows status text; playback-listener messages appear only then, and
     * onPrepared leaves the loading view alone while it holds.
     */
    boolean statusVisible;
    /**
     * Position within the cast manager's current container, used by the controller's previous and
     * next buttons.
     */
    int currentIndex;

    String mimeType;
    String containerId;
    String format;
    String artworkUrl;
    boolean forceTranscode;
    boolean localPlayback = false;
    boolean needsHls = false;
    boolean forceVideo = false;
    String subtitleUrl;

    /**
     * Request headers for the VideoView, rebuilt from JSON in each playMedia call;
     * handlePlaybackError also uses it as the marker for whether a retry has already been made.
     */
    Map<String, String> headers = new HashMap<>();

    DeviceManagerImpl deviceManager;
    CastManager controller;
    MediaPlayer mediaPlayer;

    /**
     * Guards against adding the playback and device listeners twice; set on attach and cleared on
     * detach.
     */
    boolean registered = false;
    String sourceId;
    String mediaUrl;

    Activity activity;
    Context context;

    /**
     * When the user picks a device, the send and cast-target buttons are refreshed and the cast
     * icon is reloaded for that device.
     */
    DeviceManagerImpl.DeviceListener deviceListener = new DeviceManagerImpl.DeviceListener() {
        @Override
        public void onDeviceSelected(org.jupnp.model.meta.Device device) {
            updateControls();
            CastUtils.loadDeviceIcon(context, device, playToView, "gmd-cast");
        }
    };

    PlaybackListener playbackListener = new PlaybackListener() {
        @Override
        public boolean onTrackChanged(org.jupnp.support.model.item.Item track) { return true; }

        // Status text from the cast side is shown only after showPlayerUi has made the status area
        // visible.
        @Override
        public void onMessage(final String s, int i) {
            if (statusVisible) showStatus(s);
        }

        @Override
        public void onState(final TransportState state) {
            // Transport states can arrive off the main thread, so the view changes are posted to
            // the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LOGGER.info("New State: "+state.toString());
                    // Once the device reports PLAYING or CUSTOM, playback has moved to the device,
                    // so the local player activity is closed.
                    if (state == TransportState.PLAYING || state == TransportState.CUSTOM) {
                        stopButton.setVisibility(VISIBLE);
                        activity.finish();
                    } else {
                        stopButton.setVisibility(GONE);
                    }
                }
            });
        }
    };

    private VideoView videoView;

    public VideoPlayerView(Activity activity) {
        super(activity);
        LOGGER.setLevel(Level.SEVERE);
        this.activity = activity;
        context = activity;

        try {
            VividApp application = (VividApp) activity.getApplicationContext();
            // If the cast manager cannot be obtained, initController has already finished the
            // activity, and nothing is inflated. setLoading later detects this from the null
            // loadingView.
            if (!initController()) return;

            // The starting index is taken from the cast manager so that the previous and next
            // buttons step through its current container.
            currentIndex = controller.getCurrentIndex();

            LayoutInflater li = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            addView(li.inflate(R.layout.media_player, this, false));
            videoView = (VideoView) findViewById(R.id.videoView);

            // The back key closes the whole activity, not just the controller, but is still passed
            // on to the default handling.
            mediaController = new MediaController(getContext()) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        VideoPlayerView.this.activity.finish();
                    }

                    return super.dispatchKeyEvent(event);
                }
            };

            // The first listener serves the next button and the second the previous button.
            // playIndex ignores indexes outside the container, so stepping past either end does
            // nothing.
            mediaController.setPrevNextListeners(new OnClickListener() {
                public void onClick(View v) {
                    playIndex(currentIndex + 1);
                }
            }, new OnClickListener() {
                public void onClick(View v) {
                    playIndex(currentIndex - 1);
                }
            });

            contactView = (TextView) findViewById(R.id.contactView);
            contactView.setMovementMethod(LinkMovementMethod.getInstance());
            contactView.setVisibility(GONE);

            final Animation fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
            // This is a separate instance from the fade-out used by the switcher, because it is
            // given its own duration and endless repeat below.
            Animation highlightFade = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

            statusSwitcher = (TextSwitcher) findViewById(R.id.statusView);
            statusSwitcher.setInAnimation(fadeInAnimation);
            statusSwitcher.setOutAnimation(fadeOutAnimation);

            // The switcher builds its two TextViews from this factory; the size is read as a pixel
            // dimension and passed to setTextSize.
            statusSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                public View makeView() {
                    TextView t = new TextView(context);
                    t.setGravity(Gravity.CENTER);
                    t.setTextSize(context.getResources().getDimension(R.dimen.media_player_status_size));
                    return t;
                }
            });

            // The initial loading text stays until showStatus or setLoading changes the switcher.
            statusSwitcher.setText(context.getString(R.string.status_loading));
            toolbar = (LinearLayout) findViewById(R.id.toolbar);
            playToView = (ImageView) findViewById(R.id.playTo);
            sendButton = (ImageButton) findViewById(R.id.send);
            queueButton = (ImageButton) findViewById(R.id.queue);
            stopButton = (ImageButton) findViewById(R.id.stopButton);
            loadingView = findViewById(R.id.loadingView);

            playToView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the device picker; failures are only reported to analytics, so a
                        // tap never crashes the player.
                        DeviceManagerImpl.getInstance().getCastManager().showDevicePicker(activity, null);
                    } catch (Exception e) {
                        Analytics.logError("MediaPlayer", e);
                    }
                }
            });

            // The button fades out over 1.5 s and back in, repeating forever, until the first
            // tap clears it.
            highlightFade.setDuration(1500);
            highlightFade.setRepeatCount(Animation.INFINITE);
            highlightFade.setRepeatMode(Animation.REVERSE);
            sendButton.startAnimation(highlightFade);

            sendButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    sendButton.clearAnimation();
                    sendToDevice();
                }
            });

            queueButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    addToQueue();
                }
            });

            stopButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Errors from stopping a cast are dropped; the button's visibility is
                        // updated by the onState callback instead.
                        controller.stopCast();
                    } catch (Exception ignored) {
                    }
                }
            });

            // Reflects a cast that was already running before this view was created.
            stopButton.setVisibility(controller.isCastActive() ?
                    VISIBLE : GONE);

            // Keeps the toolbar above the inflated player layout so its buttons stay tappable.
            toolbar.bringToFront();
            gestureDetector = new GestureDetector(new PlayerGestureListener());

            // All touches on the view go through the gesture detector, whose listener shows the
            // media controller on a tap.
            this.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            videoView.setMediaController(mediaController);
            videoView.setOnPreparedListener(VideoPlayerView.this);

            // A handled error returns true, which stops VideoView from showing its own error
            // dialog.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    LOGGER.severe("Error: what = " + what + " extra = " + extra);
                    return handlePlaybackError();
                }
            });

            // Hides the send and cast-target buttons until a device is selected.
            updateControls();
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure closes the activity rather than leaving a half-built player.
            activity.finish();
        }
    }

    /**
     * Returns the index of the first track of the given type, or -1 when there is none, including
     * for an empty array.
     */
    private int findTrackByType(int trackType, MediaPlayer.TrackInfo[] trackInfo) {
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() == trackType) return i;
        }

        return -1;
    }

    /**
     * Runs both after prepare and after a subtitle source is added, because either can come first.
     * Before prepare, mediaPlayer is null and the call does nothing.
     */
    void selectSubtitleTrack() {
        try {
            if (mediaPlayer != null) {
                MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
                int idx = findTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, trackInfo);
                if (idx >= 0) mediaPlayer.selectTrack(idx);
                else LOGGER.info("Cannot find text track!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays item index of the cast manager's current container. An index outside 0 to size-1 does
     * nothing; for example, with 3 items, index 3 is ignored and currentIndex stays put.
     */
    public void playIndex(int index) {
        try {
            CastManager manager;

            if (DeviceManagerImpl.getInstance() != null &&
                    (manager = DeviceManagerImpl.getInstance().getCastManager()) != null &&
                    index >= 0 && index < manager.getCurrentContainer().getItems().size()) {
                currentIndex = index;
                org.jupnp.support.model.item.Item mi = manager.getCurrentContainer().getItems().get(currentIndex);
                // Only the item's first resource is played.
                String mediaUrl = mi.getFirstResource().getValue();
                String metadata = null;
                // A failure to build the DIDL metadata is logged and playback continues with null.
                try { metadata = CastUtils.toDidlString(mi); } catch (Exception e) {
                    Analytics.logError("MediaPlayer", e);
                }

                // Keeps the current transcode, local and video flags but always passes needsHls as
                // false.
                playMedia(mediaUrl, CastUtils.getMimeType(mi).toString(),
                        metadata,  null, null, null, forceTranscode, localPlayback, false, forceVideo, null, null);
            }
        } catch (Exception e) {
            Analytics.logError("MediaPlayer", e);
        }
    }

    /**
     * Posts to the UI thread so it can be called from cast callbacks. A null text clears and hides
     * the switcher; otherwise underscores become spaces, so "NO_MEDIA_PRESENT" shows as "NO MEDIA
     * PRESENT".
     */
    void showStatus(final String s) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s == null) {
                    statusSwitcher.setText("");
                    statusSwitcher.setVisibility(GONE);
                } else {
                    statusSwitcher.setText(s.replace('_', ' '));
                    statusSwitcher.setVisibility(VISIBLE);
                }
            }
        });
    }

    public void playMedia(String mediaUrl, String mimeType, String containerId, String sourceId,
        String format, String artworkUrl, boolean forceTranscode, boolean localPlayback, boolean needsHls,
        boolean forceVideo, String headers, String subtitleUrl) {
        try {
            // The play event is recorded only when there is artwork, labelled with sourceId and
            // format joined by a colon.
            if (artworkUrl != null && artworkUrl.length() > 0) {
                Analytics.logEvent("played", artworkUrl, sourceId+":"+format);
            }

            // Shows the loading view and resets statusVisible, so that onPrepared hides the
            // loading view once the new source is ready.
            setLoading(VISIBLE);
            statusVisible = false;

            // These fields are what sendToDevice, addToQueue and the retry in handlePlaybackError
            // use later, so they must be set before any of them can run.
            this.mimeType = mimeType;
            this.containerId = containerId;
            this.sourceId = sourceId;
            this.format = format;
            this.artworkUrl = artworkUrl;
            this.forceTranscode = forceTranscode;
            this.localPlayback = localPlayback;
            this.needsHls = needsHls;
            this.forceVideo = forceVideo;
            this.subtitleUrl = subtitleUrl;

            this.mediaUrl = mediaUrl;

            DownloadManager downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);

            if (downloadManager != null && !mediaUrl.contains("googlevideo.com")) {
                boolean needsDownload = mediaUrl.contains("youtube.com");

                if (needsDownload) {
                }
            }

            // Replacing the map also starts a new retry cycle for handlePlaybackError unless the
            // parsed JSON already contains Accept-Encoding.
            this.headers = CastUtils.parseJsonMap(headers);
            videoView.setVideoURI(Uri.parse(mediaUrl), this.headers);

            if (subtitleUrl != null) {
                // The subtitle is fetched off the main thread. The URL gets "?format=vtt"
                // appended, so it is expected to have no query string of its own.
                new AsyncTask<Void, Void, InputStream>() {
                    protected InputStream doInBackground(Void... k) {
                        InputStream subSrc = null;

                        try {
                            subSrc = new URL(subtitleUrl + "?format=vtt").openStream();
                        } catch (Exception e) {
                            Analytics.logError("MediaPlayer", e);
                        }

                        return subSrc;
                    }

                    // Runs on the UI thread. The stream is added as an English WebVTT track and
                    // then selected; if the fetch failed, the video plays without subtitles.
                    protected void onPostExecute(InputStream subSrc) {
                        if (subSrc != null) {
                            videoView.addSubtitleSource(subSrc, MediaFormat.createSubtitleFormat("text/vtt", Locale.ENGLISH.getLanguage()));
                            selectSubtitleTrack();
                        }
                    }
                }.execute();
            }

            videoView.requestFocus();
        } catch (Exception e) {
            Analytics.logError("MediaPlayer", e);
        }
    }

    /**
     * With checkDevice false, it only requires a cast manager. With true, it also requires local
     * playback or a connected device, and otherwise shows the upgrade message. Any exception
     * during the check counts as ready.
     */
    boolean ensureDeviceReady(boolean checkDevice) {
        boolean valid = false;

        try {
            if (!initController()) return false;
            if (!checkDevice) return true;

            if (localPlayback || deviceManager.isConnected()) valid = true;
            else CastUtils.showUpgradeMessage(context);
        } catch (Exception ignored) {
            valid = true;
        }

        return valid;
    }

    /**
     * Looks up the device manager once and caches it, but reads the cast manager fresh on every
     * call. Either being null finishes the activity and returns false, so callers must stop when
     * it returns false.
     */
    boolean initController() {
        if (deviceManager == null) deviceManager = DeviceManagerImpl.getInstance();

        if (deviceManager == null) {
            activity.finish(); return false;
        }

        this.controller = deviceManager.getCastManager();

        if (controller == null) {
            activity.finish();
            return false;
        }

        return true;
    }

    /**
     * The send and cast-target buttons are shown only while a device is selected.
     */
    void updateControls() {
        try {
            if (initController()) {
                int visible = deviceManager.getDevice() != null ? VISIBLE : GONE;
                sendButton.setVisibility(visible);
                playToView.setVisibility(visible);
            }
        } catch (Exception e) {
            Analytics.logError("MediaPlayer", e);
        }
    }

    /**
     * First error: adds Accept-Encoding and reloads the same URL, then returns true so VideoView
     * shows no error dialog while the retry loads. Any later error for this headers map shows the error
     * status and sends playback to the selected device, if there is one. Returning true marks the
     * error as handled.
     */
    boolean handlePlaybackError() {
        try {
            // Showing the player UI also pauses the video and sets statusVisible, so the error
            // status and later cast messages can be seen.
            showPlayerUi();
            setLoading(GONE);

            // Retry once, asking the server for an uncompressed stream
            if (!headers.containsKey("Accept-Encoding")) {
                headers.put("Accept-Encoding", "identity;q=1, *;q=0;");
                videoView.setVideoURI(Uri.parse(mediaUrl), headers);
                return true;
            }
            // A false result here reaches VideoView unhandled, and the activity has already been
            // finished.
            if (!initController()) return false;

            showStatus(context.getString(R.string.error_playing));

            // Falls back to casting the same media only when a device is selected; otherwise only
            // the error status is shown.
            if (deviceManager.getDevice() != null) {
                sendToDevice();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Needs a connected device or local playback. A missing containerId adds the single current
     * URL to the shared playlist; otherwise the whole container is added by id.
     */
    public void addToQueue() {
        if (ensureDeviceReady(true)) {
            Toast.makeText(getContext(), "Added to Queue", Toast.LENGTH_SHORT).show();

            MediaPlaylist container = MediaPlaylist.getInstance();

            if (containerId == null || containerId.length() == 0)
                container.addItem(mediaUrl, org.jupnp.util.MimeType.valueOf(mimeType), sourceId, format);
            else
                container.addContainer(containerId);

            // Switches the cast manager to the playlist only if it is not already current. The
            // index becomes size minus 2, so with 4 items after adding it is set to 2.
            if (controller.getCurrentContainer() != container) {
                controller.setCurrentContainer(container);
                controller.setCurrentIndex(container.getItems().size() - 2);
            }
        }
    }

    /**
     * Skips the device check, so it runs with only a cast manager present.
     */
    public void sendToDevice() {
        if (ensureDeviceReady(false)) {
            if (deviceManager == null) return;

            // Casting resumes where local playback is: the position is read in milliseconds and
            // divided by 1000, so 95400 ms becomes second 95.
            LOGGER.info("Sending and seeking to " + videoView.getCurrentPosition());
            CastManager controller = deviceManager.getCastManager();

            // Adds the playback listener only if attach has not already registered it.
            if (!registered) controller.addListener(playbackListener);

            // The warning is shown but the send still goes ahead.
            if (needsHls && !controller.supportsHls()) {
                Toast.makeText(getContext(), R.string.message_needs_hls, Toast.LENGTH_LONG).show();
            }

            ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);

            // With no container, the single URL is sent with its headers, duration and subtitle.
            // With a container, the whole container is sent from this item. In either case a
            // refusal to start closes the activity.
            if (containerId == null || containerId.length() == 0) {
                boolean started = controller.playItem(getContext(), mediaUrl,
                        org.jupnp.util.MimeType.valueOf(mimeType), videoView.getCurrentPosition() / 1000,
                        sourceId, format, artworkUrl, forceTranscode, headers, videoView.getDuration(),
                        subtitleUrl);
                
                if (started) showPlayerUi();
                else activity.finish();
            } else {
                boolean started = controller.playContainer(getContext(), mediaUrl,
                        org.jupnp.util.MimeType.valueOf(mimeType), videoView.getCurrentPosition() / 1000, containerId);

                if (started) showPlayerUi();
                else activity.finish();
            }
        }
    }

    /**
     * Pauses local playback and shows the controller with timeout 0, which keeps it on screen, and
     * makes the status area visible.
     */
    public void showPlayerUi() {
        loadingView.setVisibility(GONE);
        statusSwitcher.setVisibility(VISIBLE);
        videoView.pause();

        mediaController.show(0);
        statusVisible = true;

        // Only one timer runs at a time. Starting immediately and every 3000 ms, it checks whether
        // the video is playing again. On the first check that finds it playing, it hides the
        // status and contact views on the UI thread and cancels itself.
        if (hideTimer == null) {
            hideTimer = new Timer();

            hideTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (videoView.isPlaying()) {
                            VideoPlayerView.this.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    statusVisible = false;
                                    statusSwitcher.setVisibility(GONE);
                                    contactView.setVisibility(GONE);
                                }
                            });

                            hideTimer.cancel();
                            hideTimer = null;
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 3000);
        }
    }

    public VideoView getVideoView() { return videoView; }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers only once, and only if the constructor obtained a cast manager.
        if (!registered && controller != null) {
            registered = true;
            controller.addListener(playbackListener);
            DeviceManagerImpl.getInstance().addDeviceListener(deviceListener);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the status-hiding timer so it does not keep polling a detached view.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }

        // Clears the flag so that a later attach registers the listeners again.
        if (controller != null) {
            registered = false;
            controller.removeListener(playbackListener);

            if (DeviceManagerImpl.getInstance() != null) {
                DeviceManagerImpl.getInstance().removeDeviceListener(deviceListener);
            }
        }
    }

    /**
     * Keeps the player for subtitle track selection. While the player UI is showing, the loading
     * state is left as the error or cast path set it.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;

        if (!statusVisible)
            setLoading(GONE);

        selectSubtitleTrack();
    }

    /**
     * Sets the loading view and the status switcher to the same visibility. A null loadingView
     * means construction stopped before inflation, so the activity is finished instead.
     */
    void setLoading(int how) {
        try {
            if (loadingView == null && activity != null) {
                activity.finish();
                return;
            }

            loadingView.setVisibility(how);
            statusSwitcher.setVisibility(how);
        } catch (Exception e) {
            Analytics.logError("MediaPlayer", e);
        }
    }

    /**
     * In landscape, the toolbar becomes a vertical column at the right edge, centred vertically;
     * otherwise it is a horizontal row at the top, centred horizontally.
     */
    public void setOrientation(int orientation) {
        if (toolbar != null) {
            toolbar.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    orientation == Configuration.ORIENTATION_LANDSCAPE ?
                            Gravity.RIGHT | Gravity.CENTER_VERTICAL :
                            Gravity.TOP | Gravity.CENTER_HORIZONTAL)
            );

            toolbar.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
    }

    // A tap on the player shows its media controls.
    class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true for the down event lets the detector keep tracking the gesture, so it can
         * report the single tap.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Uses the controller's default timeout, unlike the show(0) in showPlayerUi.
            mediaController.show();
            return true;
        }
    }
}
