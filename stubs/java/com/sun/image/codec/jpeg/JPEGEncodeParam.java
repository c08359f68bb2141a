package com.sun.image.codec.jpeg;

/**
 * Stand-in for the old JDK-internal JPEG encoding settings (see JPEGCodec): the quality alone.
 */
public class JPEGEncodeParam {

	float quality = 0.75f;

	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
