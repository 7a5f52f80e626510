/*
 * Gives the AutoREST connection its driver name, type names looked up by code in the shared type
 * registry, and qualified schema names.
 */
package com.ellefen.jdbc.autorest;

import com.ellefen.autorestphoenix.api.BaseConnection2;
import com.ellefen.pxrest.adapter.RestTypeRegistry;

public class AutoRESTImplConnection extends BaseConnection2 {
   @Override
   public String getDriverName() {
      return "AutoREST";
   }

   @Override
   public String getTypeName(int type) {
      return RestTypeRegistry.INSTANCE.getTypeByCode(type).getName();
   }

   @Override
   public String normalizeName(String schema) {
      // A null or empty schema becomes USER, and a non-empty servername property is appended after
      // an underscore, so a null schema with servername east gives USER_east.
      String schemaName = schema;
      if (null == schemaName || schemaName.isEmpty()) {
         schemaName = "USER";
      }
      String serverName = info.getProperty("servername");
      if (null != serverName && !serverName.isEmpty()) {
         StringBuilder qualified = new StringBuilder();
         qualified.append(schemaName).append("_");
         schemaName = qualified.append(serverName).toString();
      }
      return schemaName;
   }
}
