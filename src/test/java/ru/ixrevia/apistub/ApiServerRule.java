package ru.ixrevia.apistub;

import org.junit.rules.ExternalResource;

/**
 * Runs the API server stand-in for one test and points the app at it (system property
 * ecgdongle.api.url, read by ApiRequest); afterwards the property is what it was before.
 */
public class ApiServerRule extends ExternalResource {
    private static final String API_URL = "ecgdongle.api.url";
    private ApiServerStandIn server;
    private String previousUrl;

    @Override
    protected void before() throws Exception {
        server = new ApiServerStandIn();
        previousUrl = System.getProperty(API_URL);
        System.setProperty(API_URL, server.baseUrl());
    }

    @Override
    protected void after() {
        if (previousUrl != null) {
            System.setProperty(API_URL, previousUrl);
        } else {
            System.clearProperty(API_URL);
        }
        server.close();
    }

    public ApiServerStandIn server() {
        return server;
    }
}
