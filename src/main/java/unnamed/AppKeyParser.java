package unnamed;

public final class AppKeyParser extends JsonValueReader {
   public AppKeyParser() {
   }

   @Override
   public final Object parse(TokenParser parser) throws JsonReadError {
      try {
         // keeps the catch clause valid for the checked parse error
         if (false) {
            throw (JsonSyntaxError) null;
         }
         String key = parser.getText();
         String error = AppKeyFormat.check(key);
         if (error != null) {
            throw new JsonReadError("bad format for app key: ".concat(error), parser.getTokenLocation());
         }
         parser.nextToken();
         return key;
      } catch (JsonSyntaxError e) {
         throw JsonReadError.fromParseError(e);
      }
   }
}
