/*
 * Sends a single HTTP exchange over HttpURLConnection. openConnection2 turns a request description
 * into a configured but unconnected connection by setting the verb, timeouts, cookies and headers.
 * execute opens that connection, streams the body when output is enabled and then builds an
 * HttpResponse from the status, content metadata and header fields. The connection is kept in a
 * field so the response can refer back to this call, and it is disconnected and cleared when any
 * IOException occurs. Checked exceptions from setup are rethrown unchanged without being declared.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HttpCall {

   public final HttpRequest2 request;
   public final HttpResponse response;
   /**
    * Set by execute and reset to null after a failed exchange, so it is only meaningful after a
    * successful execute.
    */
   public HttpURLConnection connection;

   public HttpCall(HttpRequest2 request, HttpResponse response) {
      this.request = request;
      this.response = response;
   }

    /**
     * Builds the connection but does not connect. Every failure, including checked IOExceptions,
     * is passed through rethrow, so callers see the original exception even though none is
     * declared.
     */
    public static HttpURLConnection openConnection2( HttpRequest2 req) {
      try {
         HttpURLConnection conn = (HttpURLConnection) req.getURLConnection().openConnection();
         String requestMethod;
         switch (req.method) {
            case 1:
               requestMethod = "GET";
               break;
            case 2:
               requestMethod = "POST";
               break;
            case 3:
               requestMethod = "PUT";
               break;
            case 4:
               requestMethod = "DELETE";
               break;
            case 5:
               requestMethod = "PATCH";
               break;
            case 6:
               requestMethod = "HEAD";
               break;
            case 7:
               requestMethod = "OPTIONS";
               break;
            case 8:
               requestMethod = "TRACE";
               break;
            default:
               // Method codes outside 1 to 8 have no verb, so they fail here before any header is
               // set.
               throw new NullPointerException();
         }
         conn.setRequestMethod(requestMethod);
         // Redirects are not followed automatically, so a 3xx status comes back to the caller as
         // the response.
         conn.setInstanceFollowRedirects(false);
         conn.setConnectTimeout(req.timeoutMs);
         // The read timeout is half the connect timeout; for example, timeoutMs 10000 gives a
         // 10000 ms connect limit and a 5000 ms read limit.
         conn.setReadTimeout(req.timeoutMs / 2);
         // Output is enabled only for methods that StringFormat.allowsBody accepts, and execute
         // later uses getDoOutput to decide whether to write a body.
         if (StringFormat.allowsBody(req.method)) {
            conn.setDoOutput(true);
         }

         // A LinkedHashSet keeps the request's own cookies first and in insertion order, and it
         // collapses identical name=value pairs into one.
         Set<String> cookieList = new LinkedHashSet();

         String cookieName;
         String cookieValue;
         // Each name=value pair is added in the loop's update clause, which runs after the body
         // has read that entry.
         for(Iterator cookieIterator = req.cookieMap.entrySet().iterator(); cookieIterator.hasNext(); cookieList.add(cookieName + "=" + cookieValue)) {
            Map.Entry cookieEntry = (Map.Entry)cookieIterator.next();
            cookieName = (String)cookieEntry.getKey();
            cookieValue = (String)cookieEntry.getValue();
         }

         CookieManager cookieManager = req.cookieManager;
         URL url = req.url;

         Map<String, List<String>> cookieHeaders;
         try {
            // Asks the shared CookieManager for stored cookies that match this URL, passing
            // HeaderDefaults.defaults as the request headers.
            cookieHeaders = cookieManager.get(url.toURI(), HeaderDefaults.defaults);
         } catch (IOException e) {
            throw rethrow(e);
         } catch (URISyntaxException e) {
            // The URI conversion failure is reported as a MalformedURLException and keeps the
            // original exception as its cause.
            MalformedURLException malformed = new MalformedURLException(e.getMessage());
            malformed.initCause(e);
            throw rethrow(malformed);
         }

         Set cookie2List = null;
         Iterator cookieHeaderIterator = cookieHeaders.entrySet().iterator();

         while(cookieHeaderIterator.hasNext()) {
            Map.Entry<String, List<String>> cookieHeader = (Map.Entry)cookieHeaderIterator.next();
            List<String> values = cookieHeader.getValue();
            if (values != null && values.size() != 0) {
               String key = cookieHeader.getKey();
               Set<String> target;
               // Stored "Cookie" values merge into the same set as the request's cookies,
               // "Cookie2" values go into their own set, and every other header key is skipped.
               if ("Cookie".equals(key)) {
                  target = cookieList;
               } else {
                  if (!"Cookie2".equals(key)) {
                     continue;
                  }

                  target = new HashSet();
                  cookie2List = target;
               }

               ((Set)target).addAll(values);
            }
         }

         if (cookieList.size() > 0) {
            // Values are joined with "; ", so {"a=1", "b=2"} becomes "a=1; b=2".
            conn.addRequestProperty("Cookie", StringUtil.join(cookieList, "; "));
         }

         if (cookie2List != null && cookie2List.size() > 0) {
            conn.addRequestProperty("Cookie2", StringUtil.join(cookie2List, "; "));
         }

         Iterator headerIterator = req.headers.entrySet().iterator();

         while(headerIterator.hasNext()) {
            Map.Entry<String, List<String>> headerEntry = (Map.Entry)headerIterator.next();
            Iterator valueIterator = ((List)headerEntry.getValue()).iterator();

            // Each value of a multi-valued header is added as its own request property, so
            // repeated headers are kept rather than replaced.
            while(valueIterator.hasNext()) {
               String header = (String)valueIterator.next();
               conn.addRequestProperty((String)headerEntry.getKey(), header);
            }
         }

         return conn;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

    /**
     * Order matters: connect, then write the body, then read the response. A failure at any step
     * disconnects the connection and rethrows the same IOException.
     */
    public final HttpResponse execute() throws IOException {
      try {
         this.connection = openConnection2(this.request);
         this.connection.connect();
         if (this.connection.getDoOutput()) {
            try (OutputStream outputStream = this.connection.getOutputStream()) {
               HttpResponse.writeBody(this.request, outputStream);
            } catch (IOException e) {
               // This disconnect happens before the outer catch also runs, and the outer catch
               // then clears the field.
               this.connection.disconnect();
               throw e;
            }
         }

         return this.getResponseWithInterceptorChain();
      } catch (IOException e) {
         if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
         }

         throw e;
      }
   }

    private HttpResponse getResponseWithInterceptorChain() throws IOException {
      HttpResponse responseBuilder = new HttpResponse(this.request);
      responseBuilder.call = this;
      responseBuilder.method = StringFormat.upper(this.connection.getRequestMethod());
      responseBuilder.url = this.connection.getURL();
      responseBuilder.code = this.connection.getResponseCode();
      this.connection.getResponseMessage();
      responseBuilder.contentType = this.connection.getContentType();
      responseBuilder.contentLength = this.connection.getContentLength();
      HttpURLConnection conn = this.connection;
      
      Map<String, List<String>> headerMap = new LinkedHashMap();
      
      int idx;
      String key;
      String value;

      // Walks the header fields by index until both key and value are null. Entries with a null
      // key, such as the status line that HttpURLConnection commonly reports at index 0, are
      // skipped.
      for (idx = 0; ; ++idx) {
         key = conn.getHeaderFieldKey(idx);
         value = conn.getHeaderField(idx);
         if (key == null && value == null) {
            responseBuilder.setHeaders(headerMap, this.response);
            return responseBuilder;
         }

         if (key != null && value != null) {
            ((List)headerMap.computeIfAbsent(key, new ListCreator((byte) 13))).add(value);
         }
      }
   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Because of erasure the cast is unchecked, so the throwable passes through unchanged, and
      // the RuntimeException return type lets callers write "throw rethrow(e)".
      throw (T) thrown;
   }
}
