// Stand-in for the small bitmap helper library graphics.bitmap.util (not served by any registry):
// only the two members the item store calls, converting icons to and from PNG bytes.
package graphics.bitmap.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapBytes {

    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Null for null or empty bytes (a reset icon is stored as an empty array).
     */
    public static Bitmap fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
