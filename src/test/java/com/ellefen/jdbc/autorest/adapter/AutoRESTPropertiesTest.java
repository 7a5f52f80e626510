package com.ellefen.jdbc.autorest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.PhoenixException;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.props.PropertyCategory;
import com.ellefen.autorestphoenix.api.props.PropertyGroup;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The driver's two property sets, parsed the way the portal's /validate does it.
 */
class AutoRESTPropertiesTest {

    @BeforeAll
    static void register() {
        DriverDescriptor descriptor = new AutoRESTFactory();
        DriverRegistry.register("AutoREST", descriptor, AutoRESTDriverProperties.INSTANCE, AutoRESTProperties.INSTANCE, null, null);
    }

    private final Map<String, PropertyInfo.PropertyValue> values = new LinkedHashMap<>();
    private PropertyInfo group;

    /** The steps of ConnectionHandler.handleValidate; returns the connection properties. */
    private PropertyInfo validate(String cid) {
        DriverDescriptor info = DriverRegistry.getDescriptor("autorest");
        PropertyCategory category = DriverRegistry.getPropertyCategory("autorest");
        PropertyGroup parameters = DriverRegistry.getPropertyGroup("autorest");
        PropertyInfo connection = category.getUrlParser().parse(info, cid, values);
        String options = connection.getString("configoptions");
        if (options != null) {
            cid += ';' + options;
        }
        group = parameters.getPropertyParser().parse(info, cid, values);
        return connection;
    }

    private static int code(Runnable run) {
        return assertThrows(PhoenixException.class, run::run).getErrorCode();
    }

    @Test
    void readsAliasesAnyCaseAndDefaults() {
        PropertyInfo conn = validate("AM=httpheader;ST=tok;FETCHSIZE=250;cfgo=(rsp=http://h/x.json;jt=varchar);Unknown=1");
        assertEquals("HttpHeader", conn.getString("authenticationmethod"));
        assertEquals("HttpHeader", values.get("authenticationMethod").value);
        assertEquals("250", conn.getString("fs"));
        assertEquals("http://h/x.json", group.getString("sample"));
        assertEquals(2, group.getIntValue("JSONType"));
        // Defaults of both sets.
        assertEquals("Session", values.get("createmap").value);
        assertEquals(100, conn.getIntValue("invalueslimit"));
        assertEquals("1.5x", group.getString("DefaultVarcharSize"));
        assertEquals(0, validate("").getIntValue("portnumber"));
        assertEquals(0, group.getIntValue("jsontype"));
    }

    @Test
    void rejectsChoicesOutsideTheListAndValuesOutOfBounds() {
        assertEquals(9503, code(() -> validate("authenticationMethod=Kerberos")));
        assertEquals(9503, code(() -> validate("identifiercase=Sideways")));
        assertEquals(9503, code(() -> validate("portnumber=65536")));
        assertEquals(9503, code(() -> validate("keywordconflictsuffix=______")));
        assertEquals(9503, code(() -> validate("readonly=maybe")));
        // With PropertyFlags.DEFAULT a value outside the list gives way to the default.
        validate("customprefix=Sideways");
        assertEquals("Strip", group.getString("customprefix"));
    }

    @Test
    void hiddenPropertiesAreReadWithoutTheirMarkAndReportedOnlyWhenGiven() {
        validate("pp=false");
        assertFalse(group.getBoolean("prettyprint"));
        assertTrue(values.containsKey("PrettyPrint"));
        assertFalse(values.containsKey("binarytruncationmethod"));
        assertTrue(values.containsKey("encryptionMethod"));
        values.clear();
        validate("");
        assertTrue(group.getBoolean("PrettyPrint"));
        assertFalse(values.containsKey("PrettyPrint"));
    }

    @Test
    void securityTokenIsRequiredForUrlParameter() {
        assertEquals(9502, code(() -> validate("authenticationMethod=UrlParameter")));
        assertEquals("tok", validate("am=UrlParameter;securitytoken=tok").getString("st"));
        validate("authenticationMethod=Basic");
    }

    @Test
    void sampleMustBeAUri() {
        assertEquals(9503, code(() -> validate("Sample=http://bad host/x")));
    }

    @Test
    void columnSizeDefaultsAreStoredAsFactors() {
        validate("DefaultBinarySize=2.50X;dfvs=0x");
        assertEquals("2.50x", group.getString("defaultbinarysize"));
        assertEquals("1.5x", group.getString("defaultvarcharsize"));
    }

    @Test
    void connectionStringAndAuthenticationMethod() {
        Properties info = new Properties();
        info.setProperty("AM", "Basic");
        info.setProperty("PWD", "secret");
        info.setProperty("user", "u");
        info.setProperty("configoptions", "Config=x;Table=t");
        info.setProperty("Config", "x");
        PropertyCategory category = AutoRESTDriverProperties.INSTANCE;
        assertEquals("configoptions=(Config=x;Table=t);user=u;authenticationMethod=Basic", category.toConnectionString(info, false));
        assertEquals("configoptions=(Config=x;Table=t);password=secret;user=u;authenticationMethod=Basic", category.toConnectionString(info, true));

        assertTrue(category.getAuthenticationMethod("basic").requiresPassword());
        assertFalse(category.getAuthenticationMethod("OAuth2").requiresUser());
        assertEquals("None", category.getAuthenticationMethod(null).getName());
    }
}
