/*
 * Plays one video, with intent extras that choose the file, start position, controls, window mode
 * and what happens at the end. onCreate reads every extra and sets up the window before inflating
 * the layout. It then wires a VideoView with prepare, completion and error listeners. Each closing
 * path returns a result intent whose "result" extra names the trigger and whose "callback" extra
 * echoes the caller's value. onPause and onResume keep the playback position across interruptions.
 */
package com.cylara.mobiaudit.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.NEWmobiAudit.R;

public class VideoPlayerActivity extends Activity {

    private static final String logTag = VideoPlayerActivity.class.getCanonicalName();

    private VideoView videoView;
    private ProgressBar loadingBar;

    /**
     * Milliseconds, as VideoView.seekTo takes them. currentPosition is saved in onPause and
     * restored in onResume.
     */
    private int startTime;
    private int currentPosition;

    private String filePath;
    private MediaController mediaController;
    /**
     * When false, the controller stays pinned on screen; see the hide override in onCreate.
     */
    private boolean mediaControllerAutoHide = true;

    private boolean shouldHaveFF;
    private boolean canBeStopped;
    private boolean showInFullScreen;
    private boolean showInImmersiveMode;

    private boolean showMediaController;
    private boolean showLoading;

    /**
     * Read in onCompletion: "closeActivity" closes, "restartVideo" replays, and any other string
     * leaves playback paused.
     */
    private String whatToDoInTheEnd;

    /**
     * Returned unchanged in every result intent.
     */
    private String callbackAction;


    /**
     * Switches on the current state through setMediaControllerVisible. It is only hooked to
     * touches after onCreate has created the controller.
     */
    public void toggleMediaController() {
        Log.i(logTag, "togleMediaController " + mediaController.isShowing());
        if (mediaController.isShowing()) {
            setMediaControllerVisible(false);
        } else {
            setMediaControllerVisible(true);
        }
    }

    public void setMediaControllerVisible(boolean visible) {
        Log.i(logTag, "showHideMediaController " + visible);
        if (visible) {
            mediaController.setVisibility(View.VISIBLE);
        } else {
            mediaController.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void toggleImmersiveMode() {
        // Each XOR flips one flag, so two calls restore the original state. From cleared flags,
        // the first call hides navigation and the status bar with sticky immersion. A flag is only
        // flipped when the running API is at least the level checked.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            flags ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            flags ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onBackPressed() {
        Log.i(logTag, "onBackPressed " + canBeStopped);
        // When canBeStopped is false, the press is ignored entirely, because super.onBackPressed
        // is never called.
        if (canBeStopped) {
            Intent result = new Intent();
            result.putExtra("result", "onBackPressed");
            // Reports where playback stopped, in milliseconds.
            result.putExtra("currentPosition", videoView.getCurrentPosition());
            result.putExtra("callback", callbackAction);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the video in landscape, following the sensor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        Intent intent = getIntent();

        startTime = intent.getIntExtra("startTime", 0);
        filePath = intent.getStringExtra("filePath");
        showMediaController = intent.getBooleanExtra("showMediaController", false);
        mediaControllerAutoHide = intent.getBooleanExtra("mediaControllerAutoHide", true);
        shouldHaveFF = intent.getBooleanExtra("shouldHaveFF", false);
        canBeStopped = intent.getBooleanExtra("canBeStopped", false);
        showInFullScreen = intent.getBooleanExtra("showInFullScreen", false);
        showInImmersiveMode = intent.getBooleanExtra("showInImmersiveMode", false);
        showLoading = intent.getBooleanExtra("showLoading", false);
        whatToDoInTheEnd = intent.getStringExtra("whatToDoInTheEnd");
        callbackAction = intent.getStringExtra("callback");


        // requestWindowFeature must run before setContentView, or Android throws.
        if (showInFullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.video_player);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (showInImmersiveMode) {
                toggleImmersiveMode();
            }
        }

        Log.i(logTag, "filePath: " + filePath);

        videoView = (VideoView) findViewById(R.id.videoView);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar1);

        videoView.setVideoURI(Uri.parse(filePath));
        videoView.requestFocus();
        // Seeking here and copying startTime into currentPosition makes the first onResume seek
        // there again before starting. For example, startTime 5000 starts playback 5 seconds in.
        videoView.seekTo(startTime);
        currentPosition = startTime;

        if (showMediaController) {
            // The second argument turns the fast-forward and rewind buttons on or off. With
            // auto-hide off, hide calls show(0), which keeps the controller up with no timeout, so
            // every hide attempt is undone.
            mediaController = new MediaController(this, shouldHaveFF) {
                @Override
                public void hide() {
                    if (mediaControllerAutoHide) {
                        super.hide();
                    } else {
                        show(0);
                    }
                }
            };
            if (mediaControllerAutoHide) {
                mediaController.setVisibility(View.GONE);
                // The controller starts hidden and each touch toggles it; returning false leaves
                // the touch for the VideoView's own handling.
                videoView.setOnTouchListener(new View.OnTouchListener() {

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        toggleMediaController();
                        return false;
                    }
                });
            } else {
                mediaController.setVisibility(View.VISIBLE);
                mediaController.show();
            }
            // Attached only when requested, so without it the video has no on-screen controls.
            videoView.setMediaController(mediaController);
        }



        if (showLoading) {
            // Shown until onPrepared hides it once the media is ready.
            loadingBar.setVisibility(View.VISIBLE);
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i(logTag, "MobiAuditVideoView setOnPreparedListener");
                loadingBar.setVisibility(View.GONE);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i(logTag, "MobiAuditVideoView onCompletion: " + whatToDoInTheEnd);
                // "restartVideo" plays again from the beginning, because start on a completed
                // MediaPlayer restarts it. Any other string starts and then pauses at once,
                // leaving the player paused.
                switch (whatToDoInTheEnd) {
                    case "closeActivity":
                        // Closes with RESULT_OK and result "onCompletionListener"; no position is
                        // included.
                        Intent result = new Intent();
                        result.putExtra("result", "onCompletionListener");
                        result.putExtra("callback", callbackAction);
                        setResult(RESULT_OK, result);
                        finish();
                        break;
                    case "restartVideo":
                        videoView.start();
                        break;
                    default:
                        videoView.start();
                        videoView.pause();
                        break;
                }
            }
        });

        //Just sending back the errors we get from the video view
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i(logTag, "MobiAuditVideoView onError mp: " + mp);
                Log.i(logTag, "MobiAuditVideoView onError error: " + what);
                Log.i(logTag, "MobiAuditVideoView onError extra: " + extra);
                Intent result = new Intent();
                result.putExtra("result", "onErrorListener");
                result.putExtra("error", what);
                result.putExtra("extra", extra);
                result.putExtra("callback", callbackAction);
                // Errors close the activity with RESULT_CANCELED, passing MediaPlayer's what and
                // extra codes through unchanged.
                setResult(RESULT_CANCELED, result);
                finish();
                // Returning true marks the error as handled, so MediaPlayer skips the completion
                // listener and VideoView shows no error dialog of its own.
                return true;
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // videoView is null if onCreate stopped before finding it; exceptions from the player
            // are caught and ignored.
            if (videoView != null) {
                currentPosition = videoView.getCurrentPosition();
                videoView.pause();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (videoView != null) {
                Log.i(logTag, "onResume position " + currentPosition);
                // Resumes from the position onPause saved, or from startTime on the first resume
                // after onCreate.
                videoView.seekTo(currentPosition);
                videoView.start();
            }
        } catch (Exception e) {

        }
    }

}
