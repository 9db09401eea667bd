// Stand-in for the skin library's manager (not served by any registry). Holds the current skin:
// the app's own resources by default, or a skin file loaded with loadSkin (format in
// SkinResources). The choice is kept in preferences across starts, and listeners hear of each
// change.
package com.skin.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.skin.core.listener.SkinChangeListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SkinManager {

    private static final String PREFS = "skin_manager";
    private static final String KEY_SKIN_PATH = "skin_path";
    private static final SkinManager INSTANCE = new SkinManager();

    private final List<SkinChangeListener> listeners = new ArrayList<>();
    private Context context;
    private SkinResources defaultResources;
    private SkinResources skinResources;

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    /**
     * Called once by the application; reloads the skin chosen before.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        defaultResources = new SkinResources(this.context);
        skinResources = defaultResources;
        String path = prefs().getString(KEY_SKIN_PATH, null);
        if (path != null && !loadSkin(path)) {
            restoreDefaultSkin();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Applies the skin file at the given path; false, with the skin unchanged, when it can't be read.
     */
    public boolean loadSkin(String path) {
        try {
            apply(new SkinResources(context, new File(path)));
        } catch (IOException e) {
            return false;
        }
        prefs().edit().putString(KEY_SKIN_PATH, path).apply();
        return true;
    }

    public void restoreDefaultSkin() {
        prefs().edit().remove(KEY_SKIN_PATH).apply();
        apply(defaultResources);
    }

    private void apply(SkinResources resources) {
        skinResources = resources;
        for (SkinChangeListener listener : new ArrayList<>(listeners)) {
            listener.onSkinChanged(resources);
        }
    }

    public void addSkinChangeListener(SkinChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSkinChangeListener(SkinChangeListener listener) {
        listeners.remove(listener);
    }

    public SkinResources getSkinResources() {
        return skinResources;
    }

    public SkinResources getResourceManager() {
        return skinResources;
    }

    public SkinResources getResources() {
        return skinResources;
    }

    /**
     * The "package" the skin file names, or "" for the default skin.
     */
    public String getCurrentSkin() {
        return skinResources.getSkinName();
    }

    public boolean isSkinLoaded() {
        return skinResources != defaultResources;
    }

    public boolean isSkinApplied() {
        return isSkinLoaded();
    }

    public boolean isExternalSkin() {
        return isSkinLoaded();
    }

    public boolean isSkinEnabled() {
        return isSkinLoaded();
    }
}
