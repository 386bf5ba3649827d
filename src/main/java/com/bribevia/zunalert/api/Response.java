package com.bribevia.zunalert.api;

/**
 * Status and body of one API call. Request.post builds it with only what it read before a
 * failure, so the defaults make callers fail softly: code -1 is never 200, and an empty body makes
 * JSONArray throw the JSONException every caller catches.
 */
public class Response {
    public final int responseCode;
    public final String body;

    private Response(Builder builder) {
        this.responseCode = builder.responseCode;
        this.body = builder.body;
    }

    public static class Builder {
        private int responseCode = -1;
        private String body = "";

        public Builder responseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Response build() {
            return new Response(this);
        }
    }
}
