/*
 * Builds the table metadata of a REST connection from a JSON schema and from sampled responses.
 * `initialize` copies the schema's "#" settings into the shared `RestAdapter` held in `settings`
 * and applies authentication. It then uses `buildTables` to turn schema entries into groups of
 * `RestTableNode`, and collects entries without children as `SampleSource` objects. Each sample,
 * plus any sample named by the connection's "sample" or "table" properties, is scanned by
 * `RestScanner`. `buildPath` adds a table for the result and `mapColumns` turns it into columns,
 * recursing into containers. Authentication and host settings are applied and the authenticator
 * refreshed before metadata loading and scanning, and the finished groups are stored in `settings`
 * at the end.
 */
package com.ellefen.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.ResponseHandler;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.HttpMethod;
import com.ellefen.autorestphoenix.api.core.LoadLog;
import com.ellefen.autorestphoenix.api.core.OperationType;
import com.ellefen.autorestphoenix.api.core.ResponseAction;
import com.ellefen.autorestphoenix.api.core.ResponseRule;
import com.ellefen.autorestphoenix.api.core.StringUtils;
import com.ellefen.autorestphoenix.api.core.TimeFormat;
import com.ellefen.autorestphoenix.api.metadata.CollectionMode;
import com.ellefen.autorestphoenix.api.metadata.ConnectionMetadata;
import com.ellefen.autorestphoenix.api.metadata.MetadataColumn;
import com.ellefen.autorestphoenix.api.metadata.MetadataKind;
import com.ellefen.autorestphoenix.api.metadata.SchemaFetcher;
import com.ellefen.autorestphoenix.api.metadata.MetadataNode;
import com.ellefen.autorestphoenix.api.metadata.MetadataTable;
import com.ellefen.autorestphoenix.api.type.DataType;
import com.ellefen.autorestphoenix.api.zephyr.UriBuilder;
import com.ellefen.pxrest.PxRestErrorCodes;
import com.ellefen.pxrest.profiles.jira.JiraProfile;
import com.ellefen.pxrest.scanner.RestScanner;
import com.ellefen.pxrest.scanner.ScanOptions;
import com.ellefen.pxrest.scanner.ScanResult;
import com.ellefen.pxrest.scanner.ScannedNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RestLoader implements AdapterDefaults
{
   /**
    * Reserved schema keys. `buildTables` never turns keys starting with '#' into tables, because
    * they hold settings.
    */
   private static final String AUTHENTICATION_KEY = "#authentication";
   private static final String REAUTHENTICATION_KEY = "#reauthentication";
   private static final String POST_KEY = "#post";
   private static final String PATH_KEY = "#path";
   /**
    * Shared adapter settings; almost every method here writes schema-derived options, groups or
    * mappings into it.
    */
   protected final RestAdapter settings;
   /**
    * Scanner shared by every call of `loadSample`; it fetches and analyses a sample response.
    */
   protected final RestScanner scanner = new RestScanner();
   /**
    * OAuth2 option names; `applyOAuth2` reads each as "#"+name from the schema and copies a
    * textual value to the settings under the bare name.
    */
   private static final String[] URI_PARAMETERS = new String[] { "authuri", "logoffuri", "redirecturi", "tokenuri" };
   /**
    * Name-to-handler-class table passed to the metadata loader in `initialize`; it holds a single
    * entry.
    */
   private static final Map<String, Class<? extends ResponseHandler>> SCHEMA_CLASSES;
   static
   {
      SCHEMA_CLASSES = new HashMap<String, Class<? extends ResponseHandler>>();
      SCHEMA_CLASSES.put("JiraSchema", JiraProfile.class);
   }

   public RestLoader(RestAdapter settings)
   {
      this.settings = settings;
   }

   /**
    * Loads all metadata for the connection and stores the resulting groups in `settings`. The
    * connection must be a `RestConnection`, because it is cast to one. Errors are thrown rather
    * than returned, so a normal return is always true. The schema may be null; then only the
    * connection's own sample, if any, produces tables.
    */
   final boolean initialize(Connection2 connection, ScanOptions options, SchemaFetcher metadataLoader, JsonNode schema)
   {
      LoadLog loadLog = connection.loadLog;

      // Metadata is created only when absent, so existing connection metadata is kept across
      // calls.
      if (connection.getMetadata() == null)
         connection.setMetadata(new ConnectionMetadata(connection, settings));

      String defaultHostName = null;
      URI baseUri = ((RestConnection)connection).getUri();
      String sampleUri = connection.getProperties().getString("sample");
      String sampleTable = connection.getProperties().getString("table");
      SampleSource rootSample = null;

      // A sample may be named by URI, by table, or both. On a restricted connection, a sample URI
      // with a blank, "file" or "res" scheme is refused with an error.
      if (sampleTable != null || sampleUri != null)
         try {
            rootSample = new SampleSource(sampleTable, sampleUri);
            String scheme = rootSample.getUri() == null ? null : rootSample.getUri().getScheme();
            if (connection.isRestricted() && (StringUtils.isBlank(scheme) || scheme.equals("file") || scheme.equals("res")))
               throw ErrorFactory.create(PxRestErrorCodes.ERROR_9818);
         }
         catch (URISyntaxException e) {
            throw ErrorFactory.create(loadLog, e, PxRestErrorCodes.ERROR_9805);
         }

      if (schema != null)
         applyAuthentication(schema, (RestConnection)connection);

      // With a base URI, auth options and the host name are applied before the authenticator
      // refresh and metadata load, so both see them. If "#hostname" is missing here,
      // `defaultHostName` stays null and the block below repeats `applyAuthParam`.
      if (baseUri != null) {
         try {
            applyAuthParam(connection, schema);
            defaultHostName = JsonNodes.getText(schema, "#hostname");
            if (!StringUtils.isBlank(defaultHostName))
               settings.setHostName(defaultHostName);
            if (connection.getAuthenticator().needsRefresh())
               connection.getAuthenticator().refresh(connection);
            metadataLoader.load(connection, settings, baseUri.toString(), schema, SCHEMA_CLASSES);
         }
         catch (IOException e) {
            throw ErrorFactory.wrap(e);
         }
      }
      // Tables may be nested under "#schema"; otherwise the top-level schema object itself holds
      // the table entries.
      JsonNode groupsNode = schema;
      if (schema != null && schema.has("#schema"))
         groupsNode = schema.get("#schema");

      if (defaultHostName == null) {
         defaultHostName = JsonNodes.getText(schema, "#hostname");
         if (!StringUtils.isBlank(defaultHostName))
            settings.setHostName(defaultHostName);
         applyAuthParam(connection, schema);
      }

      final String defaultVersion = JsonNodes.getText(schema, "#version");
      if (!StringUtils.isBlank(defaultVersion))
         settings.setVersion(defaultVersion);
      final String syntaxName = JsonNodes.getText(schema, "#syntax");
      if (!StringUtils.isBlank(syntaxName))
         try {
            // The name is upper-cased before the enum lookup, so "resty" is accepted. Unknown
            // names fall back to `RESTY` instead of failing.
            settings.setSyntax(RestSyntax.valueOf(syntaxName.toUpperCase()));
         }
         catch (IllegalArgumentException ex) {
            settings.setSyntax(RestSyntax.RESTY);
         }

      final Integer fixedDelay = JsonNodes.getInt(schema, "#fixeddelay");
      // Only values of -1 or more are accepted; smaller values leave the current fixed delay
      // unchanged.
      if (fixedDelay != null && fixedDelay >= -1)
         settings.setFixedDelay(fixedDelay);

      // "#http" must be an array of objects, each describing how one HTTP status code is handled.
      JsonNode errors = JsonNodes.getNode(schema, "#http");
      if (errors != null && errors.isArray())
         readErrorMappings(errors);

      final String rename = JsonNodes.getText(schema, "#rename");
      if (!StringUtils.isBlank(rename))
         try {
            // An invalid "#rename" regex is ignored and leaves the previous pattern in place.
            settings.setPattern(Pattern.compile(rename));
         }
         catch (PatternSyntaxException ex) {
         }

      if (loadLog.isEnabled()) {
         // The log is cleared first so that only this step's keys are written with the entry.
         loadLog.clear();
         if (defaultHostName != null)
            loadLog.put("hostname", defaultHostName);
         // Logged as "given->effective", e.g. "foo->RESTY" when an unknown syntax fell back; only
         // the effective syntax when none was given.
         loadLog.put("syntax", (syntaxName == null ? "" : syntaxName + "->") + settings.getSyntax());
         if (defaultVersion != null)
            loadLog.put("version", defaultVersion);
         if (fixedDelay != null)
            loadLog.put("fixeddelay", fixedDelay);
         if (rename != null)
            loadLog.put("rename", rename);
         loadLog.log(Level.FINE, "RestLoader.initialize");
      }
      // Collects schema entries that have no table structure, to be sampled after the tables are
      // built.
      List<SampleSource> others = new ArrayList<SampleSource>();

      ArrayList<MetadataNode> groups;
      if (schema == null)
         groups = new ArrayList<MetadataNode>();
      else {
         // A schema without a non-empty object of entries is an error; e.g. {"#schema": {}} fails
         // here.
         if (groupsNode == null || !groupsNode.isObject() || groupsNode.size() == 0)
            throw ErrorFactory.create(PxRestErrorCodes.ERROR_9819);
         // Pagination info must be set before `buildTables`, which hands it to every table node it
         // creates.
         settings.setMapping(new PaginationInfo(null, schema));
         groups = buildTables(groupsNode, settings.getGroupName(), settings.getMapping(), others, loadLog);
      }

      // The connection's own sample is appended last, so it is scanned after the schema samples.
      if (rootSample != null)
         others.add(rootSample);

      // Refreshed again before the scans below, which use the connection.
      if (connection.getAuthenticator().needsRefresh())
         connection.getAuthenticator().refresh(connection);

      for (SampleSource source : others)
         loadSample(connection, groupsNode, settings.getGroupName(), source, options, loadLog, groups);
      settings.setGroups(groups);
      return true;
   }

   /**
    * Reads "#authentication" and "#reauthentication" into auth configs on the target. A
    * reauthentication config with null or empty scopes inherits the scopes of the authentication
    * config, when that config exists.
    */
   protected void applyAuthentication(JsonNode schema, AuthSupport target)
   {
      JsonNode authNode = schema.get(AUTHENTICATION_KEY);
      AuthConfig authConfig = null;
      AuthConfigFactory factory = new AuthConfigFactory();
      if (authNode != null) {
         authConfig = factory.create(authNode);
         target.setAuthentication(authConfig);
      }
      authNode = schema.get(REAUTHENTICATION_KEY);
      if (authNode != null) {
         AuthConfig reauthConfig = factory.create(authNode);
         if ((reauthConfig.getScopes() == null || reauthConfig.getScopes().length == 0) && authConfig != null)
            reauthConfig.setScopes(authConfig.getScopes());
         target.setReauthentication(reauthConfig);
      }
   }

   /**
    * Resolves a table name and URI for one sample, finds or creates its group, and scans the URI.
    * It then builds or reuses a table node and merges the scanned columns into it. A sample with
    * neither name nor URI does nothing.
    */
   protected void loadSample(Connection2 connection, JsonNode schema, String defaultGroup, SampleSource sample, ScanOptions options,
                             LoadLog loadLog, ArrayList<MetadataNode> groups)
   {
      URI uri = sample.getUri();
      String tableName = sample.getTableName();

      // With only a URI, the name comes from the schema entry whose "#path" yields the same URI,
      // and otherwise from the sample's default name.
      if (uri != null && tableName == null) {
         if (schema != null)
            tableName = findNameForUri(uri, schema, connection);
         if (tableName == null)
            tableName = sample.getDefaultName();
      }

      if (tableName != null && loadLog.isEnabled()) {
         loadLog.clear();
         loadLog.put("tableName", tableName);
         loadLog.log(Level.FINE, "RestLoader.sample");
      }
      RestGroup tableGroup = null;
      // A group is created only when a URI is known. A name-only sample whose group is missing
      // gets no group.
      if (tableName != null || uri != null)
         tableGroup = findOrCreateTableGroup(groups, tableName, defaultGroup, uri != null);

      ScanResult results = null;
      RestTableNode pathInfo = null;

      if (tableName != null)
         pathInfo = findPathNode(groups, tableName, defaultGroup);
      HttpMethod method = sample.getMethod();

      // With a known table but no URI, the request is taken from the table's first path. Its query
      // string is split into name/value pairs; e.g. "items?limit=10&flag" gives path "items" with
      // limit=10 and flag="".
      if (pathInfo != null && uri == null) {
         try {
            String pathOnly = pathInfo.getPaths()[0].getPath();
            method = pathInfo.getPaths()[0].getMethod();
            int ix = pathOnly.indexOf('?');
            List<NameValuePair> params = null;
            if (ix > -1) {
               String[] args = StringUtils.split(pathOnly.substring(ix + 1), '&');
               pathOnly = pathOnly.substring(0, ix);
               params = new LinkedList<NameValuePair>();
               for (String arg : args) {
                  ix = arg.indexOf('=');
                  if (ix == -1)
                     params.add(new BasicNameValuePair(arg, ""));
                  else
                     params.add(new BasicNameValuePair(arg.substring(0, ix), arg.substring(ix + 1)));
               }
            }
            // The URI is built through the connection, so base URI and settings are applied to the
            // relative path.
            uri = connection.buildUri(pathOnly, params, settings).build();
            if (loadLog.isEnabled()) {
               loadLog.clear();
               loadLog.put("uri", uri.toString());
               loadLog.log(Level.FINE, "RestLoader.assumed");
            }
         }
         catch (URISyntaxException e) {
            throw ErrorFactory.wrap(e);
         }
      }

      if (uri != null) {
         try {
            long startTime = 0;
            if (tableName != null && loadLog.isEnabled()) {
               loadLog.clear();
               loadLog.put("uri", uri.toString());
               loadLog.put("tableName", tableName);
               loadLog.log(Level.FINE, "RestLoader.sampling");
               startTime = System.currentTimeMillis();
            }

            // Scanning errors surface as an error that names the URI that failed.
            results = scanner.scan(connection, sample, pathInfo, options);
            if (loadLog.isEnabled()) {
               long duration = System.currentTimeMillis() - startTime;
               loadLog.clear();
               loadLog.put("duration", TimeFormat.format(duration));
               loadLog.log(Level.FINE, "RestLoader.sampled");
            }
         }
         catch (IOException e) {
            throw ErrorFactory.create(e, "Unable to scan " + uri.toString());
         }
      }

      RestTableNode newTable = null;
      // A table node is built only for a scanned URI, and columns are merged only into a node that
      // exists.
      if (uri != null)
         newTable = buildPath(tableName, sample.getPath(), method, tableGroup, results, loadLog);
      if (newTable != null)
         mergeResults(results, newTable, loadLog);
   }

   /**
    * Returns the group's existing table with the name minus any "group." prefix, or adds a new
    * one. A new table gets a single path "METHOD url[ suffix]" and the scanned headers.
    */
   protected RestTableNode buildPath(String tableName, String uriPath, HttpMethod method, RestGroup tableGroup, ScanResult results, LoadLog loadLog)
   {
      RestTableNode pathNode = null;

      String table = stripTablePrefix(tableName);

      // The named lookup is only tried when the group has children.
      pathNode = tableGroup.getChildCount() == 0 ? null : ((RestTableNode)tableGroup.getChild(table));
      if (pathNode == null) {
         pathNode = new RestTableNode(tableGroup);
         pathNode.setName(table);

         int ixParam = uriPath.indexOf('?');
         int ixFragment = uriPath.indexOf('#');
         int ixPath = minNonNegative(ixParam, ixFragment, uriPath.length());
         String url = ixPath == uriPath.length() ? uriPath : uriPath.substring(0, ixPath);
         String path = method.toString() + ' ' + url;
         if (results.getSuffix() != null)
            path += " " + results.getSuffix();
         pathNode.setPaths(new UriBuilder[] { new UriBuilder(null, path, false) });
         pathNode.setHeaders(results.getHeaders());
         tableGroup.addChild(pathNode);
         if (loadLog.isEnabled()) {
            loadLog.clear();
            loadLog.put("path", path);
            loadLog.log(Level.FINE, "RestLoader.built");
         }
      }
      return pathNode;
   }

   /**
    * Selects which scanned nodes become the table's columns from the shape of the scanned root,
    * maps them, and then assigns column positions. `assignPositions` runs last, after all columns
    * have been added.
    */
   protected void mergeResults(ScanResult results, RestTableNode pathNode, LoadLog loadLog)
   {
      pathNode.setChunked(results.getNode().isChunked());

      Collection<ScannedNode> nodes;
      // For a map root: the value's children if the value is an array, the root itself if the
      // value is an array item, or else the value alone. A map root without a value child maps
      // nothing.
      if (results.getNode().isMap()) {
         ScannedNode valueNode = results.getNode().getChild(false);
         if (valueNode == null)
            nodes = null;
         else if (valueNode.isArray())
            nodes = valueNode.getChildren();
         else if (valueNode.isArrayItem()) {
            nodes = new LinkedList<ScannedNode>();
            nodes.add(results.getNode());
         }
         else {
            nodes = new LinkedList<ScannedNode>();
            nodes.add(valueNode);
         }
      }
      else if (results.getNode().isMapEntry()) {
         nodes = new LinkedList<ScannedNode>();
         nodes.add(results.getNode());
      }
      else
         nodes = results.getNode().getChildren();
      if (nodes != null)
         mapColumns(pathNode, nodes);

      if (loadLog.isEnabled()) {
         loadLog.clear();
         if (results.getNode().isMapEntry())
            loadLog.put("mapkey", results.getNode().getKeyNode().toString());
         loadLog.log(Level.FINE, "RestLoader.merged");
      }

      pathNode.assignPositions();
   }

   /**
    * The group name is the identifier before the first '.' of the table name, or the default
    * group. An exact name match wins over the first case-insensitive one. A group created when
    * `forceCreation` is set is marked primary and appended to `all`.
    */
   private final RestGroup findOrCreateTableGroup(ArrayList<MetadataNode> all, String tableName, String defaultGroup, boolean forceCreation)
   {
      RestGroup tableGroup = null;
      String groupName = toIdentifier(tableName);
      if (groupName == null)
         groupName = defaultGroup;
      RestGroup match = null;
      for (MetadataNode candidate : all)
         if (candidate.getName().equals(groupName)) {
            tableGroup = (RestGroup)candidate;
            break;
         }
         else if (match == null && candidate.getName().equalsIgnoreCase(groupName))
            match = (RestGroup)candidate;

      if (tableGroup == null && match != null)
         tableGroup = match;

      if (tableGroup == null && forceCreation) {
         tableGroup = new RestGroup(settings);
         tableGroup.setName(groupName);
         tableGroup.setPrimary(true);
         all.add(tableGroup);
      }
      return tableGroup;
   }

   /**
    * Splits "group.table" at the first '.'; a name without a dot uses the default group. E.g.
    * "Jira.Issues" looks up table "Issues" in group "Jira". Group and table are each matched
    * exactly first and then case-insensitively. Returns null when either is missing.
    */
   private final RestTableNode findPathNode(ArrayList<MetadataNode> groups, String tableName, String defaultGroup)
   {
      int ix = tableName.indexOf('.');
      String name;
      String group;
      if (ix == -1) {
         name = tableName;
         group = defaultGroup;
      }
      else {
         name = tableName.substring(ix + 1);
         group = tableName.substring(0, ix);
      }
      MetadataNode match = null;
      MetadataNode foundGroup = null;
      for (MetadataNode candidate : groups)
         if (candidate.getName().equals(group)) {
            foundGroup = candidate;
            break;
         }
         else if (match == null && candidate.getName().equalsIgnoreCase(group))
            match = candidate;
      if (foundGroup == null) {
         foundGroup = match;
         if (foundGroup == null)
            return null;
      }
      if (foundGroup.getChildren().isEmpty())
         return null;
      RestTableNode found = (RestTableNode)foundGroup.getChild(name);
      if (found != null)
         return found;
      for (int i = 0; i < foundGroup.getChildCount(); i++)
         if (foundGroup.getChild(i).getName().equalsIgnoreCase(name))
            return (RestTableNode)foundGroup.getChild(i);
      return null;
   }

   /**
    * Merges scanned nodes into the columns of `parent`, creating, reusing or converting columns
    * and recursing into containers. Repeated merges only widen existing columns, through
    * nullability, optionality, length and scale.
    */
   private final void mapColumns(MetadataTable parent, Collection<ScannedNode> nodes)
   {
      // For a non-root MAP container that already has its key and value columns, only the first
      // node is mapped. `pos` starts one ahead so an unnamed node lines up with index 1, the value
      // column after the key.
      int pos = -1;
      if (parent != parent.getRoot() && ((CollectionType)parent).getKind() == MetadataKind.MAP &&
             parent.getColumns().size() == 2) {
         ScannedNode node = nodes.iterator().next();
         nodes = new LinkedList<ScannedNode>();
         nodes.add(node);
         pos++;
      }
      if (nodes == null)
         return;

      for (ScannedNode node : nodes) {
         pos++;
         MetadataColumn exists = null;
         // Unnamed nodes are matched by position, and a match is dropped if that column is not
         // usable.
         if (node.getName().equals("")) {
            exists = pos < parent.getColumns().size() ? parent.getColumn(pos) : null;
            if (exists != null && !exists.isUsable())
               exists = null;
         }
         else {
            // A name starting with '~' is matched only against non-empty, unusable columns. The
            // match is either exact, or uses a '~'-prefixed column name as a regex with the '~'
            // removed, tested against the whole node name including its '~'.
            if (node.getName().startsWith("~")) {
               for (MetadataColumn col : parent.getColumns())
                  if (!col.getName().isEmpty() && !col.isUsable()) {
                     if (col.getName().equals(node.getName())) {
                        exists = col;
                        break;
                     }
                     if (col.getName().startsWith("~"))
                        if (Pattern.matches(col.getName().substring(1), node.getName())) {
                           exists = col;
                           break;
                        }
                  }
            }
            else
               exists = parent.findColumn(node.getName());
         }
         ScannedNode sn = node;
         DataType type = sn.getDataType();
         ScanOptions options = sn.getOptions();
         RestColumn leaf = null;
         CollectionType container = null;
         RestColumn convert = null;

         // An existing plain column whose new scanned type is not simple is replaced by a new
         // container. `convert` remembers it so it can be swapped out below.
         if (!(exists == null || !exists.isColumn() || type.isSimple())) {
            convert = (RestColumn)exists;
            exists = null;
         }

         if (exists == null) {
            int arrayCap;

            switch (type) {
            // List capacity depends on `listMode`: 0 gives none and 1 gives the largest size seen.
            // Other modes cap only uniform sizes at depth 5 or more. E.g. mode 2 with min=max=3
            // gives 3 at depth 6 and 0 at depth 4.
            case List:
               arrayCap = 0;
               switch (options.listMode) {
               case 0:
                  break;
               case 1:
                  arrayCap = sn.getMaxSize();
                  break;
               default:
                  if (sn.getMinSize() != sn.getMaxSize() || sn.getDepth() < 5)
                     break;
                  arrayCap = sn.getMaxSize();
                  break;
               }
               container = new CollectionType(parent, MetadataKind.LIST, arrayCap);
               break;
            case Map:
               container = new CollectionType(parent, MetadataKind.MAP, 0);
               // A map container always starts with a non-nullable key column typed from the key
               // node; value columns come from the recursion below.
               RestColumn keyColumn = new RestColumn(container, sn.getKeyNode().getDataType().toString());
               keyColumn.setName(sn.getKeyNode().getName() == null ? "" : sn.getKeyNode().getName());
               container.addColumn(keyColumn);
               keyColumn.setType(sn.getKeyNode().getDataType().toString(), sn.getKeyNode().getLength(), sn.getKeyNode().getScale());
               keyColumn.setNullable(false);
               break;
            case Null:
               // A null-typed node becomes a nullable varchar, and it keeps that type because
               // `setType` is skipped below for `Null`.
               leaf = new RestColumn(parent, "varchar");
               leaf.setNullable(true);
               break;
            case Row:
               break;
            case UDT:
               container = new CollectionType(parent, MetadataKind.UDT, 0);
               break;
            case Position:
            case Variant:
               break;
            case Set:
               break;
            case Tuple:
               break;
            case Simple:
               break;
            default:
               // Type name set now; length and scale are filled in by the switch below.
               leaf = new RestColumn(parent, type.toString()); // type set lower on
               leaf.setNullable(true);
               break;
            }

            if (container == null) {
               leaf.setName(node.getName());
               parent.addColumn(leaf);
            }
            else {
               // Unnamed map containers are named "~".
               if (container.kind == MetadataKind.MAP && StringUtils.isBlank(node.getName()))
                  container.setName("~");
               else
                  container.setName(node.getName());
               // A converted column is swapped for the container instead of a second column being
               // added.
               if (convert == null)
                  parent.addColumn(container);
               else
                  parent.replaceColumn(convert, container);
            }
         }
         else if (exists.isContainer())
            container = (CollectionType)exists;
         else
            leaf = (RestColumn)exists;

         // Nullable and optional are only ever switched on here, so a later sample can't make a
         // column stricter.
         if (leaf != null) {                       //set common attributes
            if (sn.isNullable())
               leaf.setNullable(true);
            if (!sn.isRequired())
               leaf.setOptional(true);

            // Length and scale start from the scan and are widened against the column's existing
            // values, so a merge never shrinks a column.
            int length = sn.getLength();
            int scale = sn.getScale();

            switch (type) {
            case Numeric:
            case Decimal:
               if (leaf.getPrecision() != null)
                  length = Math.max(length, leaf.getPrecision());
               if (leaf.getScale() != null)
                  scale = Math.max(scale, leaf.getScaleValue());
               break;

            case Date:
               // Fixed width of "yyyy-mm-dd".
               length = 10;
               scale = 0;
               break;
            case Timestamp:
               if (leaf.getScale() != null)
                  scale = Math.max(scale, leaf.getScaleValue());
               // Fractional digits are limited to 0..9. Length is 19 for "yyyy-mm-dd hh:mm:ss",
               // plus one for the point and one per digit; e.g. scale 3 gives 23.
               scale = clamp(scale, 0, 9);
               length = scale == 0 ? 19 : 20 + scale;
               break;
            case TimestampWithTimeZone:
               if (leaf.getScale() != null)
                  scale = Math.max(scale, leaf.getScaleValue());
               scale = clamp(scale, 0, 9);
               // 25 adds six characters for an "+hh:mm" offset; scale 3 gives 29.
               length = scale == 0 ? 25 : 26 + scale;
               break;
            case Time:
               if (leaf.getScale() != null)
                  scale = Math.max(scale, leaf.getScaleValue());
               scale = clamp(scale, 0, 9);
               // 8 for "hh:mm:ss", plus point and digits; e.g. scale 6 gives 15.
               length = scale == 0 ? 8 : 9 + scale;
               break;
            case TimeWithTimeZone:
               if (leaf.getScale() != null)
                  scale = Math.max(scale, leaf.getScaleValue());
               scale = clamp(scale, 0, 9);
               length = scale == 0 ? 14 : 15 + scale;
               break;
            case GUID:
               length = 36;
               break;
            case Blob:
            case LongVarBinary:
               // Scaled by `binaryFactor` and floored at `minBlobLength`. E.g. length 100 with
               // factor 1.5 and minimum 256 gives 256.
               length = (int)(length * options.binaryFactor);
               length = Math.max(options.minBlobLength, length);
               if (leaf.getLength() != null)
                  length = Math.max(length, leaf.getLength());
               break;
            case Binary:
            case VarBinary:
               length = (int)(length * options.binaryFactor);
               length = Math.max(options.minBinaryLength, length);
               if (leaf.getLength() != null)
                  length = Math.max(length, leaf.getLength());
               break;
            case Bit:
               // A bit length below 2 becomes a single bit; longer ones are floored at
               // `minBinaryLength`.
               if (length < 2)
                  length = 1;
               else
                  length = Math.max(options.minBinaryLength, length);
               if (leaf.getLength() != null)
                  length = Math.max(length, leaf.getLength());
               break;
            case Clob:
            case LongVarChar:
               length = (int)(length * options.charFactor);
               length = Math.max(options.minClobLength, length);
               if (leaf.getLength() != null)
                  length = Math.max(length, leaf.getLength());
               break;
            case Char:
            case VarChar:
            case NVarChar:
            case VarCharIgnoreCase:
               length = (int)(length * options.charFactor);
               // The minimum char length applies only when the scanned width is below 32.
               if (sn.getWidth() < 32)
                  length = Math.max(options.minCharLength, length);
               if (leaf.getLength() != null)
                  length = Math.max(length, leaf.getLength());
               break;
            }

            if (type != DataType.Null)
               leaf.setType(type.toString(), length, scale);
         }

         // List strategy: `JSONIFY` at depth 0 or without an item node. `NORMALIZE` at depth under
         // 5 or with a cap outside 1..12. Otherwise `FLATTEN` if the item is an array item. E.g.
         // mode 1, max size 4, depth 5 and an array item give `FLATTEN` with cap 4.
         if (type == DataType.List) {
            int capValue = 0, capCutoff = 0;
            switch (options.listMode) {
            case 0:
               break;
            case 1:
               capCutoff = sn.getMaxSize();
               break;
            default:
               if (sn.getMinSize() == sn.getMaxSize() && sn.getDepth() >= 5)
                  capValue = capCutoff = sn.getMaxSize();
               break;
            }
            CollectionMode strategy;
            if (sn.getDepth() == 0 || sn.getChild(false) == null)
               strategy = CollectionMode.JSONIFY;
            else if (sn.getDepth() < 5 || capCutoff <= 0 || capCutoff > 12)
               strategy = CollectionMode.NORMALIZE;
            else {
               strategy = CollectionMode.NORMALIZE;
               ScannedNode itemNode = sn.getChild(false);
               if (itemNode != null && itemNode.isArrayItem())
                  strategy = CollectionMode.FLATTEN;
               capValue = capCutoff;
            }
            container.setStrategy(strategy, capValue);
            container.setBounds(sn.getMinSize(), sn.getMaxSize(), sn.getDepth());
         }
         // A UDT with no scanned children is kept as JSON.
         if (type == DataType.UDT) {
            if (sn.getChildren() == null)
               container.setStrategy(CollectionMode.JSONIFY, 0);
         }

         if (sn.getFilter() != null) {
            // The filter is wired to the node's parameter name with an "eq" operator.
            leaf.setFilterMode(sn.getFilterMode());
            leaf.setFilter(sn.getFilter());
            leaf.addFilter("eq", node.getParameterName());
         }

         // Recurses so nested containers get their own columns.
         if (container != null)
            mapColumns(container, sn.getChildren());
      }
   }

   /**
    * Returns the first schema key whose "#path", a string or any element of an array, resolves to
    * exactly the sample URI string, or null. Paths are resolved against the base URI, and through
    * the connection too when the "servername" setting is missing. A failed build keeps the unbuilt
    * string. Matching is plain string equality, so differently ordered query parameters don't
    * match.
    */
   private final String findNameForUri(URI uri, JsonNode schema, Connection2 connection)
   {
      String sampleUri = uri.toString();
      boolean fullyQualified = connection.getSettings().isMissing("servername");
      for (Iterator<Map.Entry<String, JsonNode>> entries = schema.fields(); entries.hasNext(); ) {
         Map.Entry<String, JsonNode> entry = entries.next();
         JsonNode pathNode = JsonNodes.getNode(entry.getValue(), PATH_KEY);
         if (pathNode == null)
            continue;
         if (pathNode.isValueNode()) {
            String schemaUri = UriBuilder.create(settings.getBaseUri(), pathNode.asText(), false).uri;
            if (fullyQualified)
               try {
                  schemaUri = connection.buildUri(schemaUri, null, settings).build().toString();
               }
               catch (URISyntaxException e) {
               }

            if (sampleUri.equals(schemaUri))
               return entry.getKey();
         }
         else if (pathNode.isArray()) {
            for (int i = 0; i < pathNode.size(); i++) {
               String schemaUri = UriBuilder.create(settings.getBaseUri(), pathNode.get(i).asText(), false).uri;
               if (fullyQualified)
                  try {
                     schemaUri = connection.buildUri(schemaUri, null, settings).build().toString();
                  }
                  catch (URISyntaxException e) {
                  }
               if (sampleUri.equals(schemaUri))
                  return entry.getKey();
            }
         }
      }
      return null;
   }

   /**
    * Two passes: first collect group names from key prefixes, where keys without a usable prefix
    * fall into the default group. Then build one group per name. The default group is primary when
    * present; otherwise an arbitrary group from the `HashSet` is, since its order is undefined.
    * Groups that end up with no tables are dropped.
    */
   private final ArrayList<MetadataNode> buildTables(JsonNode configTables, String defaultGroup, PaginationInfo pageMappings, List<SampleSource> rootSamples, LoadLog loadLog)
   {
      ArrayList<MetadataNode> groups = new ArrayList<MetadataNode>();
      Set<String> uniqueGroups = new HashSet<String>();
      for (Iterator<String> names = configTables.fieldNames(); names.hasNext(); ) {
         String id = toIdentifier(names.next());
         uniqueGroups.add(id == null ? defaultGroup : id);
      }
      String primaryGroup = uniqueGroups.contains(defaultGroup) ? defaultGroup : uniqueGroups.iterator().next();

      for (String groupName : uniqueGroups) {
         ArrayList<MetadataNode> tables = new ArrayList<MetadataNode>();
         RestGroup tableGroup = new RestGroup(settings);
         tableGroup.setName(groupName);
         for (Iterator<Map.Entry<String, JsonNode>> entries = configTables.fields(); entries.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = entries.next();
            String id = toIdentifier(entry.getKey());
            if (groupName.equals(id == null ? primaryGroup : id)) {
               // A table node is built for every entry of the group. It is kept only if it has
               // children; a non-'#' entry without children is treated as a sample instead.
               RestTableNode table = new RestTableNode(tableGroup, stripTablePrefix(entry.getKey()), entry.getValue(), pageMappings);
               String tableName = entry.getKey();
               if (!tableName.startsWith("#")) {
                  if (!table.getChildren().isEmpty())
                     tables.add(table);
                  else {
                     SampleSource rootSample = parseSample(tableName, entry.getValue(), loadLog);
                     if (rootSample != null)
                        rootSamples.add(rootSample);
                  }
               }
            }
         }
         if (!tables.isEmpty()) {
            tableGroup.setChildren(tables);
            if (groupName.equals(primaryGroup))
               tableGroup.setPrimary(true);
            groups.add(tableGroup);
         }
      }
      return groups;
   }

   /**
    * Reads a sample request from a string, the first string of an array, or the "#path" string of
    * an object, and returns null for other shapes or blank text. A leading method word is taken
    * off ("POST /items"). Without one, the method is POST when "#post" exists and GET otherwise. A
    * trailing word after the last space becomes the suffix; e.g. "GET /items data" gives "/items"
    * with suffix "data".
    */
   protected SampleSource parseSample(String tableName, JsonNode configPath, LoadLog loadLog)
   {
      String query = null;
      if (configPath.isTextual())
         query = configPath.textValue();
      else if (configPath.isArray() && configPath.size() >= 1 && configPath.get(0).isTextual())
         query = configPath.get(0).textValue();
      else if (configPath.has(PATH_KEY) && configPath.get(PATH_KEY).isTextual())
         query = configPath.get(PATH_KEY).textValue();
      else
         return null;
      if (StringUtils.isBlank(query))
         return null;

      HttpMethod method = null;
      String suffix = null;
      int ix = query.indexOf(' ');
      if (ix > 0) {
         method = parseMethod(query.substring(0, ix).trim());
         if (method != null)
            query = query.substring(ix + 1);
      }

      if (method == null)
         method = configPath.has(POST_KEY) ? HttpMethod.POST : HttpMethod.GET;

      ix = query.lastIndexOf(' ');
      if (ix > 0) {
         suffix = query.substring(ix + 1).trim();
         if (suffix.isEmpty())
            suffix = null;
         query = query.substring(0, ix);
      }

      try {
         SampleSource rootSample = new SampleSource(tableName, query, method, suffix);
         rootSample.setHeaders(RestTableNode.readHeaders(configPath));
         // A body is attached only for non-GET methods and is the "#post" node serialized as JSON.
         if (method != HttpMethod.GET && configPath.has(POST_KEY))
            rootSample.setBody(configPath.get(POST_KEY).toString());
         return rootSample;
      }
      catch (URISyntaxException e) {
         // An unparseable URI is logged when logging is on, and the entry is skipped by returning
         // null.
         if (loadLog.isEnabled()) {
            loadLog.addError("Invalid URI to sample");
            loadLog.put("uri", configPath.textValue());
            loadLog.put("tableName", tableName);
            loadLog.log(Level.FINE, "RestLoader.sampling");
         }
         return null;
      }
   }

   /**
    * Case-sensitive enum lookup; null or unknown names give null instead of an exception.
    */
   public HttpMethod parseMethod(String methodName)
   {
      try {
         return methodName == null ? null : HttpMethod.valueOf(methodName);
      }
      catch (IllegalArgumentException e) {
         return null;
      }
   }

   /**
    * Builds an identifier from the characters before the first '.', dropping leading non-start
    * characters and any non-part characters. E.g. "my-api.Issues" gives "myapi" and "1x.T" gives
    * "x". A name without a dot, or with nothing usable before it, gives null.
    */
   private static String toIdentifier(String s)
   {
      int stop = s.indexOf('.');
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < stop; i++) {
         char ch = s.charAt(i);
         if (buf.length() == 0) {
            if (Character.isJavaIdentifierStart(ch))
               buf.append(ch);
         }
         else if (Character.isJavaIdentifierPart(ch))
            buf.append(ch);
      }
      if (buf.length() == 0)
         return null;
      return buf.toString();
   }

   /**
    * Drops everything up to the first '.'; e.g. "api.Issues" becomes "Issues" and "a.b.c" becomes
    * "b.c".
    */
   private static String stripTablePrefix(String str)
   {
      int ix = str.indexOf('.');
      return ix == -1 ? str : str.substring(ix + 1);
   }

   /**
    * Copies the auth option that matches the authenticator type into the settings. A value from
    * the connection settings wins over the schema's "#authparam" or "#authheader". Other
    * authenticator types set nothing.
    */
   protected void applyAuthParam(Connection2 connection, JsonNode schema)
   {
      switch (connection.getAuthenticator().getType()) {
      case OAuth2:
         applyOAuth2(schema);
         break;

      case Parameter:
         String authparam = connection.getSettings().getString("authparam");
         if (schema != null && StringUtils.isBlank(authparam))
            authparam = JsonNodes.getText(schema, "#authparam");
         if (!StringUtils.isBlank(authparam))
            settings.setOption("authparam", authparam);
         break;

      case Basic:
      case Header:
         String authheader = connection.getSettings().getString("authheader");
         if (StringUtils.isBlank(authheader))
            authheader = JsonNodes.getText(schema, "#authheader");
         if (!StringUtils.isBlank(authheader))
            settings.setOption("authheader", authheader);
         break;
      }
   }

   /**
    * Scopes come from a space-separated string or an array of strings. Each OAuth2 URI option is
    * copied only when its schema value is text.
    */
   private final void applyOAuth2(JsonNode schema)
   {
      String[] scopes = null;
      JsonNode scopeNode = JsonNodes.getNode(schema, "#scope");
      if (scopeNode != null && scopeNode.isTextual())
         scopes = StringUtils.tokenize(scopeNode.asText().trim(), 0, ' ', -1, true);
      else if (scopeNode != null && scopeNode.isArray())
         scopes = readScopes(scopeNode);
      if (scopes != null)
         settings.setOption("scope", scopes);

      for (String uriName : URI_PARAMETERS) {
         JsonNode uriNode = JsonNodes.getNode(schema, '#' + uriName);
         if (uriNode != null && uriNode.isTextual())
            settings.setOption(uriName, uriNode.asText());
      }
   }

   /**
    * Keeps trimmed, non-empty text elements in order; other elements are skipped.
    */
   private final String[] readScopes(JsonNode node)
   {
      List<String> scopes = new LinkedList<String>();
      for (int i = 0; i < node.size(); i++)
         if (node.get(i).isTextual()) {
            String scope = node.get(i).asText().trim();
            if (!scope.isEmpty())
               scopes.add(scope);
         }
      return scopes.toArray(new String[scopes.size()]);
   }

   /**
    * Builds HTTP response rules keyed by operation ordinal*1000 + status code; e.g. ordinal 2 and
    * code 404 give 2404. Codes are restricted to 100..599 so keys of different operations can't
    * collide. Items that aren't objects or lack a valid code or action are skipped. An item
    * without an operation applies to every operation. Rules for one key keep schema order.
    */
   private final void readErrorMappings(JsonNode node)
   {
      Map<Integer, List<ResponseRule>> mappings = new HashMap<Integer, List<ResponseRule>>();
      for (int i = 0; i < node.size(); i++) {
         JsonNode item = node.get(i);
         if (!item.isObject())
            continue;
         Integer code = JsonNodes.getInt(item, "#code");
         if (code == null || code.intValue() < 100 || code.intValue() >= 600)
            continue;
         ResponseAction action = ResponseAction.parse(JsonNodes.getText(item, "#action"));
         if (action == null)
            continue;
         OperationType op = OperationType.parse(JsonNodes.getText(item, "#operation"));
         String match = JsonNodes.getText(item, "#match");
         byte[] matchBytes = match == null || match.isEmpty() ? null : match.getBytes(CoreUtil.CHARSET);
         String message = JsonNodes.getText(item, "#message");
         OperationType[] ops = op == null ? OperationType.values() : new OperationType[] { op };
         for (OperationType o : ops) {
            int key = o.ordinal() * 1000 + code;
            List<ResponseRule> vals = mappings.get(key);
            if (vals == null) {
               vals = new LinkedList<ResponseRule>();
               mappings.put(key, vals);
            }
            vals.add(new ResponseRule(null, matchBytes, action, message));
         }
      }
      if (mappings.size() > 0)
         settings.setErrorMappings(mappings);
   }

   /**
    * Smallest non-negative argument, or -1 if all are negative; e.g. (-1, 12, 30) gives 12.
    */
   private static int minNonNegative(int n1, int n2, int n3)
   {
      int min = Integer.MAX_VALUE;
      if (n1 > -1 && n1 < min)
         min = n1;
      if (n2 > -1 && n2 < min)
         min = n2;
      if (n3 > -1 && n3 < min)
         min = n3;
      return min == Integer.MAX_VALUE ? -1 : min;
   }

   /**
    * Limits `value` to the range `min`..`max`; e.g. clamp(12, 0, 9) gives 9.
    */
   private static int clamp(int value, int min, int max)
   {
      if (value > max)
         return max;
      if (value < min)
         return min;
      return value;
   }
}
