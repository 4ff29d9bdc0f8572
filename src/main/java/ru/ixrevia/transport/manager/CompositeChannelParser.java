/*
 * Combines several channel parsers into one: a JSON object goes to the first parser, in
 * constructor order, whose isValid accepts it, and isValid here is true when any of them would
 * accept it.
 */
package ru.ixrevia.transport.manager;

import app.channel.ChannelParser;
import app.channel.ChannelState;

import org.json.JSONException;
import org.json.JSONObject;

public class CompositeChannelParser implements ChannelParser {

    private final ChannelParser[] loaders;

    public CompositeChannelParser(ChannelParser... loaders) {
        this.loaders = loaders;
    }

    @Override
    public ChannelState parse(JSONObject json) throws JSONException {
        for (ChannelParser loader : loaders) {
            if (loader.isValid(json)) {
                return loader.parse(json);
            }
        }
        // No parser matched; callers can check isValid first to avoid this unchecked exception.
        throw new RuntimeException("don't have loader for " + json.toString());
    }

    @Override
    public boolean isValid(JSONObject json) {
        for (ChannelParser loader : loaders) {
            if (loader.isValid(json)) {
                return true;
            }
        }
        return false;
    }
}
