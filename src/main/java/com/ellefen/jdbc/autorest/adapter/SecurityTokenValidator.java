/*
 * Requires the securitytoken property whenever authenticationMethod is UrlParameter or HttpHeader,
 * matched without regard to case; any other method passes unchecked.
 */
package com.ellefen.jdbc.autorest.adapter;

import com.ellefen.autorestphoenix.api.DriverContext;
import com.ellefen.autorestphoenix.api.DriverException;
import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.props.DriverSettings;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.props.PropertyValidator;

public class SecurityTokenValidator implements PropertyValidator {

   @Override
   public void initialize(DriverContext context, DriverSettings driverSettings, PropertyInfo pinfo){
      // No operation.
   }

   @Override
   public void validate(DriverContext context, DriverSettings driverSettings, PropertyInfo pinfo) throws DriverException {
      String authMethodName = pinfo.getString("authenticationMethod");
      // For example "httpheader" sets isHttpHeader. A null name makes both flags false, so no
      // token is required.
      boolean isUrlParam = "UrlParameter".equalsIgnoreCase(authMethodName);
      boolean isHttpHeader = "HttpHeader".equalsIgnoreCase(authMethodName);
      // Only the token's presence is tested; its value is not inspected.
      if ((isUrlParam || isHttpHeader) && pinfo.isMissing("securitytoken")) {
         throw ErrorFactory.missingProperty("securitytoken");
      }
   }

   /**
    * The class keeps no state, so one shared instance is enough.
    */
   public static final SecurityTokenValidator INSTANCE = new SecurityTokenValidator();
}
