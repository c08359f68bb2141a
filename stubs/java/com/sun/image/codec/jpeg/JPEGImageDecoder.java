package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Stand-in for the old JDK-internal JPEG decoder interface (see JPEGCodec).
 */
public interface JPEGImageDecoder {

	BufferedImage decodeAsBufferedImage() throws IOException;
}
