/*
 * Looks up a registered BaseConnection for a data source through the inherited
 * ConnectionRegistry.getConnection, using a key that ClassNames.baseName derives from the data
 * source's toString text and "DataSource".
 */
package com.ellefen.jdbcx.autorestbase;

import com.ellefen.jdbc.autorestbase.BaseConnection;
import com.ellefen.jdbc.autorestbase.ClassNames;
import com.ellefen.jdbc.autorestbase.ConnectionRegistry;

class DataSourceHelper extends ConnectionRegistry {
   private static String footprint = "$Revision: #1 $";
   
   protected static String describeSource(BaseDataSource src) {
      return ClassNames.baseName(src.toString(),            
              "DataSource");
   }

   protected static BaseConnection toBaseConnection(BaseDataSource src) {
      return getConnection(describeSource(src));    
   }
   
}
