/*
 * Checks Upload against the in-process PushApiServer. It checks that a POSTed byte array reaches
 * the server unchanged along with its content type. It also checks that calculateSampleSize picks
 * a larger downsampling factor once the bitmap dimensions grow.
 */
package re.notifica.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import java.net.URL;

import org.junit.Test;

import re.notifica.NotificareTestCase;
import re.notifica.stubs.PushApiServer;

public class UploadTest extends NotificareTestCase {

    @Test
    public void sendsTheBytesWithTheirMimeType() throws Exception {
        // The bytes hold a value above 127 and a zero, so any text or signed-byte conversion on
        // the way would show up as a mismatch.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        Answer answer = new Answer();

        new Upload(new URL(server.getUrl() + "/upload"), "POST", true, "image/png", bytes, answer).call();

        // The server keeps each upload under a fresh UUID and returns that name as filename, which
        // is the key used to fetch it back.
        PushApiServer.Upload upload = server.uploads.get(answer.await().getResponseData().getString("filename"));
        assertArrayEquals(bytes, upload.bytes);
        assertEquals("image/png", upload.contentType);
    }

    @Test
    public void sampleSizeKeepsTheBitmapWithinMaxPixels() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 640;
        options.outHeight = 480;
        assertEquals(1, Upload.calculateSampleSize(options));

        options.outWidth = 2000;
        options.outHeight = 1500;
        // BitmapFactory decodes at one sampleSize-th of each side, so 4 turns 2000 by 1500 into
        // 500 by 375, while 640 by 480 stays whole at 1.
        assertEquals(4, Upload.calculateSampleSize(options));
    }
}
