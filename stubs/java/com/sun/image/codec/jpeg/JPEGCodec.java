/*
 * Imitates the old JDK JPEG codec with javax.imageio; its decoder uses ImageIO.read, so it accepts
 * any format ImageIO can read, not only JPEG.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the JPEG codec of the old JDK-internal com.sun.image.codec.jpeg API (removed after
 * Java 6, served by no registry). Only the members the project calls, done with javax.imageio.
 */
public class JPEGCodec {

	public static JPEGImageDecoder createJPEGDecoder(final InputStream in) {
		return new JPEGImageDecoder() {
			public BufferedImage decodeAsBufferedImage() throws IOException {
				BufferedImage image = ImageIO.read(in);
				if (image == null) {
					throw new IOException("Not a JPEG image");
				}
				return image;
			}
		};
	}

	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
		return new JPEGImageEncoder() {
			private JPEGEncodeParam param = new JPEGEncodeParam();

			public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
				return new JPEGEncodeParam();
			}

			public void setJPEGEncodeParam(JPEGEncodeParam p) {
				param = p;
			}

			public void encode(BufferedImage image) throws IOException {
				Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
				ImageWriter writer = (ImageWriter) writers.next();
				ImageWriteParam writeParam = writer.getDefaultWriteParam();
				writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				writeParam.setCompressionQuality(param.quality);
				ImageOutputStream ios = ImageIO.createImageOutputStream(out);
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image, null, null), writeParam);
				ios.flush();
				writer.dispose();
			}
		};
	}
}
