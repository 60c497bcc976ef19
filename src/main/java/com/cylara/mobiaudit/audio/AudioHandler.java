/*
 * Activity that records one audio clip from the microphone, lets the user play it back, and
 * returns its length to the caller. Three buttons drive an integer state: 1 before anything is
 * recorded, 2 while recording, 3 once a recording has stopped, and 4 while it plays back; onClick
 * moves between them and onCompletion returns 4 to 3. The clip is written to the static
 * outputPath, which onClick sets just before each recording starts. Microphone permission is
 * requested on create through PermissionHelper, and the lifecycle and result callbacks are
 * forwarded to it.
 */
package com.cylara.mobiaudit.audio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.permission.PermissionActionListener;
import com.cylara.mobiaudit.permission.PermissionHelper;
import com.cylara.mobiaudit.survey.AudioAttachmentHandler;

import java.io.IOException;

public class AudioHandler extends AppCompatActivity implements DialogInterface.OnClickListener, MediaPlayer.OnCompletionListener,
        View.OnClickListener {
    /**
     * Static, so every instance shares it; the constructor sets a default under external storage,
     * and each recording start replaces it.
     */
    private static String outputPath;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private ImageButton startButton;
    private ImageButton previewButton;
    private ImageButton doneButton;
    private int state;
    private Chronometer timer;
    private PermissionHelper permissions;

    public AudioHandler() {
        recorder = null;
        player = null;
        startButton = null;
        previewButton = null;
        doneButton = null;
        outputPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        outputPath += "/audiorecordtest.mp4";
    }

    private String localize(String key) {
        return LocalizationManager.getInstance().translate(key);
    }


    /**
     * Prepares synchronously and plays the file at outputPath; if it cannot be opened or prepared,
     * the player is released and false is returned. Setting this activity as completion listener
     * is what moves state from 4 back to 3.
     */
    private boolean startPlayback() {
        this.player = new MediaPlayer();
        try {
            this.player.setDataSource(outputPath);
            this.player.setOnCompletionListener(this);
            this.player.prepare();
            this.player.start();
            return true;
        } catch (IOException e) {
            Log.e("AudioRecord", "prepare() failed");
            stopPlayback();
            return false;
        }
    }

    private void stopPlayback() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Builds a fresh recorder writing to outputPath. On a failed prepare or start, the recorder is
     * released and nulled so that stopRecording and onDestroy find nothing to stop, and false
     * tells onClick to leave the state and timer unchanged.
     */
    private boolean startRecording() {
        this.recorder = new MediaRecorder();
        // MediaRecorder needs source, then format, then encoder, in this order, before prepare.
        this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 24000 Hz sampling at 36864 bit/s, that is 36 kbit/s AAC.
        this.recorder.setAudioSamplingRate(24000);
        this.recorder.setAudioEncodingBitRate(36864);
        this.recorder.setOutputFile(outputPath);

        try {
            this.recorder.prepare();
        } catch (IOException e) {
            Log.e("AudioRecord", "prepare() failed");
            this.recorder.release();
            this.recorder = null;
            return false;
        }

        // start can still fail after prepare succeeded, so it has its own catch that shows a
        // message to the user.
        try {
            this.recorder.start();
            return true;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), localize("R.string.audio_handler_already_used"), Toast.LENGTH_SHORT).show();
            this.recorder.release();
            this.recorder = null;
            return false;
        }
    }

    /**
     * Ends and releases any active recording; a second call finds null and does nothing.
     */
    private void stopRecording() {
        if (this.recorder != null) {
            try {
                this.recorder.stop();
            } catch (RuntimeException e) {
                // stop fails when no audio data was received yet, e.g. stop tapped right after start
            }
            // Released even when stop threw, so the recorder is never left open.
            this.recorder.release();
            this.recorder = null;
        }
    }

    /**
     * Forwarded so the helper can tell when the user returns from the app settings screen it
     * opened.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissions.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Releases the player and recorder when the user leaves with back, on top of the default
     * handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopPlayback();
        stopRecording();
    }

    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Dispatches taps on the start, preview and done buttons according to the current state.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audioStart:
                Log.i("AudioRecord", "User tapped start button");
                // States 1 and 3 fall through to start a recording, 4 first stops playback and
                // then records, and 2 stops the running recording instead.
                switch (this.state) {
                    case 1:
                    case 3:
                        break;

                    case 2:
                        this.startButton.setImageDrawable(getResources().getDrawable(R.drawable.record_normal));
                        this.state = 3;
                        // The timer stops here, so its text keeps the recorded length for the done
                        // button.
                        this.timer.stop();
                        stopRecording();
                        return;

                    case 4:
                        stopPlayback();
                        break;

                    default:
                        return;
                }

                Intent input = getIntent();
                Parcelable uri = input.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                String path;
                if (uri != null && (uri instanceof Uri)) {
                    path = ((Uri) uri).getPath();
                } else {
                    path = AudioAttachmentHandler.createOutputUri(AudioAttachmentHandler.MEDIA_TYPE_AUDIO).toString();
                }

                outputPath = path.replace("file://", "");
                // State, timer and icon change only if recording actually started.
                if (startRecording()) {
                    this.state = 2;
                    this.timer.setBase(SystemClock.elapsedRealtime());
                    this.timer.start();
                    this.startButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_normal));
                }

                Log.i("AudioRecord", outputPath);
                return;

            case R.id.audioPreview:
                Context appContext;
                // Default message for state 1; state 2 swaps in the already-recording message, and
                // either is shown as a toast below.
                String localizeString = "R.string.audio_handler_record_first";
                switch (this.state) {
                    case 1:
                        appContext = getApplicationContext();
                        break;

                    case 2:
                        appContext = getApplicationContext();
                        localizeString = "R.string.audio_handler_already_recording";
                        break;

                    case 3:
                        // In state 3, preview starts playback and moves to 4 only on success; a
                        // tap in 4 stops playback and returns to 3.
                        if (startPlayback()) {
                            this.previewButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_preview_normal));
                            this.state = 4;
                        }
                        return;

                    case 4:
                        this.previewButton.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
                        stopPlayback();
                        this.state = 3;
                        return;

                    default:
                        return;
                }

                Toast.makeText(appContext, localize(localizeString), Toast.LENGTH_SHORT).show();
                return;


            case R.id.audioDone:
                Log.i("AudioRecord", "User tapped done button");
                // Stopped before its text is read so the reported length is fixed at this tap; in
                // states 3 and 4 it already stopped when recording ended.
                this.timer.stop();
                Intent output = new Intent();
                // State 1 cancels because nothing was recorded; 2, 3 and 4 end any recording or
                // playback and return OK with the chronometer text, such as 00:12, as the length
                // extra.
                switch (this.state) {
                    case 1:
                        setResult(Activity.RESULT_CANCELED, output);
                        break;

                    case 2:
                        stopRecording();
                        output.putExtra("length", this.timer.getText());
                        setResult(Activity.RESULT_OK, output);
                        break;

                    case 3:
                        output.putExtra("length", this.timer.getText());
                        setResult(Activity.RESULT_OK, output);
                        break;

                    case 4:
                        stopPlayback();
                        output.putExtra("length", this.timer.getText());
                        setResult(Activity.RESULT_OK, output);
                        break;

                    default:
                        return;
                }
                finish();
                return;

            default:
                return;
        }
    }

    /**
     * Runs when preview playback reaches the end; it resets the icon and releases the player, just
     * as tapping stop preview does.
     */
    public void onCompletion(MediaPlayer player) {
        this.previewButton.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
        stopPlayback();
        this.state = 3;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.audio_recorder);
        this.startButton = (ImageButton) findViewById(R.id.audioStart);
        this.startButton.setOnClickListener(this);
        this.doneButton = (ImageButton) findViewById(R.id.audioDone);
        this.doneButton.setOnClickListener(this);
        this.previewButton = (ImageButton) findViewById(R.id.audioPreview);
        this.previewButton.setOnClickListener(this);
        // Starts in state 1, so done cancels until something has been recorded.
        this.state = 1;
        this.timer = (Chronometer) findViewById(R.id.audioChrono);
        Log.i("AudioRecord", "Initialization Finished");

        // Request permissions
        permissions = new PermissionHelper(this, new String[]{android.Manifest.permission.RECORD_AUDIO});
        // Closing the final error dialog finishes this activity.
        permissions.setFinalCallback(new PermissionActionListener() {
            @Override
            public void onFinalAction() {
                finish();
            }
        });
        // Coming back from settings without the permission shows the final error dialog, whose
        // close then finishes the activity.
        permissions.setSettingsDeniedCallback(new PermissionActionListener() {
            @Override
            public void onFinalAction() {
                permissions.showFinalError(localize("ma_permissions_audio_recorder_closing"));
            }
        });
        // No granted callback is set, so once permission is held nothing more happens here.
        permissions.request();
    }

    public void onPause() {
        super.onPause();
        Log.i("AudioRecord", "onPause");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissionNames, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissionNames, grantResults);
        permissions.onRequestPermissionsResult(requestCode, permissionNames, grantResults);
    }

    /**
     * The helper shows its queued retry or error dialogs here, after the system prompt returns.
     */
    protected void onResume() {
        super.onResume();
        permissions.onResume();
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    public void onStop() {
        super.onStop();
        Log.i("AudioRecord", "onStop");
    }

    /**
     * Releases the player and recorder before destruction; both calls do nothing if already
     * released.
     */
    @Override
    protected void onDestroy() {
        stopPlayback();
        stopRecording();
        super.onDestroy();
    }
}
