package com.m2.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** O motor de mentira (stubs/engine.c) no filesDir do teste, e as linhas que ele imprime. */
final class TestEngine {

    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static PrintStream original;

    private TestEngine() {}

    /** Copia o motor para filesDir/bin (um caminho novo a cada teste) e zera o que foi impresso. */
    static void install() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File engine = EngineLoader.downloadedEngine(context);
        engine.getParentFile().mkdirs();
        Files.copy(Paths.get("target/stubs/libmetin2client.so"), engine.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        if (original == null) {
            original = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    original.write(b);
                    printed.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    original.write(b, off, len);
                    printed.write(b, off, len);
                }
            }, true, StandardCharsets.UTF_8));
        }
        printed.reset();
    }

    static ActivityController<GameActivity> start() throws IOException {
        install();
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** As linhas do motor impressas desde a última leitura, uma por linha. */
    static String engineLines() {
        StringBuilder lines = new StringBuilder();
        for (String line : printed().split("\n")) {
            if (line.startsWith("engine: ")) {
                lines.append(line.substring(8)).append('\n');
            }
        }
        return lines.toString();
    }

    /** A primeira view do tipo na árvore, ou null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Tudo o que foi impresso desde o install, e zera. */
    static String printed() {
        String text = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return text;
    }
}
