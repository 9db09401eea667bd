// Stand-in for the skin library's change listener (not served by any registry).
package com.skin.core.listener;

import com.skin.core.SkinResources;

public interface SkinChangeListener {

    void onSkinChanged(SkinResources resources);
}
