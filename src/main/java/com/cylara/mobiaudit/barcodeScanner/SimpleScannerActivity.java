/*
 * Captures one barcode with the camera and returns its contents and format to the calling
 * activity. onCreate registers three callbacks with a PermissionHelper for the camera permission
 * and then asks for it. The granted callback builds the ZBarScannerView, limits it to a list of
 * formats and makes it the content view. onResume starts the camera only when the helper reports
 * the permission as granted, and onPause stops it. The first decoded code arrives in handleResult,
 * which ends the activity with RESULT_OK, while activity and permission results are passed on to
 * the helper.
 */
package com.cylara.mobiaudit.barcodeScanner;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.permission.PermissionActionListener;
import com.cylara.mobiaudit.permission.PermissionGrantedListener;
import com.cylara.mobiaudit.permission.PermissionHelper;

import java.util.Arrays;
import java.util.List;

public class SimpleScannerActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {
    /**
     * Created only in the granted callback, so it stays null until the camera permission is
     * granted; onPause checks for that.
     */
    private ZBarScannerView scannerView;
    private PermissionHelper permissionHelper;

    private static final String TAG = SimpleScannerActivity.class.toString();

    private String getLocalizedString(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    /**
     * Puts the scan into the result Intent under the SCAN_RESULT and SCAN_RESULT_FORMAT extras and
     * sets RESULT_OK before finishing, so the caller receives both when this activity ends.
     */
    private void finishWithResult(String format, String contents) {
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", contents);
        intent.putExtra("SCAN_RESULT_FORMAT", format);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called by the scanner view once a code is decoded, because onResume registers this activity
     * as its handler; the first result ends the activity.
     */
    @Override
    public void handleResult(Result rawResult) {
        final String scanContent = rawResult.getContents();
        final String scanFormat = rawResult.getBarcodeFormat().getName();

        Log.v(TAG, scanContent);
        Log.v(TAG, scanFormat);

        finishWithResult(scanFormat, scanContent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the permission helper sees activity results as well as permission results.
        permissionHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created and all callbacks are set before request() runs, so each callback
        // is in place when the permission flow starts.
        permissionHelper = new PermissionHelper(this, new String[] { Manifest.permission.CAMERA });

        permissionHelper.setGrantedCallback(new PermissionGrantedListener() {
            @Override
            public void onGranted() {
                scannerView = new ZBarScannerView(SimpleScannerActivity.this);
                // Decoding is limited to these formats; a code in a format not listed here is not
                // reported to handleResult.
                List<BarcodeFormat> formats = Arrays.asList(
                        BarcodeFormat.EAN13,
                        BarcodeFormat.ISBN13,
                        BarcodeFormat.I25,
                        BarcodeFormat.DATABAR,
                        BarcodeFormat.DATABAR_EXP,
                        BarcodeFormat.CODABAR,
                        BarcodeFormat.CODE39,
                        BarcodeFormat.PDF417,
                        BarcodeFormat.QRCODE,
                        BarcodeFormat.CODE93,
                        BarcodeFormat.CODE128,
                        BarcodeFormat.PARTIAL,
                        BarcodeFormat.EAN8,
                        BarcodeFormat.UPCE);
                scannerView.setFormats(formats);
                setContentView(scannerView);
            }
        });

        // Finishes without setting a result, so the caller gets the default RESULT_CANCELED.
        permissionHelper.setFinalCallback(new PermissionActionListener() {
            @Override
            public void onFinalAction() {
                finish();
            }
        });

        // Shows a localized message under the ma_permissions_barcode_scanner_closing key rather
        // than finishing directly.
        permissionHelper.setSettingsDeniedCallback(new PermissionActionListener() {
            @Override
            public void onFinalAction() {
                permissionHelper.showFinalError(getLocalizedString("ma_permissions_barcode_scanner_closing"));
            }
        });

        permissionHelper.request();

        // Hidden so the preview fills the screen; getSupportActionBar returns null for themes
        // without an action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Still null while the permission is not granted, in which case no camera was started.
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        permissionHelper.onResume();
        // The scanner view exists only after the granted callback has run, so the camera is
        // started only behind isGranted.
        if (permissionHelper.isGranted()) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

}
