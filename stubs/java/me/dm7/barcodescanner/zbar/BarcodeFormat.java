/* Stand-in for the ZBar scanner's barcode formats: see ZBarScannerView here. */
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
    PARTIAL, EAN8, UPCE, EAN13, ISBN13, I25, DATABAR, DATABAR_EXP, CODABAR, CODE39, PDF417,
    QRCODE, CODE93, CODE128;

    public String getName() {
        return name();
    }
}
