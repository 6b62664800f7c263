package com.belratix.dolphin.drive.images;

import java.util.BitSet;

/**
 * A bit a pixel, set where the pixel's alpha is not 0.
 */
public class PixelBufferBitMask extends BitSet {
}
