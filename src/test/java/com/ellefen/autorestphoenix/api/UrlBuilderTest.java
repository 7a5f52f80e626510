/*
 * Checks how UrlBuilder splits a request URL into address and parameters, changes or removes
 * parameters, and encodes them when written out as text or as a URI.
 */
package com.ellefen.autorestphoenix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UrlBuilderTest {

    @Test
    void readsAndEncodesRequestUrl() {
        // A parameter with no "=" gets a null value, and only the first "=" splits the name from
        // the value, so b gets "x=y".
        UrlBuilder ub = new UrlBuilder("http://h/items?a=1&flag&b=x=y");
        assertEquals("http://h/items", ub.getUri());
        assertNull(ub.getParameterValue("flag"));
        assertEquals("x=y", ub.getParameterValue("b"));

        // Values are form-encoded (a space becomes +, é becomes its UTF-8 bytes, ~ is kept), while
        // names stay raw until setEncodeNames is on.
        ub.setParameter("q k", "a b/é~");
        assertEquals("http://h/items?a=1&b=x%3Dy&q k=a+b%2F%C3%A9~", ub.toString());
        ub.setEncodeNames(true);
        assertEquals("http://h/items?a=1&b=x%3Dy&q+k=a+b%2F%C3%A9~", ub.toURI().toString());
        // Escaped values are read as what they stand for, so they go out as they came in.
        assertEquals("http://h/s?q=a+b%2F%C3%A9", new UrlBuilder("http://h/s?q=a%20b%2f%c3%a9").toString());
    }

    @Test
    void replacesDeletesAndFindsParameters() {
        UrlBuilder ub = new UrlBuilder("http://h/p?page=1&size=10");
        // Setting an existing parameter moves it to the end, and setting it to null removes it.
        ub.setParameter("page", 2);
        assertEquals("http://h/p?size=10&page=2", ub.toString());
        // The text must match the whole name as a pattern, so "age" does not find page.
        assertEquals("page", ub.findParameter("pa.e").getName());
        assertNull(ub.findParameter("age"));

        ub.setParameter("size", null);
        ub.setParameter("page", null);
        assertEquals("http://h/p", ub.toString());
    }

    @Test
    void rejectsUnencodedBadUri() {
        UrlBuilder ub = new UrlBuilder("http://h/p");
        // With values left unencoded, the raw space makes toURI fail with error 201.
        ub.setEncodeValues(false);
        ub.setParameter("q", "a b");
        PhoenixException e = assertThrows(PhoenixException.class, ub::toURI);
        assertEquals(201, e.getErrorCode());
    }
}
