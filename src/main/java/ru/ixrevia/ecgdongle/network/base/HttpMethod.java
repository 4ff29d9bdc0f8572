/*
 * HTTP verbs for JsonRequest; getHttpVerb upper-cases the constant name, so Post gives "POST".
 */
package ru.ixrevia.ecgdongle.network.base;

public enum HttpMethod {
    Get,
    Post,
    Put,
    Delete;

    public String getHttpVerb() {
        return this.name().toUpperCase();
    }
}
