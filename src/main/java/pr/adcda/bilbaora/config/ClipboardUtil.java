package pr.adcda.bilbaora.config;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import net.ts.search.engine.R;

public final class ClipboardUtil {

    /**
     * Copy text to clipboard, if Build.VERSION.SDK_INT is >= 11 use ClipboardManager else use
     * android.text.ClipboardManager.
     */
    @SuppressWarnings("deprecation")
    public static boolean copyText(String text, Context context) {
        // Returns false and shows a toast if the clipboard service throws.
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text label", text);
                clipboard.setPrimaryClip(clip);
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Needs a context that can show a toast; the failure message is a string resource.
            Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * Paste text from clipboard, if Build.VERSION.SDK_INT is >= 11 use ClipboardManager else use
     * android.text.ClipboardManager.
     */
    @SuppressWarnings("deprecation")
    public static String pasteText(Context context) {
        // Always returns a string: an empty clipboard, a null clip or any exception gives "".
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // On this path a clipboard with no text makes getText return null, and the
                // resulting exception falls through to "".
                return clipboard.getText().toString();
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                ContentResolver cr = context.getContentResolver();
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    // Only the first item of a clip is read; further items are ignored.
                    ClipData.Item item = clip.getItemAt(0);
                    Uri uri = item.getUri();
                    return readItemText(context, item).toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Get ClipboardManager text.
     */
    private static CharSequence readItemText(Context context, ClipData.Item item) {
        // If this Item has an explicit textual value, simply return that.
        CharSequence text = item.getText();
        if (text != null) {
            return text;
        }

        // If this item has an associated URI reference, first attempt
        // to retrieve a text value from the referenced data.
        Uri uri = item.getUri();
        if (uri != null) {
            FileInputStream stream = null;
            try {
                // Asks the provider for any text MIME type, so non-text content makes the open
                // fail and the URI string is returned instead.
                AssetFileDescriptor descr = context.getContentResolver().openTypedAssetFileDescriptor(
                        uri, "text/*", null);
                stream = descr.createInputStream();

                // The stream is decoded as UTF-8 whatever charset the provider declares.
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

                StringBuilder builder = new StringBuilder(128);
                char[] buffer = new char[8192];
                int len;
                // read returns -1 at end of stream; stopping on 0 as well also ends the loop,
                // because a reader given a non-empty buffer never returns 0.
                while ((len = reader.read(buffer)) > 0) {
                    builder.append(buffer, 0, len);
                }

                return builder.toString();
            } catch (FileNotFoundException e) {
                // Fall back to the URI string below.
            } catch (IOException e) {
                Log.w("ClippedData", "Failure loading text", e);
                // The exception text itself is returned as the pasted value, so callers cannot
                // tell a read error apart from real content.
                return e.toString();
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {}
            }

            // If we couldn't open the URI, then we have nothing
            // useful to return.

            return uri.toString();
        }

        // Finally, if all we have is an Intent, just return its
        // string representation.

        Intent intent = item.getIntent();
        if (intent != null) {
            // Reached only when the item has neither text nor a URI; the intent is turned into an
            // "intent:" scheme string.
            return intent.toUri(Intent.URI_INTENT_SCHEME);
        }

        return "";
    }
}
