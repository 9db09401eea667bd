/*
 * Saves a chosen picture uri and picks light or dark text. It writes a one-entry zip skin file
 * into the app's files dir, loads it through SkinManager, and then posts ShareEvent(1) on the app
 * bus. loadDrawable reads a picture back either as a packaged drawable, looked up by the uri's
 * last segment, or as a stream through the content resolver.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.lormevio.accounting.event.ShareEvent;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.SpUtils;
import com.skin.core.SkinManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The custom background: a picture of the user's (saved under SP_CUSTOM_BG_URI) with light or
 * dark text over it. Each text choice is a skin of its own, written to a skin file that holds
 * the text colours and no skin_bg_activity, so screens fall back to the saved picture.
 */
public class BgManager {

    /**
     * Light text, for dark pictures.
     */
    public static final String SKIN_DARK = "com.lormevio.jz.skinDark";
    /**
     * Dark text, for light pictures.
     */
    public static final String SKIN_LIGHT = "com.lormevio.jz.skinLight";

    private final Context context;

    public BgManager(Activity activity) {
        // Only the application context is kept, so the manager holds no reference to the activity
        // after construction.
        this.context = activity.getApplicationContext();
    }

    public static boolean isCustomSkin(String skin) {
        return SKIN_DARK.equals(skin) || SKIN_LIGHT.equals(skin);
    }

    /**
     * An android.resource uri ending in the drawable's name.
     */
    public static Uri getDrawableUri(Context context, int resId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(context.getResources().getResourceTypeName(resId))
                .appendPath(context.getResources().getResourceEntryName(resId))
                .build();
    }

    public static Uri getResourceUri(Context context, int resId) {
        return getDrawableUri(context, resId);
    }

    /**
     * The picture at uri (a drawable's uri or a file), or null when it can't be read.
     */
    public static Drawable loadDrawable(Context context, Uri uri) {
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            // getIdentifier returns 0 when no drawable has that name, and that case is returned as
            // null.
            int id = context.getResources().getIdentifier(uri.getLastPathSegment(), "drawable",
                    context.getPackageName());
            return id == 0 ? null : context.getResources().getDrawable(id);
        }
        // A uri that can't be opened, whether missing or not permitted, ends in the catch below
        // and gives null.
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), in);
                // A stream that doesn't decode leaves the bitmap null, and that is reported as
                // null too.
                return drawable.getBitmap() == null ? null : drawable;
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Shows the picture at uri (null keeps the saved one) with light text (textMode 0), dark text
     * (1) or the text of the custom skin in use (-1; light when none is).
     */
    public void applyBackground(Uri uri, int textMode) {
        if (uri != null) {
            SpUtils.putString(context, AppConfig.SP_CUSTOM_BG_URI, uri.toString());
        }
        if (textMode < 0) {
            // -1 keeps the current text: with SKIN_LIGHT loaded, textMode becomes 1 (dark text).
            // Any other skin, custom or not, gives 0.
            textMode = SKIN_LIGHT.equals(SkinManager.getInstance().getCurrentSkin()) ? 1 : 0;
        }
        // The skin names are the reverse of the text colour. textMode 0 (light text) picks
        // SKIN_DARK and passes lightText true. textMode 1 picks SKIN_LIGHT with lightText false.
        String skin = textMode == 0 ? SKIN_DARK : SKIN_LIGHT;
        try {
            SkinManager.getInstance().loadSkin(writeSkin(skin, textMode == 0).getPath());
        } catch (IOException e) {
            // A failed write is only logged; the saved uri stays and the event below is still
            // posted.
            new Logger("BgManager").d("write skin failed", e);
        }
        // Posted whether or not the skin was written and loaded.
        JZApp.getEBus().post(new ShareEvent(1));
    }

    private File writeSkin(String skin, boolean lightText) throws IOException {
        // Sets only the three text colours plus the package line, one key per line. Every
        // character is ASCII, so the ISO-8859-1 bytes below match ASCII.
        String props = "package=" + skin + "\n"
                + "skin_color_text_primary=" + (lightText ? "#FFFFFF" : "#333333") + "\n"
                + "skin_color_text_second=" + (lightText ? "#E6FFFFFF" : "#666666") + "\n"
                + "skin_color_text_third=" + (lightText ? "#B3FFFFFF" : "#999999") + "\n";
        // One fixed file per skin, so each apply overwrites the previous file of that skin.
        File file = new File(context.getFilesDir(), skin + ".skin");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        try {
            out.putNextEntry(new ZipEntry("skin.properties"));
            out.write(props.getBytes("ISO-8859-1"));
            out.closeEntry();
        } finally {
            // Closing the zip stream also finishes the archive, writing its central directory;
            // without it the file would not read as a zip.
            out.close();
        }
        return file;
    }
}
