/*
 * Mutable width and height pair; callers such as compressImage change its fields in place, and
 * equals compares both values.
 */
package com.seldarex.venus.util;

public class ImageSize {
    public int width = 0;
    public int height = 0;

    public ImageSize() {
    }

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ImageSize) {
            ImageSize size = (ImageSize)obj;
            result = (width == size.width && height == size.height);
        }
        return result;
    }
}
