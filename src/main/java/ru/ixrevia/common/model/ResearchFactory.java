/*
 * Static volatile slot for a pluggable factory that builds studies by id and type and parses their
 * configuration from JSON. getInstance returns null until setInstance is called.
 */
package ru.ixrevia.common.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.channel.ChannelState;

public abstract class ResearchFactory {
    private static volatile ResearchFactory instance;

    public static ResearchFactory getInstance() {
        return instance;
    }
    public static void setInstance(ResearchFactory f) {
        instance = f;
    }

    public abstract Research createResearch(int id, int type);
    public abstract ChannelState parseResearch(JSONObject obj) throws JSONException;
}
