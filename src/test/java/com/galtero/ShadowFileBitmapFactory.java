package com.galtero;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Test host: Robolectric's bitmap factory reports an image's MIME type when it decodes a stream but not when it
 * decodes a file, while the app checks {@code outMimeType} of every downloaded image file. Files are therefore
 * decoded as streams. Registered in robolectric.properties.
 */
@Implements(BitmapFactory.class)
public class ShadowFileBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new FileInputStream(pathName);
            // Decoding through the stream path is what makes Robolectric fill in
            // options.outMimeType, which a file decode leaves unset.
            return decodeStream(in, null, options);
        } catch (IOException e) {
            // A missing or unreadable file gives null rather than an exception, so callers see an
            // ordinary failed decode.
            return null;
        } finally {
            // in stays null when the FileInputStream constructor threw, so there is nothing to
            // close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }
}
