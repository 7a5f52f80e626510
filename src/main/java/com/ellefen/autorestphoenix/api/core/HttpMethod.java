/*
 * Maps each HTTP method constant to its Apache HttpClient request class. createRequest picks the
 * class with a switch, builds it for the URL, and attaches the entity only when that class can
 * carry one, so one call works for every method.
 */
package com.ellefen.autorestphoenix.api.core;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * The HTTP request methods; {@link #toString()} is the method's name.
 */
public enum HttpMethod
{
    GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS;

    /**
     * A request of this method for the URL. The entity goes with the methods that carry one.
     */
    public HttpRequestBase createRequest(String url, HttpEntity entity) {
        HttpRequestBase request;
        switch (this) {
        case POST:
            request = new HttpPost(url);
            break;
        case PUT:
            request = new HttpPut(url);
            break;
        case PATCH:
            request = new HttpPatch(url);
            break;
        case DELETE:
            request = new HttpDelete(url);
            break;
        case HEAD:
            request = new HttpHead(url);
            break;
        case OPTIONS:
            request = new HttpOptions(url);
            break;
        // Only GET reaches here, since every other constant has its own case.
        default:
            request = new HttpGet(url);
            break;
        }
        // In HttpClient 4 only HttpPost, HttpPut and HttpPatch extend the entity-enclosing base,
        // so an entity given with GET, DELETE, HEAD or OPTIONS is dropped.
        if (entity != null && request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        return request;
    }
}
