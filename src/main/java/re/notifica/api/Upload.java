/*
 * Sends a raw byte payload with a MIME type chosen by the caller instead of JSON, by overriding
 * the Content-Type and payload hooks that Request.execute() uses for POST and PUT.
 */
package re.notifica.api;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.net.URL;

public class Upload extends Request {
    private static final String TAG = Upload.class.getSimpleName();

    public static final int MAX_PIXELS = 307200;

    protected String mimeType;
    protected byte[] payload;

    /**
     * Doubles the sample size until pixels divided by its square fits MAX_PIXELS; for 2000x1500
     * (3,000,000 pixels): 1 gives 3,000,000, 2 gives 750,000, and 4 gives 187,500, so the result
     * is 4.
     */
    protected static int calculateSampleSize(BitmapFactory.Options options) {
        int sampleSize = 1;
        int pixels = options.outHeight * options.outWidth;

        while ((pixels / (sampleSize * sampleSize)) > MAX_PIXELS) {
            sampleSize *= 2;
        }

        Log.d(TAG, "Reading bitmap image of " + options.outWidth + "x" + options.outHeight + " pixels with sampleSize " + sampleSize);

        return sampleSize;
    }

    public Upload(URL url, String method, Boolean secure, String mimeType, byte[] payload, Callback callback) {
        super(url, method, secure, null, callback);
        this.payload = payload;
        this.mimeType = mimeType;
    }

    @Override
    protected String buildContentTypeHeader() {
        return this.mimeType;
    }

    @Override
    protected byte[] buildPayload() {
        return this.payload;
    }

}
