/*
 * Pairs an uploaded content type with its content stream, which Binary.update stores and, for JPEG
 * types, turns into thumbnail variants.
 */
package gr.obdarix.pi;

import java.io.InputStream;

public class BinaryData
{
    private String type;
    private InputStream content;

    public BinaryData(String type, InputStream content) {
        this.type = type;
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }

    public String getType() {
        return type;
    }

    /**
     * Only image/jpeg and image/pjpeg count, matching Binary.isImage; a null type throws
     * NullPointerException.
     */
    public boolean isImage() {
        if (type.equals(Binary.IMAGE_JPEG)||type.equals(Binary.IMAGE_PJPEG)) {
            return true;
        }
        return false;
    }
}
