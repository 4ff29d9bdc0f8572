package ru.ixrevia.common.cardiogram.gl.model;

/**
 * A GL failure of a known kind: the renderer records it and switches to a simpler preset.
 */
public class GlKnownFailException extends Exception {
    private final FailureKind kind;

    public GlKnownFailException(Throwable cause, FailureKind kind) {
        super(kind.name(), cause);
        this.kind = kind;
    }

    public FailureKind getKind() {
        return kind;
    }
}
