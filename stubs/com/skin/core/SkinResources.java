// Stand-in for the skin library's resources (not served by any registry): colours, drawables
// and strings looked up by name, in the app's own resources for the default skin, or in a skin
// file. A skin file is a zip holding skin.properties (name=value: colours as #RRGGBB or
// #AARRGGBB, strings as text, "package" naming the skin) and drawables as <name>.png.
package com.skin.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SkinResources {

    private final Context context;
    private final File skinFile;
    private final Properties values;

    SkinResources(Context context) {
        this.context = context;
        this.skinFile = null;
        this.values = null;
    }

    SkinResources(Context context, File skinFile) throws IOException {
        this.context = context;
        this.skinFile = skinFile;
        this.values = new Properties();
        ZipFile zip = new ZipFile(skinFile);
        try {
            ZipEntry entry = zip.getEntry("skin.properties");
            if (entry == null) {
                throw new IOException("no skin.properties in " + skinFile);
            }
            InputStream in = zip.getInputStream(entry);
            try {
                values.load(in);
            } finally {
                in.close();
            }
        } finally {
            zip.close();
        }
    }

    String getSkinName() {
        return values == null ? "" : values.getProperty("package", skinFile.getName());
    }

    private int id(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * -1 when the skin has no such colour.
     */
    public int getColor(String name) {
        if (values == null) {
            int id = id(name, "color");
            return id == 0 ? -1 : context.getResources().getColor(id);
        }
        String value = values.getProperty(name);
        try {
            return value == null ? -1 : Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Null when the skin has no such colour.
     */
    public ColorStateList getColorStateList(String name) {
        if (values == null) {
            int id = id(name, "color");
            return id == 0 ? null : context.getResources().getColorStateList(id);
        }
        return values.getProperty(name) == null ? null : ColorStateList.valueOf(getColor(name));
    }

    /**
     * Null when the skin has no such drawable.
     */
    public Drawable getDrawable(String name) {
        if (values == null) {
            int id = id(name, "drawable");
            return id == 0 ? null : context.getResources().getDrawable(id);
        }
        try {
            ZipFile zip = new ZipFile(skinFile);
            try {
                ZipEntry entry = zip.getEntry(name + ".png");
                if (entry == null) {
                    return null;
                }
                InputStream in = zip.getInputStream(entry);
                try {
                    return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
                } finally {
                    in.close();
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Null when the skin has no such string.
     */
    public String getString(String name) {
        if (values == null) {
            int id = id(name, "string");
            return id == 0 ? null : context.getResources().getString(id);
        }
        return values.getProperty(name);
    }
}
