/*
 * Carries the settings for one barcode print from the code that builds it to the code that prints
 * it. The constructor stores each argument as given, and the getters return them unchanged, with
 * no checking or conversion.
 */
package com.obvonex.drivers.fptr;

import java.util.List;

/**
 * A barcode to print: driver barcode type, data, scale, height, alignment, overlay and the text
 * lines printed under it.
 */
public class Barcode {
    private final int type;
    private final String data;
    private final int scale;
    private final int height;
    private final int alignment;
    private final boolean overlay;
    private final List<String> additionalData;

    public Barcode(int type, String data, int scale, int height, int alignment, boolean overlay,
                   List<String> additionalData) {
        this.type = type;
        this.data = data;
        this.scale = scale;
        this.height = height;
        this.alignment = alignment;
        this.overlay = overlay;
        // The list is kept by reference, so later changes the caller makes to it show through
        // getAdditionalData.
        this.additionalData = additionalData;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public int getScale() {
        return scale;
    }

    public int getHeight() {
        return height;
    }

    public int getAlignment() {
        return alignment;
    }

    public boolean isOverlay() {
        return overlay;
    }

    public List<String> getAdditionalData() {
        return additionalData;
    }
}
