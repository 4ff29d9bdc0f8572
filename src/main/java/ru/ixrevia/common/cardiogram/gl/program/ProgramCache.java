/*
 * Keeps one ShaderProgram per class. Each is built on first request by a caller-supplied factory,
 * using the stored context, and the cached programs can be released in bulk.
 */
package ru.ixrevia.common.cardiogram.gl.program;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ProgramCache {

    private HashMap<Class<? extends ShaderProgram>, ShaderProgram> programs = new HashMap<>();

    private final Context appContext;

    public ProgramCache(Context context) {
        appContext = context;
    }

    @SuppressWarnings("unchecked")
    public <T extends ShaderProgram> T get(Class<T> domainClass, Factory<T> programFactory) {
        // For a class seen before, the stored instance is returned and the factory is ignored,
        // even if it would build a differently configured program.
        if (programs.containsKey(domainClass)) {
            return (T) programs.get(domainClass);
        } else {
            T program = programFactory.create(appContext);
            programs.put(domainClass, program);
            return program;
        }
    }

    /**
     * Calls release on each cached program whose loaded flag is false. The entries stay in the
     * map, so a later get returns the same object, which loads again when run.
     */
    public void releaseUnused() {
        for (Map.Entry<Class<? extends ShaderProgram>, ShaderProgram> programEntry : programs.entrySet()) {
            if (!programEntry.getValue().isLoaded()) {
                programEntry.getValue().release();
            }
        }
    }

    public interface Factory<T extends ShaderProgram> {
        T create(Context context);
    }

}
