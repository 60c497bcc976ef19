/*
 * Exercises the inputs a survey page requests through MobiAuditJSStuff: barcode scanning with the
 * camera or a Bluebird hardware scanner, a full-screen text box, and current and accurate
 * location. Each test opens a survey with openSurvey, calls a page method, takes the request it
 * started, plays the started activity to its result and hands that result back to the survey with
 * returnResult. lastScript is then compared with what CallbackScriptBuilder builds. Scanner
 * traffic is simulated with broadcasts under one action prefix, and location with
 * ShadowLocationManager fixes and looper time.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivity;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.javascript.CallbackScriptBuilder;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.TextBoxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** Barcode, text box and location inputs of an open survey. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SurveyInputsTest extends OpenSurveyTest {

    /**
     * The tests append suffixes for opening, closing and decoded data to this prefix.
     */
    private static final String BLUEBIRD = "kr.co.bluebird.android.bbapi.action.";


    private void returnResult(ShadowActivity.IntentForResult request, ActivityController<?> input) {
        // Hands the input activity's result code and data to the survey as the answer to the
        // request, as the system delivers an activity result.
        shadowOf(survey.get()).receiveResult(request.intent, shadowOf(input.get()).getResultCode(), shadowOf(input.get()).getResultIntent());
    }

    private static String lastBroadcast() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Action of the most recent broadcast the app sent; with none sent, get throws.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    /** The Bluebird scanner's broadcast of a decoded code. */
    private static void bluebirdDecodes(String code) {
        // The code travels as bytes with 3 in EXTRA_INT_DATA2, which shows up as the first
        // argument of window.mobiAuditBarcode; idling the looper delivers the broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BLUEBIRD + "BARCODE_CALLBACK_DECODING_DATA")
                .putExtra("EXTRA_INT_DATA2", 3).putExtra("EXTRA_BARCODE_DECODING_DATA", code.getBytes()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void barcodeIsScannedWithTheCameraOrTheHardwareScanner() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        // Camera permission is granted first, so scanBarcode can start the scanner activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 5 is the callback id; the expected script carries it with the decoded text and the
        // format name.
        page.scanBarcode(5);
        ShadowActivity.IntentForResult request = started();
        ActivityController<SimpleScannerActivity> scanner = Robolectric.buildActivity(SimpleScannerActivity.class, request.intent).setup();
        ZBarScannerView camera = (ZBarScannerView) ((ViewGroup) scanner.get().findViewById(android.R.id.content)).getChildAt(0);
        // handleDecoded delivers an EAN-13 result as if the camera had read it, and the scanner
        // must then finish itself.
        camera.handleDecoded(BarcodeFormat.EAN13, "4006381333931");
        assertTrue(scanner.get().isFinishing());
        returnResult(request, scanner);
        assertEquals(CallbackScriptBuilder.buildCallbackScript(5, true, "4006381333931", "EAN13"), lastScript());

        // The Bluebird scanner is open while the survey is in front; what it decodes reaches the page.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> (BLUEBIRD + "BARCODE_OPEN").equals(intent.getAction())));
        // The OPEN broadcast was sent while the survey was in front; A-77 decoded by the scanner
        // then reaches the page with its text wrapped in unescape.
        bluebirdDecodes("A-77");
        assertTrue(lastScript(), lastScript().startsWith("if (window.mobiAuditBarcode) { window.mobiAuditBarcode(3,unescape('A"));
        // Pausing the survey makes BARCODE_CLOSE its last broadcast.
        survey.pause();
        assertEquals(BLUEBIRD + "BARCODE_CLOSE", lastBroadcast());
    }

    @Test
    public void textIsEnteredFullScreen() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        // The label holds HTML, dusty is the previous answer, rule 0 asks for no special keyboard,
        // false leaves multiple lines allowed, and 7 is the callback id.
        page.editText("Comment on the <b>floor</b>", "dusty", 0, false, 7);
        ShadowActivity.IntentForResult request = started();
        ActivityController<TextBoxActivity> box = Robolectric.buildActivity(TextBoxActivity.class, request.intent).setup();
        EditText text = box.get().findViewById(R.id.textBox);
        assertEquals("dusty", text.getText().toString());
        // The box now holds "dusty floor  ", but the answer expected back is "dusty floor", so
        // trailing spaces are trimmed.
        text.append(" floor  ");
        Button done = box.get().findViewById(R.id.buttonDone);
        assertEquals("Done", done.getText().toString());
        done.performClick();
        returnResult(request, box);
        assertEquals(CallbackScriptBuilder.buildCallbackScript(7, true, "dusty floor"), lastScript());

        // A new answer: the page passes no value.
        page.editText("Comment on the door", null, 0, false, 8);
        // With a null value the box starts empty, so only the appended text is returned.
        request = started();
        box = Robolectric.buildActivity(TextBoxActivity.class, request.intent).setup();
        ((EditText) box.get().findViewById(R.id.textBox)).append("clean");
        ((Button) box.get().findViewById(R.id.buttonDone)).performClick();
        returnResult(request, box);
        assertEquals(CallbackScriptBuilder.buildCallbackScript(8, true, "clean"), lastScript());
    }

    @Test
    public void textBoxRuleTypesChooseTheKeyboardOrTheHardwareScanner() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        // Each pair holds a rule number and the input type its text box must get: rule 4 adds the
        // decimal flag to signed numbers, while rules 6, 21 and 25 give signed numbers only.
        int[][] keyboards = {{4, number | InputType.TYPE_NUMBER_FLAG_DECIMAL}, {6, number}, {21, number}, {25, number}};
        for (int[] rule : keyboards) {
            // Every rule opens its own text box from the request just started.
            page.editText("Count", "", rule[0], false, 1);
            EditText text = Robolectric.buildActivity(TextBoxActivity.class, started().intent).setup().get().findViewById(R.id.textBox);
            assertEquals("rule " + rule[0], rule[1], text.getInputType());
        }
        // True as the fourth argument limits the box to one line.
        page.editText("Name", "", 0, true, 1);
        EditText text = Robolectric.buildActivity(TextBoxActivity.class, started().intent).setup().get().findViewById(R.id.textBox);
        assertEquals(1, text.getMaxLines());

        // Rule 26 takes the answer from the Bluebird scanner.
        page.editText("Code", "", 26, false, 2);
        ShadowActivity.IntentForResult request = started();
        // The survey pauses before the box is set up, so its CLOSE broadcast comes before the
        // box's OPEN and lastBroadcast sees OPEN.
        survey.pause();
        ActivityController<TextBoxActivity> box = Robolectric.buildActivity(TextBoxActivity.class, request.intent).setup();
        assertEquals(BLUEBIRD + "BARCODE_OPEN", lastBroadcast());
        bluebirdDecodes("A-78");
        // A-78 decoded by the scanner finishes the box and becomes the answer for callback 2.
        assertTrue(box.get().isFinishing());
        returnResult(request, box);
        assertEquals(CallbackScriptBuilder.buildCallbackScript(2, true, "A-78"), lastScript());
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The fix carries both current clocks, as a fix from the platform would.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void pageGetsItsPositionAndWaitsForAnAccurateFix() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // A 30 m fix is waiting before the page asks.
        gps.simulateLocation(fix(52.5, 13.4, 30));

        // Play services is missing: once its connection has failed, the platform's LocationManager
        // answers the page, which asks until it has a position.
        GeoBroker geo = (GeoBroker) shadowOf(survey.get().getWebView()).getJavascriptInterface("GeoBroker");
        // The loop asks again until the loaded javascript no longer passes null as the position.
        geo.start();
        AddProfileTest.waitFor(() -> {
            geo.getCurrentLocation();
            return !shadowOf(survey.get().getWebView()).getLastLoadedUrl().contains("(null,");
        });
        String url = shadowOf(survey.get().getWebView()).getLastLoadedUrl();
        // The callback gives latitude 52.5, longitude 13.4, then 0.0, then the 30 m accuracy.
        assertTrue(url, url.startsWith("javascript:geo.gotCurrentPosition(52.5,13.4, 0.0,30.0,"));

        // Waiting for 10 m: a 25 m fix is not enough, a 6 m one ends the wait.
        page.getAccurateLocation(10, 30, 8);
        // 10 m is wanted with callback 8; in the last part, 4 + 27 seconds of looper time run past
        // the 30 given as the second argument.
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        gps.simulateLocation(fix(52.5001, 13.4, 25));
        ShadowLooper.idleMainLooper();
        // The 25 m fix produces no callback: the loaded URL is unchanged and the locationFixDialog
        // is still showing.
        assertEquals(url, shadowOf(survey.get().getWebView()).getLastLoadedUrl());
        assertTrue(survey.get().getSupportFragmentManager().findFragmentByTag("locationFixDialog") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        gps.simulateLocation(fix(52.5002, 13.4, 6));
        ShadowLooper.idleMainLooper();
        String accurate = CallbackScriptBuilder.buildCallbackScript(8, true, "{\"latitude\":52.5002,\"longitude\":13.4,\"accuracy\":6.0,\"time\":");
        // Only the part up to the time field is compared, since its value depends on the clock, so
        // the built script's last three characters are cut off.
        assertTrue(lastScript(), lastScript().startsWith(accurate.substring(0, accurate.length() - 3)));

        // 1 m is not reached before the timeout: the last fix goes back, marked as not accurate.
        page.getAccurateLocation(1, 30, 9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        gps.simulateLocation(fix(52.5003, 13.4, 20));
        // Once the limit passes, callback 9 answers false with the last fix, and the fix dialog is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27));
        assertTrue(lastScript(), lastScript().startsWith("RM.CallbackRegistry.execute(9,false,unescape('"));
        assertTrue(survey.get().getSupportFragmentManager().findFragmentByTag("locationFixDialog") == null);
    }

    @Test
    public void accurateFixIsStillAwaitedAfterTheScreenTurns() throws Exception {
        MobiAuditJSStuff page = openSurvey();
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        page.getAccurateLocation(10, 30, 8);
        ShadowLooper.idleMainLooper();
        // The survey activity is recreated as on a screen turn while the wait for callback 8 is
        // running.
        survey.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After 4 seconds the new instance shows the fix dialog, and a 6 m fix still answers
        // callback 8 with true.
        assertTrue(lastScript(), survey.get().getSupportFragmentManager().findFragmentByTag("locationFixDialog") != null);
        gps.simulateLocation(fix(52.5002, 13.4, 6));
        ShadowLooper.idleMainLooper();
        assertTrue(lastScript(), lastScript().startsWith("RM.CallbackRegistry.execute(8,true,"));
    }
}
