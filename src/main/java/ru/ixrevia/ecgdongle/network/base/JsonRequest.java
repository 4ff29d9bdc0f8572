package ru.ixrevia.ecgdongle.network.base;

import e.a0;
import e.u;
import e.w;
import e.z;

import org.json.JSONObject;

/**
 * Sends the body JSON to the server url joined with path, using the given method.
 */
public abstract class JsonRequest<Result> extends AsyncRequest<Result> {
    protected final JSONObject body = new JSONObject();
    private final String path;
    private final HttpMethod method;

    public JsonRequest(w client, String server, String path, HttpMethod method) {
        super(client, server);
        this.path = path;
        this.method = method;
    }

    @Override
    protected z buildRequest() {
        // The body is serialized here, so subclasses must add their fields before calling
        // super.buildRequest().
        a0 data = a0.d(u.d("application/json;charset=UTF-8"), body.toString());
        String url = this.url;
        if (path != null) {
            if (!url.endsWith("/"))
                url += "/";
            url += path;
        }
        return new z.a_2()
                .i(url)
                .f(method.getHttpVerb(), data)
                .a("Accept", "application/json")
                .b();
    }
}
