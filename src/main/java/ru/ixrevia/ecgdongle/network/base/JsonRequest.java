/*
 * Adds a JSON body, a url path and an HTTP method to AsyncRequest. Subclasses fill body in their
 * own buildRequest and then call this one, which serializes the body once into the outgoing
 * request.
 */
package ru.ixrevia.ecgdongle.network.base;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public abstract class JsonRequest<Result> extends AsyncRequest<Result> {
    /**
     * Whatever body holds at the moment super.buildRequest runs is what gets sent; later changes
     * have no effect on that request.
     */
    protected final JSONObject body = new JSONObject();
    private final String path;
    private final HttpMethod method;

    public JsonRequest(OkHttpClient client, String server, String path, HttpMethod method) {
        super(client, server);
        this.path = path;
        this.method = method;
    }

    @Override
    protected Request buildRequest() {
        RequestBody data = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), body.toString());
        String url = this.url;
        // Joins server and path with a single slash when the server lacks one: server "base" plus
        // path "information" gives "base/information". A null path leaves the url as given.
        if (path != null) {
            if (!url.endsWith("/"))
                url += "/";
            url += path;
        }
        // GET requests are sent without a body, since OkHttp rejects a body for GET; every other
        // verb carries the JSON.
        return new Request.Builder()
                .url(url)
                .method(method.getHttpVerb(), "GET".equals(method.getHttpVerb()) ? null : data)
                .addHeader("Accept", "application/json")
                .build();
    }
}
