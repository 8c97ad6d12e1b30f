/*
 * Drives playback of one media item, chosen from a list, on a remote UPnP renderer through its
 * AVTransport service. On the first refresh it subscribes to AVTransport events, and only once
 * that subscription is established does it query the renderer to decide whether to load the item,
 * resume it, or just track progress. Subscription events keep transportState and wasPlaying
 * current and can auto-advance audio. A self-reposting runnable polls the position to fill
 * mediaDuration and mediaPosition, which the seek bar, rewind and fast forward rely on.
 * setMediaList, setMedia and setMediaServer must all be called before the view is updated or
 * tracked, because those paths dereference the fields without null checks.
 */
package com.philips.projectors.remotecontrol.fragments;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.androidquery.util.XmlDom;
import com.peldelio.framework.Dialogs;
import com.peldelio.framework.Exceptions;
import com.peldelio.framework.Fragment;
import com.peldelio.framework.Log;
import com.peldelio.framework.Progress;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.UiQuery;
import com.philips.projectors.remotecontrol.App;
import com.philips.projectors.remotecontrol.MainActivity;
import com.philips.projectors.remotecontrol.models.ClientDevice;
import com.philips.projectors.remotecontrol.models.Media;
import com.philips.projectors.remotecontrol.models.MediaAudio;
import com.philips.projectors.remotecontrol.models.MediaImage;
import com.philips.projectors.remotecontrol.models.MediaServer;
import com.philips.projectors.remotecontrol.models.MediaVideo;
import com.philips.projectors.remotecontrol.models.ScreeneoDevice;
import com.sesame.picopix.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;

public class MediaPlayerFragment extends Fragment<MainActivity> implements Tracking.Trackable {
    /**
     * Ordered items for previous/next; the current item's place is found with indexOf on each use,
     * so it depends on Media equality.
     */
    private List<Media> mediaList;
    private MediaServer mediaServer;
    /**
     * Current item; replaced through setMedia when moving to a neighbouring entry.
     */
    private Media media;
    /**
     * Resolved once in the constructor; every action and the event subscription target this
     * service.
     */
    private Service avTransportService;
    /**
     * Track length in seconds from the last successful position poll; stays 0 until the first
     * poll, so rewind and fast forward then clamp to 0.
     */
    private long mediaDuration;
    /**
     * Elapsed seconds from the last position poll, used as the base for relative seeks and as the
     * fallback position for auto-advance.
     */
    private long mediaPosition;
    /**
     * Keeps the polling loop reposting; cleared in onDestroy so an in-flight poll does not
     * schedule another.
     */
    private boolean seekBarRefresh;
    /**
     * Ensures the polling loop is started only once per fragment; it is never reset.
     */
    private boolean seekBarRefreshStarted;
    /**
     * True while the user drags the seek bar, so polls do not move the thumb under the finger.
     */
    private boolean isSeeking;
    /**
     * Last state reported by subscription events; starts as STOPPED so the first Play/Pause tap
     * sends Play. Button presses do not change it directly.
     */
    private TransportState transportState = TransportState.STOPPED;
    /**
     * Held so onDestroy can end the subscription.
     */
    private SubscriptionCallback subscriptionCallback;
    /**
     * Set on the first PLAYING event and never cleared; it gates the one-time audio screen mute
     * and the auto-advance check on STOPPED.
     */
    private boolean wasPlaying;

    public MediaPlayerFragment() {
        super();

        setLayoutId(R.layout.mediaplayer);

        // The device is read at construction, so the fragment keeps the service of the device
        // current at that moment.
        setDevice(App.getDevice());
    }

    @Override
    public String getTrackingKey() {
        // Reads mediaServer, so setMediaServer must have been called before tracking asks for the
        // key.
        return this.mediaServer.isLocal() ? "Media Detail (local)" : "Media Detail (remote)";
    }

    public void setMediaList(List<Media> mediaList) {
        this.mediaList = mediaList;
    }

    public void setMedia(Media media) {
        this.media = media;
        // Also retitles the screen, which is why previous/next go through this setter.
        setTitle(media.dlnaObject.getTitle());
    }

    public void setMediaServer(MediaServer mediaServer) {
        this.mediaServer = mediaServer;
    }

    private void setDevice(ClientDevice device) {
        // Looks the service up by its UDA service id on the device's DLNA device.
        this.avTransportService = device.getDLNADevice().findService(new UDAServiceId("AVTransport"));
    }

    @Override
    protected void onCreateView() {
        ui.id(R.id.PreviousButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPlayback();
            }
        });

        ui.id(R.id.RewindButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewindPlayback();

                // The screen is unmuted after a rewind request, as it is for stop, pause and fast
                // forward.
                App.getDevice().postScreenMuteOff();
            }
        });

        ui.id(R.id.PlayPauseButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only PLAYING, STOPPED and PAUSED_PLAYBACK are handled; any other transport state
                // makes the tap do nothing. Pausing unmutes the screen and playing mutes it.
                switch (transportState) {
                    case PLAYING:
                        pausePlayback();

                        App.getDevice().postScreenMuteOff();

                        break;
                    case STOPPED:
                    case PAUSED_PLAYBACK:
                        startPlayback();

                        App.getDevice().postScreenMuteOn();

                        break;
                }
            }
        });

        ui.id(R.id.StopButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback(null);

                App.getDevice().postScreenMuteOff();
            }
        });

        ui.id(R.id.FastForwardButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fastForwardPlayback();

                App.getDevice().postScreenMuteOff();
            }
        });

        ui.id(R.id.NextButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPlayback();
            }
        });

        // Forwards every pointer of every touch event to the device together with the view size,
        // so the receiver can scale coordinates from the view into its own space.
        ui.id(R.id.Thumbnail).touched(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    Point[] points = new Point[event.getPointerCount()];

                    for (int i = 0; i < points.length; i++) {
                        Point point = new Point();
                        point.x = (int) event.getX(i);
                        point.y = (int) event.getY(i);

                        points[i] = point;
                    }

                    // Coordinates are truncated to whole pixels and are relative to the thumbnail
                    // view.
                    App.getDevice().postTouchEvent(event.getAction(), points, v.getWidth(), v.getHeight());
                } catch (Exception e) {
                    Exceptions.handle(e);
                }

                // Returning true consumes the event so later move and up events of the same
                // gesture keep arriving.
                return true;
            }
        });

        // Progress is in seconds because polling sets max to the duration in seconds; a seek is
        // sent only when the drag ends, not on every change.
        ui.id(R.id.SeekBar).as(SeekBar.class).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                seekPlayback(seekBar.getProgress());
            }
        });

        // Only a long press is wired here, and it turns the screen mute on.
        ui.id(R.id.VolumeMuteButton).longClicked (new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                App.getDevice().postScreenMuteOn();

                return true;
            }
        });
    }

    @Override
    protected void onRefreshView(boolean initial) {
        // Runs only on the initial refresh. The renderer queries run from the subscription's
        // established callback, so they start only after events can be received.
        if (initial) {
            Progress.start();

            createSubscription(new Runnable() {
                @Override
                public void run() {
                    executeAction(new GetMediaInfo(avTransportService) {
                        @Override
                        public void received(ActionInvocation invocation, MediaInfo mediaInfo) {
                            // Decides how to resume. A different renderer URI (compared
                            // case-insensitively) means the item is loaded anew. The same URI
                            // while PAUSED_PLAYBACK sends Play, while PLAYING only starts position
                            // polling, and any other state reloads. Any query failure also
                            // reloads.
                            String uri = mediaInfo.getCurrentURI();
                            Log.debug(MediaPlayerFragment.this, "GetMediaInfo.received", "URI=%s", uri);

                            if (!StringUtils.equalsIgnoreCase(uri, media.dlnaObject.getFirstResource().getValue())) {
                                loadMedia();
                            } else {
                                executeAction(new GetTransportInfo(avTransportService) {
                                    @Override
                                    public void received(ActionInvocation actionInvocation, TransportInfo transportInfo) {
                                        String state = transportInfo.getCurrentTransportState().getValue();
                                        Log.debug(MediaPlayerFragment.this, "GetTransportInfo.received", "TransportState=%s", state);

                                        if (StringUtils.equalsIgnoreCase(state, "PAUSED_PLAYBACK")) {
                                            startPlayback();
                                        } else if(StringUtils.equalsIgnoreCase(state, "PLAYING")){
                                        	startSeekBarRefresh();
                                        } else {
                                            loadMedia();
                                        }
                                    }

                                    @Override
                                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                        Log.error(MediaPlayerFragment.this, "GetTransportInfo.failure", defaultMsg);
                                        loadMedia();
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            Log.error(MediaPlayerFragment.this, "GetMediaInfo.failure", defaultMsg);
                            loadMedia();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onShowView() {}

    @Override
    protected void onUpdateView() {
        updateTitle();
        ui.id(R.id.Title).text(media.dlnaObject.getTitle());

        if (media instanceof MediaAudio) {
            ui.id(R.id.Subtitle).textOrGone(((MediaAudio) media).getArtist());
        } else {
            ui.id(R.id.Subtitle).gone();
        }

        // The fallback icon follows the media subtype: image, video or audio, otherwise the
        // generic icon.
        int fallback = R.drawable.ic_mediatype_other_list;
        if (media instanceof MediaImage) {
            fallback = R.drawable.ic_mediatype_image_list;
        } else if (media instanceof MediaVideo) {
            fallback = R.drawable.ic_mediatype_video_list;
        } else if (media instanceof MediaAudio) {
            fallback = R.drawable.ic_mediatype_audio_list;
        }

        String url = media.getThumbnail();

        // The fallback is always set on the placeholder view, whether or not a thumbnail URL
        // exists.
        ui.id(R.id.NoThumbnail).image(fallback);

        if (!StringUtils.isEmpty(url)) {
            // Thumbnails skip the memory cache but use the file cache, are scaled to a target
            // width of 800 and use the same fallback icon if loading fails.
            ui.id(R.id.Thumbnail).image(new BitmapAjaxCallback()
                    .url(url)
                    .memCache(false)
                    .fileCache(true)
                    .targetWidth(800)
                    .rotate(true)
                    .fallback(fallback)
                    .animation(-1)
            );
        }

        // The placeholder text is shown only for items from a remote server.
        if (mediaServer.isLocal()) {
            ui.id(R.id.NoThumbnailText).gone();
        } else {
            ui.id(R.id.NoThumbnailText).visible();
        }

        // Images get step navigation only. Previous and next use invisible rather than gone so the
        // layout keeps their space. Example: a list of 3 at index 2 shows Previous and hides Next;
        // an item not found in the list (index -1) hides Previous and shows Next.
        if (media instanceof MediaImage) {
            ui.id(R.id.SeekBar).gone();
            if (mediaList.indexOf(this.media) > 0) {
                ui.id(R.id.PreviousButton).visible();
            } else {
                ui.id(R.id.PreviousButton).invisible();
            }
            ui.id(R.id.RewindButton).gone();
            ui.id(R.id.PlayPauseButton).gone();
            ui.id(R.id.FastForwardButton).gone();
            if (mediaList.indexOf(this.media) < mediaList.size() - 1) {
                ui.id(R.id.NextButton).visible();
            } else {
                ui.id(R.id.NextButton).invisible();
            }
            ui.id(R.id.VolumeDownButton).gone();
            ui.id(R.id.VolumeMuteButton).gone();
            ui.id(R.id.VolumeUpButton).gone();

            // The zoom buttons appear only for one device class.
            if (App.getDevice() instanceof ScreeneoDevice) {
                ui.id(R.id.ZoomInButton).visible();
                ui.id(R.id.ZoomOutButton).visible();
            } else {
                ui.id(R.id.ZoomInButton).gone();
                ui.id(R.id.ZoomOutButton).gone();
            }
        } else if (media instanceof MediaVideo) {
            ui.id(R.id.SeekBar).visible();
            ui.id(R.id.PreviousButton).gone();
            ui.id(R.id.RewindButton).visible();
            ui.id(R.id.PlayPauseButton).visible();
            ui.id(R.id.FastForwardButton).visible();
            ui.id(R.id.NextButton).gone();
            ui.id(R.id.VolumeDownButton).visible();
            ui.id(R.id.VolumeMuteButton).visible();
            ui.id(R.id.VolumeUpButton).visible();
            ui.id(R.id.ZoomInButton).gone();
            ui.id(R.id.ZoomOutButton).gone();
        } else if (media instanceof MediaAudio) {
            ui.id(R.id.SeekBar).visible();
            ui.id(R.id.PreviousButton).visible();
            ui.id(R.id.RewindButton).gone();
            ui.id(R.id.PlayPauseButton).visible();
            ui.id(R.id.FastForwardButton).gone();
            ui.id(R.id.NextButton).visible();
            ui.id(R.id.VolumeDownButton).visible();
            ui.id(R.id.VolumeMuteButton).visible();
            ui.id(R.id.VolumeUpButton).visible();
            ui.id(R.id.ZoomInButton).gone();
            ui.id(R.id.ZoomOutButton).gone();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the event subscription so no further events reach this fragment.
        if (this.subscriptionCallback != null) {
            this.subscriptionCallback.end();
        }

        // Clearing the flag and removing the pending post together stop polling: the flag stops a
        // poll already in flight from reposting.
        this.seekBarRefresh = false;
        AQUtility.removePost(seekBarRefreshRunnable);

        Progress.reset();

        // Any exception from the unmute call is swallowed so teardown always completes.
        try {
            App.getDevice().postScreenMuteOff();
        } catch (Exception e) {}
    }

    /**
     * One poll sends a single GetPositionInfo. The next poll is posted from that action's success,
     * so polls never overlap and each follows the previous response by 750 ms.
     */
    private Runnable seekBarRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            executeAction(new GetPositionInfo(avTransportService) {
                // The seek bar view is looked up once for each poll, when this callback object is
                // created.
                private SeekBar seekBar = ui.id(R.id.SeekBar).as(SeekBar.class);

                @Override
                public void success(ActionInvocation invocation) {
                    try {
                        // The superclass parses the response and calls received; a parsing
                        // exception is routed to failure, and the finally block still reposts.
                        super.success(invocation);
                    } catch (Exception e) {
                        failure(invocation, null, e.getMessage());
                    } finally {
                        if (seekBarRefresh) {
                            postSeekBarRefresh();
                        }
                    }
                }

                @Override
                public void received(ActionInvocation actionInvocation, PositionInfo positionInfo) {
                	// Both values are whole seconds. Example: duration 245 and elapsed 30 log as
                	// 00:04:05 and 00:00:30 and set the bar to max 245, progress 30.
                	mediaDuration = positionInfo.getTrackDurationSeconds();
                    mediaPosition = positionInfo.getTrackElapsedSeconds();
                    Log.debug(MediaPlayerFragment.this, "GetPositionInfo.received", "Duration=%s, Elapsed=%s",
                            DurationFormatUtils.formatDuration(mediaDuration * 1000, "HH:mm:ss", true),
                            DurationFormatUtils.formatDuration(mediaPosition * 1000, "HH:mm:ss"));

                    if (!isSeeking) {
                        // The long seconds are narrowed to int for the seek bar.
                        seekBar.setMax((int) mediaDuration);
                        seekBar.setProgress((int) mediaPosition);
                    }
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
            });
        }
    };

    private void startSeekBarRefresh() {
        // Can be called repeatedly, for example on every Play, without starting a second polling
        // loop.
        if (!this.seekBarRefreshStarted) {
            postSeekBarRefresh();
            this.seekBarRefreshStarted = true;
        }
    }

    private void postSeekBarRefresh() {
        // Images are never polled, and each post re-arms the flag that onDestroy clears.
        if (!(media instanceof MediaImage)) {
            this.seekBarRefresh = true;
            AQUtility.postDelayed(seekBarRefreshRunnable, 750);
        }
    }

    private void executeAction(final ActionCallback actionCallback) {
        // Callbacks arrive on library threads, so the call re-posts itself to the UI thread before
        // handing the callback to the control point.
        if (!AQUtility.isUIThread()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    executeAction(actionCallback);
                }
            });
        } else {
            App.getUpnpService().getControlPoint().execute(actionCallback);
        }
    }

    private void createSubscription(final Runnable callback) {
        // Requests a 600-second subscription on the transport service.
        this.subscriptionCallback = new SubscriptionCallback(avTransportService, 600) {
            @Override
            public void established(GENASubscription sub) {
                Log.debug(MediaPlayerFragment.this, "SubscriptionCallback.established");
                if (callback != null) {
                    // This is the only place the initial renderer queries are started.
                    callback.run();
                }
            }

            @Override
            public void eventReceived(GENASubscription sub) {
                try {
                    // Reads the LastChange state variable as XML, takes the first InstanceID
                    // element and its TransportState val attribute. An event without LastChange
                    // throws and is logged by the outer catch. An event without TransportState
                    // leaves state null and is ignored.
                    String lastChange = (String) ((StateVariableValue) sub.getCurrentValues().get("LastChange")).getValue();
                    if (!StringUtils.isEmpty(lastChange)) {
                        Log.debug(MediaPlayerFragment.this, "SubscriptionCallback.eventReceived", "Sequence=%d, LastChange=%s", sub.getCurrentSequence().getValue(), lastChange);

                        XmlDom xml = new XmlDom(lastChange).children("InstanceID").get(0);

                        String state = null;
                        try {
                            state = xml.child("TransportState").attr("val");
                        } catch (Exception e) {
                        }

                        if (!StringUtils.isEmpty(state)) {
                            if (StringUtils.equalsIgnoreCase(state, "PLAYING")) {
                                // Every PLAYING event clears the progress indicator started by the
                                // initial refresh or by loadMedia.
                                transportState = TransportState.PLAYING;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Progress.reset();
                                    }
                                });

                                // Only the first PLAYING event mutes the screen, and only for
                                // audio.
                                if (!wasPlaying) {
                                    Log.debug(MediaPlayerFragment.this, "SubscriptionCallback.eventReceived", "Playing");
                                    wasPlaying = true;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (media instanceof MediaAudio) {
                                                App.getDevice().postScreenMuteOn();
                                            }
                                        }
                                    });
                                }
                            } else if (StringUtils.equalsIgnoreCase(state, "STOPPED")) {
                                // Once wasPlaying is true, every STOPPED event runs the
                                // auto-advance check.
                                transportState = TransportState.STOPPED;

                                if (wasPlaying) {
                                    Log.debug(MediaPlayerFragment.this, "SubscriptionCallback.eventReceived", "Stopped");

                                    // Advance to the next track when audio stopped close to its end.
                                    if (media instanceof MediaAudio && mediaDuration > 10) {
                                        // Starts from the last polled position and is overridden
                                        // by the event's own position when that is present and
                                        // parses.
                                        long position = mediaPosition;

                                        try {
                                            String value = xml.child("RelativeTimePosition").attr("val");

                                            // Parsing HH:mm:ss in a zero-offset zone makes the
                                            // epoch milliseconds equal the elapsed time; for
                                            // example 00:03:17 gives 197000 ms, which is 197 s.
                                            DateFormat df = new SimpleDateFormat("HH:mm:ss");
                                            df.setTimeZone(new SimpleTimeZone(0, "UTC"));
                                            Date d = df.parse(value);

                                            position = d.getTime() / 1000;
                                        } catch (Exception e) {
                                        }

                                        // Advances when within 5 s of the end. Example: duration
                                        // 200 and position 197 reaches 195 and moves to the next
                                        // item; position 120 does not.
                                        if (position >= (mediaDuration - 5)) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Called on the UI thread because it updates the
                                                    // view.
                                                    nextPlayback();
                                                }
                                            });
                                        }
                                    }
                                }
                            } else if (StringUtils.equalsIgnoreCase(state, "PAUSED_PLAYBACK")) {
                                transportState = TransportState.PAUSED_PLAYBACK;
                                Log.debug(MediaPlayerFragment.this, "SubscriptionCallback.eventReceived", "Paused");
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.exception(MediaPlayerFragment.this, "SubscriptionCallback.eventReceived", e);
                }
            }

            @Override
            public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
                // Missed events are only logged; state is not re-queried.
                Log.warn(MediaPlayerFragment.this, "SubscriptionCallback.eventsMissed");
            }

            @Override
            protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
                // A failed subscription only logs, so the initial queries in the established
                // callback never run.
                Log.error(MediaPlayerFragment.this, "SubscriptionCallback.failed", "Message=%s", defaultMsg);
            }

            @Override
            public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
                Log.debug(MediaPlayerFragment.this, "SubscriptionCallback.ended");
            }
        };

        // Starts the subscription; established, events and failure arrive later on library
        // threads.
        App.getUpnpService().getControlPoint().execute(subscriptionCallback);
    }

    private void loadMedia() {
        // Posted to the UI thread because this method is also reached from action callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Progress.start();
            }
        });

        setTitle(media.dlnaObject.getTitle());

        // If DIDL generation fails, the URI is sent with empty metadata.
        String metaData = "";
        try {
            metaData = new DIDLParser().generate(new DIDLContent().addItem(media.item), false);
        } catch (Exception e) {
            Exceptions.handle(e);
        }

        // Points the renderer at the item's first resource. Success sends Play; failure shows the
        // error and leaves the screen by popping the back stack.
        executeAction(new SetAVTransportURI(avTransportService, media.dlnaObject.getFirstResource().getValue(), metaData) {
            @Override
            public void success(ActionInvocation invocation) {
                startPlayback();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, final String defaultMsg) {
                Log.error(MediaPlayerFragment.this, "SetAVTransportURI.failure", "Message=%s", defaultMsg);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.Error(getFragmentActivity(), defaultMsg, null);
                        getFragmentActivity().getSupportFragmentManager().popBackStack();
                    }
                });
            }
        });
    }

    private void startPlayback() {
        // Polling starts before Play is sent; the seek bar then shows whatever the renderer
        // reports. State changes come back through events, and Play failures are only logged.
        startSeekBarRefresh();

        executeAction(new Play(avTransportService) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.error(MediaPlayerFragment.this, "Play.failure", "Message=%s", defaultMsg);
            }
        });
    }

    private void pausePlayback() {
        // Failures are only logged; a successful pause is reported back through a PAUSED_PLAYBACK
        // event.
        executeAction(new Pause(avTransportService) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.error(MediaPlayerFragment.this, "Pause.failure", "Message=%s", defaultMsg);
            }
        });
    }

    /**
     * The callback, when given, runs after both success and failure; the Stop button passes null.
     */
    private void stopPlayback(final Runnable callback) {
        executeAction(new Stop(avTransportService) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);

                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.error(MediaPlayerFragment.this, "Stop.failure", "Message=%s", defaultMsg);

                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    private void previousPlayback() {
        // Does nothing on the first item or when the item is not in the list. Otherwise setMedia
        // retitles, loadMedia sends the new URI and updateView swaps the controls for the new
        // type.
        if (mediaList.indexOf(this.media) >= 1) {
            setMedia(mediaList.get(mediaList.indexOf(this.media) - 1));
            loadMedia();
            updateView();
        }
    }

    private void rewindPlayback() {
        // Clamped to [0, duration]. Example: position 10 gives a seek to 0, since -5 clamps up to
        // 0.
        seekPlayback(Math.max(0, Math.min(mediaPosition - 15, mediaDuration)));
    }

    private void fastForwardPlayback() {
        // Example: position 195 of 200 gives min(210, 200), a seek to 200.
        seekPlayback(Math.max(0, Math.min(mediaPosition + 15, mediaDuration)));
    }

    private void nextPlayback() {
        // Does nothing on the last item. When the current item is not in a non-empty list, indexOf
        // is -1, so the first item is loaded.
        if (mediaList.indexOf(this.media) < mediaList.size() - 1) {
            setMedia(mediaList.get(mediaList.indexOf(this.media) + 1));
            loadMedia();
            updateView();
        }
    }

    private void seekPlayback(long position) {
        // Seconds become a zero-padded HH:mm:ss target; for example 75 becomes 00:01:15. Failures
        // are only logged, and the bar corrects itself on the next poll.
        executeAction(new Seek(avTransportService, DurationFormatUtils.formatDuration(position * 1000, "HH:mm:ss", true)) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.error(MediaPlayerFragment.this, "Seek.failure", "Message=%s", defaultMsg);
            }
        });
    }
}
