/*
 * Checks the "Sample" property by trying to build a SampleSource from it and turning a
 * URISyntaxException into driver error 9503 naming the property.
 */
package com.ellefen.jdbc.autorest.adapter;

import com.ellefen.autorestphoenix.api.DriverContext;
import com.ellefen.autorestphoenix.api.DriverException;
import com.ellefen.autorestphoenix.api.PhoenixErrors;
import com.ellefen.autorestphoenix.api.props.DriverSettings;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.props.PropertyValidator;
import com.ellefen.pxrest.adapter.SampleSource;

import java.net.URISyntaxException;

/**
 * Rejects a "Sample" property value that SampleSource cannot parse.
 */
public class SampleUriValidator implements PropertyValidator {

   /**
    * Nothing needs preparing, because the check reads everything it needs from pinfo in validate.
    */
   @Override
   public void initialize(DriverContext context, DriverSettings driverSettings, PropertyInfo pinfo){
      // No operation.
   }

   @Override
   public void validate(DriverContext context, DriverSettings driverSettings, PropertyInfo pinfo) throws DriverException {
      String sample = pinfo.getString("Sample");
      // The object is discarded at once. Only whether its constructor throws matters, and
      // exceptions other than URISyntaxException are not caught here.
      try {
         @SuppressWarnings("unused")
         SampleSource ignored = new SampleSource(null, sample);
      }
      catch (URISyntaxException e) {
         throw PhoenixErrors.createError(9503, new Object[] { "Sample" });
      }
   }

   /**
    * The class keeps no state, so this one shared instance can serve every use.
    */
   public static final SampleUriValidator INSTANCE = new SampleUriValidator();
}
