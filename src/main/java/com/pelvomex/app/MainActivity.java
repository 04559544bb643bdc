/*
 * Hosts the Capacitor bridge. The four plugin classes are registered before super.onCreate builds
 * the bridge, so the web layer can call them.
 */
package com.pelvomex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(XiangjiAlbumPlugin.class);
        registerPlugin(CustomLocationPlugin.class);
        registerPlugin(SimReaderPlugin.class);
        registerPlugin(AlarmPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
