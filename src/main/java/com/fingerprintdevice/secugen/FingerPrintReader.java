/*
 * Captures a finger image and template through a JSGFPLib and turns pixel data into opaque gray
 * Bitmaps. The constructor reads the device info once, so the image size stays fixed for this
 * object's life. readFingerPrint must run before getHexTemplate or getFPBitMap, which give what
 * the last capture left.
 */
package com.fingerprintdevice.secugen;

import SecuGen.FDxSDKPro.JSGFPLib;
import SecuGen.FDxSDKPro.SGDeviceInfoParam;
import SecuGen.FDxSDKPro.SGFingerInfo;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Captures the finger on an open SecuGen reader through JSGFPLib, and gives the capture's template
 * and its image as a Bitmap.
 */
public class FingerPrintReader {
    private final JSGFPLib sgfplib;
    private final SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
    private byte[] image;
    private byte[] template;

    public FingerPrintReader(JSGFPLib sgfplib) {
        this.sgfplib = sgfplib;
        sgfplib.GetDeviceInfo(deviceInfo);
    }

    /** Captures the finger now on the reader; with none the image stays blank, and so does its template. */
    public void readFingerPrint() {
        image = new byte[deviceInfo.imageWidth * deviceInfo.imageHeight];
        // Filled with white before GetImage, so any pixel the library does not write reads as
        // white.
        Arrays.fill(image, (byte) 0xFF);
        sgfplib.GetImage(image);
        int[] maxTemplateSize = new int[1];
        sgfplib.GetMaxTemplateSize(maxTemplateSize);
        // The buffer is sized to the library's maximum, so its length is that maximum whatever
        // finger was read.
        template = new byte[maxTemplateSize[0]];
        sgfplib.CreateTemplate(new SGFingerInfo(), image, template);
    }

    public byte[] getHexTemplate() {
        // Gives the raw template bytes, not text, as the same array the capture filled; null
        // before the first capture.
        return template;
    }

    public Bitmap getFPBitMap() {
        int[] pixels = new int[image.length];
        for (int i = 0; i < image.length; i++) {
            int gray = image[i] & 0xFF;
            // Each unsigned byte becomes an opaque gray pixel: 0x80 gives 0xFF808080.
            pixels[i] = 0xFF000000 | gray << 16 | gray << 8 | gray;
        }
        return Bitmap.createBitmap(pixels, deviceInfo.imageWidth, deviceInfo.imageHeight, Bitmap.Config.ARGB_8888);
    }

    /** Gives a copy of the bitmap with each pixel's colour replaced by its luminance. */
    public Bitmap toGrayscale(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Weights are per thousand: pure red 0xFFFF0000 gives 255*299/1000 = 76, so
            // 0xFF4C4C4C, with the alpha kept.
            int luminance = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
            pixels[i] = (p & 0xFF000000) | luminance << 16 | luminance << 8 | luminance;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
