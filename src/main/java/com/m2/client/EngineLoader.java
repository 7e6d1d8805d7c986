package com.m2.client;

import android.content.Context;

import java.io.File;

/**
 * O engine nativo é carregado de filesDir/bin, não do APK.
 */
final class EngineLoader {

    private static boolean loaded;

    private EngineLoader() {}

    static File downloadedEngine(Context context) {
        return new File(context.getFilesDir(), "bin/libmetin2client.so");
    }

    /**
     * Carrega o engine do filesDir — uma vez por processo.
     */
    static synchronized void load(Context context) {
        if (!loaded) {
            // System.load needs an absolute path. If it throws, loaded stays false and a later
            // call tries again.
            System.load(downloadedEngine(context).getAbsolutePath());
            loaded = true;
        }
    }
}
