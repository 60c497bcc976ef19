/*
 * Stand-in for the ZBar camera scanner view (me.dm7.barcodescanner.zbar), of which no version
 * is served. The camera is a device that is not here: the view shows a plain frame, and a
 * decoded code reaches the activity through its ResultHandler by handleDecoded, as the camera's
 * decoder would hand it on. Codes of a format outside setFormats are not reported.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    /**
     * Until setFormats is called, no code is reported here; the library's view scans every format
     * when none are set.
     */
    private List<BarcodeFormat> formats = new ArrayList<>();
    private boolean cameraRunning;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraRunning = true;
    }

    public void stopCamera() {
        cameraRunning = false;
    }

    /** A decoded code, as the camera's decoder hands it on while the camera runs. */
    public void handleDecoded(BarcodeFormat format, String contents) {
        if (cameraRunning && resultHandler != null && formats.contains(format)) {
            resultHandler.handleResult(new Result(contents, format));
        }
    }
}
