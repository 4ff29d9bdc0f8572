/*
 * Reads shader source text from app assets and caches it by path in a process-wide singleton, so
 * each file is read once and later program builds reuse the text. preload warms the cache for most
 * shader paths the programs use. A failed read returns null and is not stored, so it is tried
 * again on the next request.
 */
package ru.ixrevia.common.cardiogram.gl.program;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShaderSourceLoader {

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final ShaderSourceLoader instance = new ShaderSourceLoader();
    private final Map<String, String> sources = new ConcurrentHashMap<>();

    public static ShaderSourceLoader getInstance() {
        return instance;
    }

    private static String readAsset(Context context, String assetPath) {
        if (assetPath == null) {
            return null;
        }
        InputStream inputStream = null;
        ByteArrayOutputStream bytes = null;
        try {
            inputStream = context.getAssets().open(assetPath);
            // Reads the stream into a buffer sized by available() with one read call; toString
            // then decodes the bytes with the platform default charset.
            byte[] tempArray = new byte[inputStream.available()];
            inputStream.read(tempArray);
            bytes = new ByteArrayOutputStream();
            bytes.write(tempArray);
            bytes.close();
            inputStream.close();
        } catch (IOException e) {
            // An IOException, such as a missing asset, gives null instead of propagating.
            return null;
        }
        return bytes.toString();
    }

    public String getSource(Context context, String shaderFileName) {
        // The map holds only non-null sources, so when containsKey is true, get returns text.
        if (sources.containsKey(shaderFileName)) {
            return sources.get(shaderFileName);
        } else {
            String shaderSource = readAsset(context, shaderFileName);
            // ConcurrentHashMap does not accept null values
            if (shaderSource != null) {
                sources.put(shaderFileName, shaderSource);
            }
            return shaderSource;
        }
    }

    /**
     * zoom_aa_faded_line_kaa.frag, which the anti-aliased faded line program picks, is not listed
     * here, so it is read from assets when that program first loads.
     */
    public void preload(Context context) {
        getSource(context, "shaders/zoom_aa_line.frag");
        getSource(context, "shaders/zoom_aa_line.vert");
        getSource(context, "shaders/textured.frag");
        getSource(context, "shaders/textured.vert");
        getSource(context, "shaders/zoom_aa_faded_line.frag");
        getSource(context, "shaders/zoom_aa_faded_line.vert");
        getSource(context, "shaders/feature_dot.frag");
        getSource(context, "shaders/feature_dot.vert");
        getSource(context, "shaders/feature_label.frag");
        getSource(context, "shaders/feature_label.vert");
        getSource(context, "shaders/main_dot.frag");
        getSource(context, "shaders/main_dot.vert");
    }
}
