/*
 * Reads the current JSON token as a Dropbox app key and checks it with
 * DbxAppInfo.getKeyFormatError. A non-null error becomes a JsonReadException at the token's
 * location, and Jackson parse errors are rethrown as JsonReadException.
 */
package unnamed;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.json.JsonReader;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public final class AppKeyParser extends JsonReader {
   public AppKeyParser() {
   }

   @Override
   public final Object read(JsonParser parser) throws IOException, JsonReadException {
      try {
         // keeps the catch clause valid for the checked parse error
         if (false) {
            throw (JsonParseException) null;
         }
         String key = parser.getText();
         String error = DbxAppInfo.getKeyFormatError(key);
         if (error != null) {
            throw new JsonReadException("bad format for app key: ".concat(error), parser.getTokenLocation());
         }
         // Advances past the key token before returning, so the next read starts after it.
         parser.nextToken();
         return key;
      } catch (JsonParseException e) {
         throw JsonReadException.fromJackson(e);
      }
   }
}
