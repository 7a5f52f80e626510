package com.ellefen.autorestphoenix.api.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.autorestphoenix.api.BaseDriver;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.ResponseHandler;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.JsonUtil;
import com.ellefen.autorestphoenix.api.core.OperationType;
import com.ellefen.autorestphoenix.api.core.ResponseFormat;
import com.ellefen.autorestphoenix.api.core.ServiceResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Reads the document a configuration URI names, and loads the metadata of the profile a document
 * names.
 */
public class SchemaFetcher
{
    /**
     * The JSON document at the URI (a file, a class-path resource or an HTTP address), or null
     * when there is none.
     */
    public JsonNode fetch(Connection2 connection, String uri) throws IOException {
        URI address;
        try {
            address = new URI(uri);
        }
        catch (URISyntaxException e) {
            throw ErrorFactory.wrap(e);
        }
        byte[] data;
        if ("http".equalsIgnoreCase(address.getScheme()) || "https".equalsIgnoreCase(address.getScheme())) {
            HttpGet request = new HttpGet(address);
            request.setHeader(CoreUtil.ACCEPT_HEADER);
            request.setHeader(CoreUtil.USER_AGENT_HEADER);
            ServiceResponse response = connection.execute(request, OperationType.SELECT, null, ResponseFormat.STREAM_JSON,
                "SchemaFetcher");
            data = response.isError() || response.getData() == null ? null : response.getData().getBytes();
        }
        else {
            data = readLocal(connection, address);
        }
        if (data == null || data.length == 0) {
            return null;
        }
        JsonNode document = CoreUtil.MAPPER.readTree(data);
        return document == null || document.isMissingNode() ? null : document;
    }

    /**
     * The bytes of a local document: a file (a "file:" URI, or a path resolved against the
     * connection's directory) or a class-path resource ("res:path"); null when there is none.
     */
    public static byte[] readLocal(Connection2 connection, URI uri) throws IOException {
        String scheme = uri.getScheme();
        if ("res".equalsIgnoreCase(scheme)) {
            String name = uri.getSchemeSpecificPart();
            try (InputStream in = SchemaFetcher.class.getClassLoader().getResourceAsStream(
                    name.startsWith("/") ? name.substring(1) : name)) {
                return in == null ? null : JsonUtil.readAll(in, null);
            }
        }
        File file;
        if ("file".equalsIgnoreCase(scheme)) {
            file = uri.isOpaque() ? new File(uri.getSchemeSpecificPart()) : new File(uri);
        }
        else {
            // No scheme (or a drive letter): a path, relative ones in the connection's directory.
            file = new File(scheme == null ? uri.getPath() : uri.toString());
        }
        File directory = connection.getStreamSource() == null ? null : connection.getStreamSource().getDirectory();
        if (!file.isAbsolute() && directory != null) {
            file = new File(directory, file.getPath());
        }
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * When the document's "#schema" names one of the profiles, lets that profile fill it.
     */
    public void load(Connection2 connection, BaseDriver adapter, String baseUri, JsonNode schema,
                     Map<String, Class<? extends ResponseHandler>> profiles) throws IOException {
        JsonNode profile = schema == null ? null : schema.get("#schema");
        if (profile == null || !profile.isTextual()) {
            return;
        }
        for (Map.Entry<String, Class<? extends ResponseHandler>> entry : profiles.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(profile.asText().trim())) {
                ResponseHandler handler;
                try {
                    handler = entry.getValue().getDeclaredConstructor().newInstance();
                }
                catch (ReflectiveOperationException e) {
                    throw ErrorFactory.wrap(e);
                }
                handler.load(connection, adapter, baseUri, (ObjectNode) schema);
                return;
            }
        }
    }
}
