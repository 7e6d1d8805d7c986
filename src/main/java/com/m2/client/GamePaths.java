package com.m2.client;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Os paths compartilhados entre Activities: a raiz do jogo, o cache de
 * hash e a pasta de atualizações.
 */
final class GamePaths {

    private GamePaths() {}

    /** Raiz do jogo: "game" no armazenamento externo do app, ou no interno se ele não existir. */
    static File gameRoot(Context context) {
        File external = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable. The internal
        // "game" folder is used then.
        File root = external != null ? new File(external, "game") : new File(context.getFilesDir(), "game");
        root.mkdirs();
        return root;
    }

    /** Arquivo de cache dos hashes dos recursos. */
    static File hashCache(Context context) {
        return new File(context.getFilesDir(), "resource-hash-cache.txt");
    }

    static File updatesDir(Context context) {
        // This lives in the cache dir, which the system may clear.
        File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        return dir;
    }

    /**
     * Arquivos que são preferência ou saída do próprio jogador, não
     * assets do jogo.
     *
     * - metin2.cfg / mouse.cfg / channel.inf: preferências do jogador;
     * - config/: preferências do jogador;
     * - screenshot/: saídas do jogo.
     */
    static boolean isUserConfig(String name) {
        // Locale.ROOT keeps lowercasing independent of the device language. Directory prefixes
        // expect forward slashes.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.equals("metin2.cfg")
                || lower.equals("mouse.cfg")
                || lower.equals("channel.inf")
                || lower.startsWith("config/")
                || lower.startsWith("screenshot/");
    }
}
