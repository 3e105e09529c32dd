package com.loopj.android.http;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

/**
 * Used to intercept and handle the responses from requests made using Class, which receives
 * response body as String for given charset
 * <p>
 * This class is designed to be passed to post, get and other methods and override
 * {@link com.loopj.android.http.AsyncHttpResponseHandler#onSuccess(int, cz.msebera.android.httpclient.Header[], byte[])} or
 * {@link AsyncHttpResponseHandler#onFailure(int, Header[], byte[], Throwable)}, depending if the request
 * succeeded or not.
 */
public abstract class TextHttpResponseHandler extends AsyncHttpResponseHandler {

    /**
     * Creates a new TextHttpResponseHandler with default charset "UTF-8"
     */
    public TextHttpResponseHandler() {
        this("UTF-8");
    }

    /**
     * The charset is used to decode every body handed to the String callbacks. An unknown name
     * makes those bodies null.
     */
    public TextHttpResponseHandler(String charset) {
        super();
        setCharset(charset);
    }

    /**
     * Attempts to encode response bytes as string of set encoding
     *
     * @param charset     charset to create string with
     * @param stringBytes response bytes
     * @return String of set encoding or null
     */
    public static String getResponseString(byte[] stringBytes, String charset) {
        // A null byte array gives a null string. An unsupported charset is logged and also gives
        // null, so the String callbacks must accept a null body.
        try {
            String toReturn = (stringBytes == null) ? null : new String(stringBytes, charset);
            if (toReturn != null && toReturn.startsWith("\ufeff")) {
                return toReturn.substring(1);
            }
            return toReturn;
        } catch (UnsupportedEncodingException e) {
            AsyncHttpClient.log.e("TextHttpRH", "Encoding response into string failed", e);
            return null;
        }
    }

    /**
     * Called when response is received.
     *
     * @param statusCode   HTTP status code
     * @param headers      Response headers, if any
     * @param responseBody Raw response body
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // This decodes with the current charset and then calls the String overload that subclasses
        // implement.
        onSuccess(statusCode, headers, getResponseString(responseBody, getCharset()));
    }


    /**
     * Called when response is received.
     *
     * @param statusCode   HTTP status code
     * @param headers      Response headers, if any
     * @param responseBody Raw response body
     * @param throwable    Throwable describing the way request failed
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
        // The failure path decodes the body the same way, so responseBody may be null here too.
        onFailure(statusCode, headers, getResponseString(responseBody, getCharset()), throwable);
    }

    /**
     * Called when request succeeds
     *
     * @param statusCode   HTTP status code
     * @param headers      Response headers, if any
     * @param responseBody String response body
     */
    public abstract void onSuccess(int statusCode, Header[] headers, String responseBody);

    /**
     * Called when request fails
     *
     * @param statusCode   HTTP status code
     * @param headers      Response headers, if any
     * @param responseBody String response body
     * @param throwable    Throwable describing the way request failed
     */
    public abstract void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable);
}
