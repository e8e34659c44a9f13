// The terminal's built-in printer service (another app on the device): the calls that
// PosPrinterModule makes.
package recieptservice.com.recieptservice;

import android.graphics.Bitmap;

interface PrinterInterface {
    void beginWork();
    void endWork();
    void nextLine(int lines);
    void setAlignment(int alignment);
    void setTextSize(float size);
    void setTextBold(boolean bold);
    void printText(String text);
    void printTableText(in String[] cols, in int[] weights, in int[] aligns);
    void printQRCode(String data, int size, int level);
    void printBarCode(String data, int symbology, int height, int width);
    void print128BarCode(String data, int type, int height, int width);
    void printBitmap(in Bitmap bitmap);
    String getServiceVersion();
    boolean getScannerStatus();
}
