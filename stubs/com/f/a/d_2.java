// Shrunk name of the skin library's manager (com.skin.core.SkinManager): hands on to it.
package com.f.a;

import com.skin.core.SkinManager;

public class d_2 {

    private static final d_2 INSTANCE = new d_2();

    public static d_2 a() {
        return INSTANCE;
    }

    /**
     * Whether a skin other than the default one is loaded.
     */
    public boolean b() {
        return SkinManager.getInstance().isSkinLoaded();
    }

    public c_2 e() {
        return new c_2(SkinManager.getInstance().getSkinResources());
    }
}
