/*
 * Drives the survey screen's photo, video and audio questions and the video player through the
 * page's JavaScript interface, and checks what reaches storage and what script is sent back to the
 * page. A setup step before each test registers a camera feature and an activity that handles
 * image capture, then empties FileProvider's cached roots. Each test asks the page for media,
 * takes the request the screen started, writes the result where the camera or recorder would, and
 * hands the answer back, sometimes after recreating the screen. The attachment store, the survey
 * folder and the last evaluated script are then compared with expected values.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.VideoView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.audio.AudioHandler;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.javascript.CallbackScriptBuilder;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.util.FileUtil;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** Photo, video and audio answers of an open survey, and the video player; the device's camera is a camera app's result. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyMediaTest extends OpenSurveyTest {


    /** A device with a camera and a camera app, and its public folders (Pictures...) on the external storage. */
    @Before
    public void camera() throws Exception {
        // Maps the public folders onto the external storage root, so the DCIM folder used by
        // photo() sits inside storage that the FileProvider can serve.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The capture filter needs CATEGORY_DEFAULT as well as the action, because an implicit
        // intent started with startActivity only resolves to activities that declare the default
        // category.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
        // FileProvider keeps its roots in a static cache; Robolectric gives each test a new external storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection needs setAccessible before the map can
        // be read and cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * The survey's folder on external storage, made of the data directory path, the profile id and
     * the survey id A-1001; stored media and their thumbnails are looked up here by attachment id.
     */
    private File surveyDir() {
        return new File(Environment.getExternalStorageDirectory(), AuditApplication.getDataDirPath() + survey.get().profileId + "/A-1001");
    }

    private AttachmentImage attachment(String name) {
        // Searches the attachments stored for the open survey by their original file name; returns
        // null while none matches, which lets callers use it as a polling condition.
        for (AttachmentImage attachment : AttachmentStore.getInstance().getAttachments(survey.get().profileId, "A-1001").values()) {
            if (name.equals(attachment.getOriginalName())) {
                return attachment;
            }
        }
        return null;
    }

    /** Waits for the stored photo's id to reach the page. */
    private AttachmentImage handedToThePage(String name) throws Exception {
        // The null check comes first so the second attachment(name) lookup never runs on a missing
        // attachment; the wait ends only when the file is stored and its id appears in the last
        // script.
        AddProfileTest.waitFor(() -> attachment(name) != null && String.valueOf(lastScript()).contains(attachment(name).getId()));
        return attachment(name);
    }

    /** A JPEG in the camera's folder, with its orientation and a GPS latitude of 52°30'36". */
    private static File photo(int width, int height, int orientation) throws Exception {
        // The file is named after its size, so two calls with the same width and height write to
        // the same file.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), width + "x" + height + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap at JPEG quality 90 is enough; only the dimensions and the EXIF
            // tags are checked later.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // EXIF stores the latitude as degree, minute and second rationals: 52 + 30/60 +
        // 36.000/3600 = 52.51, the value read back from the metadata later.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "52/1,30/1,36000/1000");
        // saveAttributes rewrites the JPEG on disk with the two tags, so the bytes read from the
        // file afterwards carry them.
        exif.saveAttributes();
        return file;
    }

    private static void write(byte[] bytes, Uri uri) throws Exception {
        // Writing through the content resolver sends the bytes to whatever file the URI maps to,
        // as a camera app given EXTRA_OUTPUT would.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
    }

    private static String size(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is read; decodeFile allocates no pixels and
        // fills outWidth and outHeight instead.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    @Test
    public void photoIsTakenOrPickedStoredAndHandedToThePage() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        // The last argument allows the gallery, so a chooser is started; "photo_%COUNTER%" names
        // the stored file, and its counter makes photo_1.jpg and then photo_2.jpg.
        page.getImage("done('%s','%s')", "failed('%s')", "q3", 160, 120, "photo_%COUNTER%", true);
        ShadowActivity.IntentForResult chooser = started();
        assertEquals(7885, chooser.requestCode);
        // The camera intent is the chooser's first initial intent; its EXTRA_OUTPUT URI is where
        // the photo must be written.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through the app's FileProvider and answers without data; meanwhile the
        // system has recreated the survey screen.
        assertEquals("com.NEWmobiAudit.provider", output.getAuthority());
        write(FileUtils.readFileToByteArray(photo(640, 480, ExifInterface.ORIENTATION_ROTATE_90)), output);
        // Recreating the screen replaces the activity that asked for the photo, so the result has
        // to be handled by a new instance.
        survey.recreate();
        // The new activity's shadow has no record of the started intent, so receiveResult could
        // not find the request code; it is passed directly with a null intent.
        shadowOf(survey.get()).callOnActivityResult(7885, Activity.RESULT_OK, null);
        AttachmentImage photo = handedToThePage("photo_1.jpg");
        // The success template gets the attachment id and the type "image" in its two %s places.
        assertEquals("done('" + photo.getId() + "','image')", lastScript());
        assertEquals("image q3", photo.getType() + " " + photo.getQid());
        // The photo keeps its pixels and EXIF; the thumbnail fits 160x120 and is turned upright.
        File stored = new File(surveyDir(), photo.getId() + ".txt");
        // The full-size copy keeps its 640x480 pixels even though its EXIF says it is turned by 90
        // degrees.
        assertEquals("640x480", size(stored));
        // The orientation tag is read back from the stored copy, so EXIF must survive the copy
        // unchanged.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(stored.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The expected size matches fitting 640x480 into 160x120, which gives 160x120, and then
        // turning it a quarter turn, which swaps the sides to 120x160.
        assertEquals("120x160", size(new File(surveyDir(), photo.getId() + "thumb.txt")));
        String meta = FileUtil.readFile(AuditApplication.getDataDirPath() + survey.get().profileId + "/A-1001/" + photo.getId() + "meta.txt");
        // The tolerance of 1e-9 accepts only the exact conversion of 52°30'36".
        assertEquals(52.51, new JSONObject(meta).getDouble("latitude"), 1e-9);

        // A large photo picked in the gallery is brought down to 4 megapixels.
        page.getImage("done('%s','%s')", "failed('%s')", "q3", 160, 120, "photo_%COUNTER%", true);
        // 2400x2000 is 4.8 million pixels, above the 4 megapixel limit the test names.
        File picked = photo(2400, 2000, ExifInterface.ORIENTATION_NORMAL);
        Intent result = new Intent();
        // A gallery answers with the picked item as a URI in the ClipData and without writing to
        // EXTRA_OUTPUT.
        result.setClipData(ClipData.newRawUri("", FileProvider.getUriForFile(survey.get(), "com.NEWmobiAudit.provider", picked)));
        shadowOf(survey.get()).receiveResult(started().intent, Activity.RESULT_OK, result);
        // The expected size matches scaling both sides by √(4,000,000 / 4,800,000) ≈ 0.913 and
        // dropping the fractions: 2400 → 2190 and 2000 → 1825.
        assertEquals("2190x1825", size(new File(surveyDir(), handedToThePage("photo_2.jpg").getId() + ".txt")));

        // Cancelled.
        page.getImage("done('%s','%s')", "failed('%s')", "q3", 160, 120, "photo_%COUNTER%", true);
        // receiveResult finds the request code by matching the started chooser intent, which works
        // here because the screen was not recreated.
        shadowOf(survey.get()).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        assertEquals("failed('user cancel')", lastScript());
        // The cancelled request stores nothing, so the two earlier photos are all that remain.
        assertEquals(2, AttachmentStore.getInstance().getAttachments(survey.get().profileId, "A-1001").size());
    }

    @Test
    public void photoNameMustBeAValidFileNameAndTheGalleryCanBeLeftOut() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        // The name pattern holds a slash, which a file name cannot contain, and false leaves the
        // gallery out, so no chooser is shown.
        page.getImage("done('%s','%s')", "failed('%s')", "q3", 160, 120, "shelf/%COUNTER%", false);
        Intent capture = started().intent;
        // Without the gallery the started intent is the camera intent itself rather than a chooser
        // around it.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        write(FileUtils.readFileToByteArray(photo(64, 48, ExifInterface.ORIENTATION_NORMAL)), (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(survey.get()).receiveResult(capture, Activity.RESULT_OK, null);
        // The photo file is written and the result is OK, yet the request fails because of the
        // name.
        AddProfileTest.waitFor(() -> "failed('something strange happened')".equals(lastScript()));
        // The failed request leaves no attachment behind.
        assertTrue(AttachmentStore.getInstance().getAttachments(survey.get().profileId, "A-1001").isEmpty());
    }

    @Test
    public void videoIsTakenAndStoredWithItsMetadata() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        page.getVideo("done('%s','%s')", "failed('%s')", "q4", "video_%COUNTER%");
        ShadowActivity.IntentForResult chooser = started();
        // Video requests use their own request code, different from the photo code asserted above.
        assertEquals(7886, chooser.requestCode);
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // 1234 zero bytes stand in for the recording; only their count is checked.
        write(new byte[1234], (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(survey.get()).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The video is copied off the main thread while the loading dialog shows.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // The callback only arrives once the background copy is done, so the test waits for it.
        AddProfileTest.waitFor(() -> String.valueOf(lastScript()).startsWith("done("));

        AttachmentImage video = attachment("video_1.mp4");
        assertEquals("done('" + video.getId() + "','video')", lastScript());
        // The stored copy and the size field of the metadata must both equal the 1234 bytes
        // written.
        assertEquals(1234, new File(surveyDir(), video.getId() + ".txt").length());
        String meta = FileUtil.readFile(AuditApplication.getDataDirPath() + survey.get().profileId + "/A-1001/" + video.getId() + "meta.txt");
        assertEquals(1234, new JSONObject(meta).getLong("size"));
    }

    /**
     * Checks that a non-null but empty result intent after recreation is treated like the null
     * one, for both photo and video.
     */
    @Test
    public void cameraAnswersWithAnEmptyIntentAfterTheScreenIsRecreated() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        page.getImage("done('%s','%s')", "failed('%s')", "q3", 160, 120, "photo_%COUNTER%", true);
        Intent capture = (Intent) started().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        write(FileUtils.readFileToByteArray(photo(64, 48, ExifInterface.ORIENTATION_NORMAL)), (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        survey.recreate();
        shadowOf(survey.get()).callOnActivityResult(7885, Activity.RESULT_OK, new Intent());
        assertEquals("done('" + handedToThePage("photo_1.jpg").getId() + "','image')", lastScript());

        // The interface object from before recreation belongs to the old screen, so the page of
        // the recreated activity is fetched again.
        SurveyTest.page(survey).getVideo("done('%s','%s')", "failed('%s')", "q4", "video_%COUNTER%");
        capture = (Intent) started().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        write(new byte[1234], (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        survey.recreate();
        // The video request code is passed directly for the same reason as the photo one: the
        // recreated shadow does not know the started intent.
        shadowOf(survey.get()).callOnActivityResult(7886, Activity.RESULT_OK, new Intent());
        AddProfileTest.waitFor(() -> attachment("video_1.mp4") != null);
        assertEquals(1234, new File(surveyDir(), attachment("video_1.mp4").getId() + ".txt").length());
    }

    @Test
    public void recorderIsReleasedWhenTheScreenTurnsWhileRecording() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        // RECORD_AUDIO is granted first so the recorder can start without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Asks for an audio answer to q5; 6 is the callback id that the result script carries.
        page.recordAudio("q5", 6);
        // The recorder screen is built from the intent the survey started, so it gets the same
        // extras, including EXTRA_OUTPUT.
        ActivityController<AudioHandler> recorder = Robolectric.buildActivity(AudioHandler.class, started().intent).setup();
        recorder.get().findViewById(R.id.audioStart).performClick();
        // The MediaRecorder is kept in a private field, so reflection reads it before the screen
        // is recreated and the reference would otherwise be lost.
        Field field = AudioHandler.class.getDeclaredField("recorder");
        field.setAccessible(true);
        MediaRecorder microphone = (MediaRecorder) field.get(recorder.get());
        recorder.recreate();
        // The recorder held by the old instance must reach the released state once recreation has
        // destroyed that instance.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());
    }

    @Test
    public void audioIsRecordedOrRefusedWithoutTheMicrophone() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.recordAudio("q5", 6);
        ShadowActivity.IntentForResult request = started();
        ActivityController<AudioHandler> recorder = Robolectric.buildActivity(AudioHandler.class, request.intent).setup();
        recorder.get().findViewById(R.id.audioStart).performClick();
        // Tapping Done right after Start ends the recording and finishes the screen with a result.
        recorder.get().findViewById(R.id.audioDone).performClick();
        assertTrue(recorder.get().isFinishing());
        // The recorder's result code and intent are handed to the survey as the system would on
        // return.
        shadowOf(survey.get()).receiveResult(request.intent, shadowOf(recorder.get()).getResultCode(), shadowOf(recorder.get()).getResultIntent());
        // Exactly one attachment exists at this point, so the first one is the recording.
        AttachmentImage audio = AttachmentStore.getInstance().getAttachments(survey.get().profileId, "A-1001").values().iterator().next();
        // The recording is instant, so the duration passed to the page is "00:00".
        assertEquals(CallbackScriptBuilder.buildCallbackScript(6, true, audio.getId(), "00:00"), lastScript());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The stored file name joins the profile id, the survey id and the last path segment of
        // the URI the recorder was told to write to.
        assertEquals("audio q5 " + survey.get().profileId + "/A-1001/" + output.getLastPathSegment(),
                audio.getType() + " " + audio.getQid() + " " + audio.getFilename());

        // The microphone is refused twice, then the settings are refused too: the recorder closes.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // A new request with callback id 7 is made while the permission is denied.
        page.recordAudio("q5", 7);
        request = started();
        recorder = Robolectric.buildActivity(AudioHandler.class, request.intent).setup();
        for (int i = 0; i < 2; i++) {
            // Each pass reports the microphone as denied for request code 123, then pauses and
            // resumes the screen and runs the main looper so that any dialog it posts is shown.
            recorder.get().onRequestPermissionsResult(123, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
            recorder.pause().resume();
            ShadowLooper.idleMainLooper();
        }
        // The negative button of the main permission dialog refuses the settings; the final dialog
        // follows only after the looper runs.
        button(recorder, "showMainPermissionsNotGrantedError", DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog closing = dialog(recorder, "showMainPermissionsNotGrantedErrorFinal");
        // The final dialog's message is read from the platform message view and compared word for
        // word.
        assertEquals("The audio recorder needs permission to record audio and will now close.",
                ((TextView) closing.findViewById(android.R.id.message)).getText().toString());
        closing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the click's work finish before the finishing state is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(recorder.get().isFinishing());
        shadowOf(survey.get()).receiveResult(request.intent, shadowOf(recorder.get()).getResultCode(), shadowOf(recorder.get()).getResultIntent());
        // With no recording the page is told only that the request failed, with callback id 7.
        assertEquals(CallbackScriptBuilder.buildCallbackScript(7, false), lastScript());
    }

    private static AlertDialog dialog(ActivityController<AudioHandler> activity, String tag) {
        // Finds the dialog fragment by its tag; if no fragment has that tag the cast and getDialog
        // call fail with an exception rather than returning null.
        return (AlertDialog) ((DialogFragment) activity.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static android.widget.Button button(ActivityController<AudioHandler> activity, String tag, int which) {
        return dialog(activity, tag).getButton(which);
    }

    @Test
    public void videoPlayerPlaysAFileAndReturnsItsEnd() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        // Asks to play a file URI from position 0 with callback id 8; the other two arguments are
        // passed as they stand.
        page.playVideo("file:///sdcard/intro.mp4", 0, true, "closeActivity", 8);
        ShadowActivity.IntentForResult request = started();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, request.intent).setup();
        VideoView video = player.get().findViewById(R.id.videoView);
        assertEquals("file:///sdcard/intro.mp4", shadowOf(video).getVideoURIString());
        // The shadow's completion listener is called directly, with no MediaPlayer, as if playback
        // had reached the end.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.get().isFinishing());
        shadowOf(survey.get()).receiveResult(request.intent, shadowOf(player.get()).getResultCode(), shadowOf(player.get()).getResultIntent());
        // The page gets success with the name of the listener that fired and position 0.
        assertEquals(CallbackScriptBuilder.buildCallbackScript(8, true, "onCompletionListener", 0), lastScript());
    }
}
