// Shrunk name of the skin library's resources (com.skin.core.SkinResources): hands on to it.
package com.f.a;

import android.graphics.drawable.Drawable;

import com.skin.core.SkinResources;

public class c_2 {

    private final SkinResources resources;

    c_2(SkinResources resources) {
        this.resources = resources;
    }

    public Drawable a(String name) {
        return resources.getDrawable(name);
    }

    public int b(String name) {
        return resources.getColor(name);
    }
}
