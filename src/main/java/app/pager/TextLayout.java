/*
 * Loads files from the jar root: readBytes copies one whole resource into a byte array through the
 * shared instance from resources(), and loadImage decodes a PNG into the image field of a new
 * instance.
 */
package app.pager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the files of the jar: raw bytes, or a PNG as an image.
 */
public final class TextLayout {

    private static TextLayout resources = new TextLayout();

    public Image image;

    public static TextLayout resources() {
        return resources;
    }

    public byte[] readBytes(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            // A missing resource fails here as an IOException instead of later on a null stream.
            throw new IOException("missing " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 at the end of the stream, which ends the copy.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    public static TextLayout loadImage(String name) throws IOException {
        TextLayout loaded = new TextLayout();
        loaded.image = Image.createImage("/" + name);
        return loaded;
    }
}
