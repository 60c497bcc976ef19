/*
 * Callback that receives a decoded barcode's numeric code id and its text.
 */
package com.cylara.mobiaudit.barcode;

public interface BarcodeListener {
    void onDataDecoded(int codeID, String value);
}
