/*
 * Copies configuration from a JNDI Reference onto an AutoRESTDataSource when the data source is
 * rebuilt from a naming lookup. After the inherited loader handles its own properties, each known
 * RefAddr type is looked up by its exact, case-sensitive name. Where the type is present, its
 * content is copied into the matching field as a String, parsed as an int, double or boolean, or
 * converted to a URI by toURI. Types absent from the Reference leave the field's existing value
 * untouched.
 */
package com.ellefen.jdbcx.autorest;

import com.ellefen.autorestphoenix.jdbcx.LogConfigPropertyLoader;
import com.ellefen.jdbcx.autorestbase.BaseDataSource;

import java.net.URI;
import java.net.URISyntaxException;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * DataSourceFactory for AutoRESTDataSource.
 */
public class AutoRESTDataSourceFactory extends LogConfigPropertyLoader
{
  /**
   * Must be given an AutoRESTDataSource, since bs is cast unconditionally and any other
   * BaseDataSource fails with ClassCastException; String contents are also cast directly, so a
   * RefAddr holding a non-String object throws ClassCastException as well.
   */
  @Override
  protected void implLoadProperties(Reference ref, BaseDataSource bs) {
    // Runs the inherited property loading before the AutoREST-specific keys below are read from
    // the same Reference.
    super.implLoadProperties(ref, bs);
    AutoRESTDataSource ds = (AutoRESTDataSource) bs;
    RefAddr addr = null;

    // Reference.get returns null when no address of that type exists, and each null check keeps
    // the field's current value in that case; matching is exact, so keys such as "accesstoken" and
    // "CustomAuthParams" must be spelled with the case shown.
    addr = ref.get("accesstoken");
    if(addr != null) ds.accessToken = (String) addr.getContent();

    addr = ref.get("authheader");
    if(addr != null) ds.authHeader = (String) addr.getContent();

    addr = ref.get("authparam");
    if(addr != null) ds.authParam = (String) addr.getContent();

    addr = ref.get("authuri");
    if(addr != null) ds.oauthAuthUri = (String) addr.getContent();

    addr = ref.get("clientcredentialsmode");
    if(addr != null) ds.clientCredentialsMode = (String) addr.getContent();

    addr = ref.get("clientid");
    if(addr != null) ds.clientId = (String) addr.getContent();

    addr = ref.get("clientsecret");
    if(addr != null) ds.clientSecret = (String) addr.getContent();

    addr = ref.get("createmap");
    if(addr != null) ds.createMap = (String) addr.getContent();

    addr = ref.get("CustomAuthParams");
    if(addr != null) ds.customAuthParams = (String) addr.getContent();

    addr = ref.get("debugplayback");
    if(addr != null) ds.debugPlayback = (String) addr.getContent();

    addr = ref.get("debugrecord");
    if(addr != null) ds.debugRecord = (String) addr.getContent();

    addr = ref.get("encryptionMethod");
    if(addr != null) ds.encryptionMethod = (String) addr.getContent();

    addr = ref.get("fetchsize");
    // Numeric keys distinguish three cases: content "500" sets fetchSize to 500, a present address
    // with null content sets 0, and non-numeric text such as "abc" throws NumberFormatException
    // out of this method, leaving every field after this one unassigned.
    if(addr != null) ds.fetchSize = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("invalueslimit");
    if(addr != null) ds.inValuesLimit = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("logoffuri");
    if(addr != null) ds.oauthLogoffUri = (String) addr.getContent();

    addr = ref.get("oauthcode");
    if(addr != null) ds.oauthCode = (String) addr.getContent();

    addr = ref.get("proxyhost");
    if(addr != null) ds.proxyHost = (String) addr.getContent();

    addr = ref.get("proxypassword");
    if(addr != null) ds.proxyPassword = (String) addr.getContent();

    addr = ref.get("proxyport");
    if(addr != null) ds.proxyPort = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("proxyuser");
    if(addr != null) ds.proxyUser = (String) addr.getContent();

    addr = ref.get("readahead");
    if(addr != null) ds.readAheadThreads = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("readonly");
    // Boolean.parseBoolean yields true only for "true" in any letter case, so null content, "yes"
    // or "1" all set readOnly to false; a present address therefore always overwrites the field.
    if(addr != null) ds.readOnly = Boolean.parseBoolean((String) addr.getContent());

    addr = ref.get("redirecturi");
    if(addr != null) ds.oauthRedirUri = (String) addr.getContent();

    addr = ref.get("refreshdirtycache");
    if(addr != null) ds.refreshDirtyCache = Boolean.parseBoolean((String) addr.getContent());

    addr = ref.get("refreshschema");
    if(addr != null) ds.refreshSchema = Boolean.parseBoolean((String) addr.getContent());

    addr = ref.get("refreshtoken");
    if(addr != null) ds.refreshToken = (String) addr.getContent();

    addr = ref.get("schemamap");
    if(addr != null) ds.schemaMap = (String) addr.getContent();

    addr = ref.get("scope");
    if(addr != null) ds.oauthScope = (String) addr.getContent();

    addr = ref.get("securitytoken");
    if(addr != null) ds.securityToken = (String) addr.getContent();

    addr = ref.get("serverpath");
    if(addr != null) ds.serverPath = (String) addr.getContent();

    addr = ref.get("stmtcalllimit");
    if(addr != null) ds.stmtCallLimit = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("stmtcalllimitbehavior");
    if(addr != null) ds.stmtCallLimitBehavior = (String) addr.getContent();

    addr = ref.get("tokenuri");
    if(addr != null) ds.oauthTokenUri = (String) addr.getContent();

    addr = ref.get("transactionmode");
    if(addr != null) ds.transactionMode = (String) addr.getContent();

    addr = ref.get("wsfetchsize");
    // The ws* keys follow the same integer rules as fetchsize, each mapping null content to 0 and
    // rejecting non-numeric text.
    if(addr != null) ds.wsFetchSize = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("wspoolsize");
    if(addr != null) ds.wsPoolSize = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("wsretrycount");
    if(addr != null) ds.wsRetryCount = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("wstimeout");
    if(addr != null) ds.wsTimeout = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("Config");
    // Unlike the other keys, Config is converted by toURI, so null content stores a null URI and
    // malformed text raises IllegalArgumentException.
    if(addr != null) ds.restConfiguration = toURI(addr);

    addr = ref.get("DefaultBinarySize");
    if(addr != null) ds.defaultBinarySize = (String) addr.getContent();

    addr = ref.get("DefaultVarcharSize");
    if(addr != null) ds.defaultVarcharSize = (String) addr.getContent();

    addr = ref.get("DetectBinary");
    if(addr != null) ds.detectBinaryTypes = Boolean.parseBoolean((String) addr.getContent());

    addr = ref.get("JSONType");
    if(addr != null) ds.jsonType = (String) addr.getContent();

    addr = ref.get("keywordconflictsuffix");
    if(addr != null) ds.keywordConflictSuffix = (String) addr.getContent();

    addr = ref.get("MaxBinarySize");
    if(addr != null) ds.maxBinarySize = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("MaxVarcharSize");
    if(addr != null) ds.maxVarcharSize = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("MinBinarySize");
    if(addr != null) ds.minBinarySize = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("MinVarcharSize");
    if(addr != null) ds.minVarcharSize = addr.getContent() == null ? 0 : Integer.parseInt((String) addr.getContent());

    addr = ref.get("positionname");
    if(addr != null) ds.positionColumnName = (String) addr.getContent();

    addr = ref.get("Sample");
    if(addr != null) ds.sampleUri = (String) addr.getContent();

    addr = ref.get("SchemaFormat");
    if(addr != null) ds.schemaFormat = (String) addr.getContent();

    addr = ref.get("showinternaltables");
    if(addr != null) ds.showInternalTables = Boolean.parseBoolean((String) addr.getContent());

    addr = ref.get("specialcharbehavior");
    if(addr != null) ds.specialCharBehavior = (String) addr.getContent();

    addr = ref.get("Table");
    if(addr != null) ds.sampleTablename = (String) addr.getContent();

    addr = ref.get("Threshold");
    // Threshold is the only floating-point key: "0.75" sets typeThreshold to 0.75, null content
    // sets 0, and unparsable text throws NumberFormatException.
    if(addr != null) ds.typeThreshold = addr.getContent() == null ? 0 : Double.parseDouble((String) addr.getContent());

    addr = ref.get("uppercaseidentifiers");
    if(addr != null) ds.upperCaseIdentifiers = Boolean.parseBoolean((String) addr.getContent());

    addr = ref.get("authenticationMethod");
    if(addr != null) ds.authenticationMethod = (String) addr.getContent();

  }

  /**
   * Returns null for null content; otherwise builds a URI from the content's toString, so
   * non-String contents are accepted, and rethrows a URISyntaxException, for example from text
   * with a space such as "a b", as an unchecked IllegalArgumentException carrying it as the cause.
   */
  static private URI toURI(RefAddr addr) throws IllegalArgumentException {
    URI uri = null;
    if(addr.getContent() != null) {
      try {
        uri = new URI(addr.getContent().toString());
      } catch (URISyntaxException e) {
        throw new IllegalArgumentException(e);
      }
    }

    return uri;
  }
}
