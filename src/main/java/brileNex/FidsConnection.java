/*
 * Sends HTTP and HTTPS POST and GET requests through HttpURLConnection and returns the outcome in
 * a Response object. Every POST overload funnels into the five-argument post, which starts the
 * Response as status 500 with text "error", logs the header names, and picks the HTTPS or HTTP
 * helper by URL prefix. The helpers then fill the code, content type, headers and body in place.
 * GET follows the same split through get and its two helpers. A 407 status or a Proxy-Authenticate
 * header raises ProxyAuthenticationRequiredException, I/O failures become NotAvailableException,
 * and the class keeps no state between calls.
 */
package brileNex;

import au.gov.selreto.akm.utilities.LoggingUtilities;
import au.gov.selreto.akm.utilities.LoggingUtilities.Level;

import brileNex.exceptions.NotAvailableException;
import brileNex.exceptions.ProxyAuthenticationRequiredException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FidsConnection
{
  /**
   * Sent as the User-Agent header by all four connect helpers, before any caller headers are
   * applied.
   */
  public static final String USER_AGENT = "Mozilla/5.0";

  public static String read(InputStream input) throws IOException
  {
    // InputStreamReader is built without a charset, so bytes are decoded with the platform
    // default.
    BufferedReader buffer = new BufferedReader(new InputStreamReader(input));
    // Lines are joined with "\n", so "a\r\nb\n" comes back as "a\nb": terminators are normalised
    // and a trailing newline is dropped. An empty stream gives "".
    return buffer.lines().collect(Collectors.joining("\n"));
  }

  /**
   * URL-encodes a string as UTF-8.  If the encoding is not supported, log the error and return the original string.
   */
  private static String encode(String value)
  {
    // Starting from the input means a failed encode falls back to the unencoded text instead of
    // null.
    String out = value;

    try
    {
      // Form encoding turns spaces into '+' and reserved characters into %XX, so "a b&c" becomes
      // "a+b%26c".
      out = URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException ex)
    {
      //This should never happen as UTF-8 is known good for Java.
      LoggingUtilities.log(Level.ERROR, FidsConnection.class, "Warning, UnsupportedEncodingException thrown", ex);
    }

    return out;
  }

  /**
   * Sends a post without a body
   *
   * @param url               URL
   * @return response from post
   * @throws NotAvailableException
   */
  public static Response post(String url,
                              boolean ignoreSecurity)
          throws NotAvailableException, ProxyAuthenticationRequiredException
  {
    // Typed as String so the call binds to the (String, String, boolean) overload; a bare null
    // would be ambiguous with the Map overload. A null body means no Content-Length is set and
    // nothing is written, though the JSON content type is still sent.
    String noData = null;
    return post(url, noData, ignoreSecurity);
  }

  /**
   * Posts a form.
   *
   * @param url               URL
   * @param params            name=value form parameters
   * @return response from post
   * @throws NotAvailableException
   */
  public static Response post(String url,
                              Map<String, Object> params,
                              boolean ignoreSecurity)
          throws NotAvailableException, ProxyAuthenticationRequiredException
  {
    // An empty map yields "", which is not null, so a zero-length body is written with
    // Content-Length 0. A null map fails here before any request is made.
    StringBuilder postData = new StringBuilder();

    for (Map.Entry<String, Object> param : params.entrySet())
    {
      // Adds the '&' before every pair except the first. For example, {a=1, b="x y"} gives
      // "a=1&b=x+y", in the map's iteration order.
      if (postData.length() != 0)
      {
        postData.append('&');
      }
      postData.append(encode(param.getKey()));
      postData.append('=');
      // String.valueOf turns a null value into the text "null" rather than an empty value.
      postData.append(encode(String.valueOf(param.getValue())));
    }
    return post(url, "application/x-www-form-urlencoded", postData.toString(),ignoreSecurity);
  }

  /**
   * Posts a form with additional request headers.
   *
   * @param url               URL
   * @param params            name=value form parameters
   * @param headers           additional request headers
   * @return response from post
   * @throws NotAvailableException
   */
  public static Response post(String url,
                              Map<String, Object> params,
                              Map<String, String> headers,
                              boolean ignoreSecurity)
          throws NotAvailableException, ProxyAuthenticationRequiredException
  {
    // Builds the body exactly as the two-map-free form overload does; only the headers are extra.
    StringBuilder postData = new StringBuilder();

    for (Map.Entry<String, Object> param : params.entrySet())
    {
      if (postData.length() != 0)
      {
        postData.append('&');
      }
      postData.append(encode(param.getKey()));
      postData.append('=');
      postData.append(encode(String.valueOf(param.getValue())));
    }
    return post(url, "application/x-www-form-urlencoded", postData.toString(), headers,ignoreSecurity);
  }

  /**
   * Posts a JSON string
   *
   * @param url               URL
   * @param data              JSON data to post
   * @return response from post
   * @throws NotAvailableException
   */
  public static Response post(String url,
                              String data,
                              boolean ignoreSecurity) throws NotAvailableException, ProxyAuthenticationRequiredException
  {
    // Treats the string as JSON by fixing the content type. The bytes themselves are produced
    // later by getBytes in the helper.
    return post(url, "application/json; charset=utf-8", data, ignoreSecurity);
  }

  /**
   * Posts an arbitrary data string
   *
   * @param url               URL
   * @param contentType       The content type to set for the POST
   * @param data              Data to post
   * @return response from post
   * @throws NotAvailableException
   */
  public static Response post(String url,
                              String contentType,
                              String data,
                              Map<String, String> headers,
                              boolean ignoreSecurity)
          throws NotAvailableException, ProxyAuthenticationRequiredException
  {
    Response response = new Response();
    // These defaults remain if a helper returns without overwriting them. For example, text stays
    // "error" for a 1xx status.
    response.code = HttpURLConnection.HTTP_INTERNAL_ERROR;
    response.text = "error";

    try
    {
      if (null!=headers)
      {
       LoggingUtilities.log(Level.INFO,FidsConnection.class,new Object[]{"-----headers-----"}
        );
        // Only names are collected, so headers {Authorization=..., X-Id=...} log as
        // "key=Authorization key=X-Id ".
        String headerData = "";
        for (String key : headers.keySet())
        {
          // header values may carry credentials, so only the names are logged
          headerData += "key=" + key + " ";
        }
        LoggingUtilities.log(Level.INFO,FidsConnection.class,new Object[]{headerData}
        );
        LoggingUtilities.log(Level.INFO,FidsConnection.class,new Object[]{"-----headers-----"}
        );

      }

      // The prefix test is case-sensitive, so a URL starting "HTTPS" takes the plain helper, where
      // ignoreSecurity has no effect.
      if (url.startsWith("https"))
      {
        doPostConnectHttps(url, response, data, contentType, headers, ignoreSecurity);
      }
      else{
        doPostConnectHttp(url, response, data, contentType, headers);
      }

    } catch (IOException e)
    {
      // A proxy that rejects a CONNECT tunnel surfaces as an IOException rather than a status
      // code. Its message text is the only signal, and mapping it lets callers tell missing proxy
      // credentials apart from an unreachable server.
      if (e.getMessage().contains("Unable to tunnel through proxy") && e.getMessage().contains("407"))
      {
        throw new ProxyAuthenticationRequiredException("IOException from proxy detected, ask for authentication");
      }
      LoggingUtilities.log(Level.ERROR, FidsConnection.class, "Warning, IOException thrown", e);
      throw new NotAvailableException("IOException, system did not respond");
    } catch (NullPointerException e)
    {
      LoggingUtilities.log(Level.ERROR, FidsConnection.class, "Error. Response code is: "+response.code, e);
    }
    catch (KeyManagementException|NoSuchAlgorithmException e)
    {
      // Raised while building the SSLContext for the ignoreSecurity path, before any request is
      // sent.
      LoggingUtilities.log(Level.ERROR, FidsConnection.class, "Could not override security", e);
      throw new NotAvailableException("Failed while attempting to ignore ssl security");
    }
    catch (Exception e)
    {
      LoggingUtilities.log(Level.ERROR, FidsConnection.class, "Unexpected Exception: ", e);
      // Precise rethrow lets this compile: only the declared checked exceptions or unchecked ones
      // can reach this block, and they leave unchanged after being logged.
      throw e;
    }
    return response;
  }

  private static void doSslSecurityOverride(HttpsURLConnection con) throws NoSuchAlgorithmException, KeyManagementException
  {
    HostnameVerifier hv = null;
    hv = new HostnameVerifier()
    {
      public boolean verify(String urlHostName, SSLSession session)
      {
        if ( urlHostName != null && session.getPeerHost() != null)
        {
          return urlHostName.equals(session.getPeerHost());
        }
        return false;
      }
    };
    //Create a trust manager that does not validate certificate chains
    TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager()
    {
      public java.security.cert.X509Certificate[] getAcceptedIssuers()
      {
        return null;
      }

      public void checkClientTrusted(X509Certificate[] certs, String authType)
      {
      }

      public void checkServerTrusted(X509Certificate[] certs, String authType)
      {
      }
    }};
    // Install the all-trusting trust manager on this connection only
    SSLContext sc = SSLContext.getInstance("SSL");
    sc.init(null, trustAllCerts, new java.security.SecureRandom());
    SSLSocketFactory factory = sc.getSocketFactory();
    con.setSSLSocketFactory(factory);

    //Sets the hostname verifier for this connection only.
    con.setHostnameVerifier(hv);
  }

  /**
   * The override has to run before getOutputStream or getResponseCode opens the connection,
   * because the socket factory is only used when connecting.
   */
  private static void doPostConnectHttps(String url, Response response, String data, String contentType, Map<String, String> headers, boolean ignoreSecurity) throws IOException, ProxyAuthenticationRequiredException, NoSuchAlgorithmException, KeyManagementException
  {
      URL requestUrl = new URL(url);
      HttpsURLConnection con = (HttpsURLConnection) requestUrl.openConnection();
      if (ignoreSecurity)
      {
        doSslSecurityOverride(con);
      }

      // Caller headers are set after Content-Type and User-Agent, so a header with either name
      // replaces the default value.
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", contentType);
      con.setRequestProperty("User-Agent", USER_AGENT);
      if (null!=headers)
      {
        for (String key : headers.keySet())
        {
          con.setRequestProperty(key,headers.get(key));
        }
      }
      if (null != data)
      {
        // getBytes uses the platform default charset, so Content-Length counts encoded bytes
        // rather than characters. A two-byte character adds 2, not 1.
        byte[] bytes = data.getBytes();
        con.setRequestProperty("Content-Length", String.valueOf(bytes.length));
        // setDoOutput must be true before getOutputStream, or the connection refuses to give an
        // output stream. Writing the body is what starts the request.
        con.setDoOutput(true);
        con.getOutputStream().write(bytes);
      }

      // Blocks until the status line arrives, sending the request first if no body was written. It
      // throws IOException if no valid HTTP response comes back.
      response.code = con.getResponseCode();
      response.contentType = con.getContentType();
      // Stored as the map's toString form, such as "{null=[HTTP/1.1 200 OK],
      // Content-Type=[text/html]}", not as a structure.
      response.header = con.getHeaderFields().toString();
    LoggingUtilities.log(Level.DEBUG, FidsConnection.class, new Object[]{"response code: "+response.code});
      // Both proxy checks run before any body is read, so the caller gets the exception instead of
      // a proxy error page.
      if (response.code == HttpURLConnection.HTTP_PROXY_AUTH)
      {
        throw new ProxyAuthenticationRequiredException("proxy auth required");
      }
      if (proxyAuthHeaderPresent(con))
      {
        throw new ProxyAuthenticationRequiredException("proxy auth required");
      }
      // For example, 200 and 201 read the body, 204 gives "", and 3xx to 5xx read the error
      // stream. A status below 200 leaves the default "error".
      if (response.code >= 200 && response.code < 300 && response.code != HttpURLConnection.HTTP_NO_CONTENT)
      {
        response.text = read(con.getInputStream());
      }
      else if (response.code == HttpURLConnection.HTTP_NO_CONTENT)
      {
        response.text = "";
      }
      else if (response.code > HttpURLConnection.HTTP_OK)
      {
        // getErrorStream returns null when the server sent no error body, so an empty text is
        // stored instead of reading from null.
        if (con.getErrorStream() == null)
        {
          response.text = "";
        }
        else
        {
          response.text = read(con.getErrorStream());
        }
      }

  }
  /**
   * Mirrors doPostConnectHttps step for step, without the security override.
   */
  private static void doPostConnectHttp(String url, Response response, String data, String contentType, Map<String, String> headers) throws IOException, ProxyAuthenticationRequiredException
  {
      URL requestUrl = new URL(url);
      HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();

      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", contentType);
      con.setRequestProperty("User-Agent", USER_AGENT);
      if (null!=headers)
      {
        for (String key : headers.keySet())
        {
          con.setRequestProperty(key,headers.get(key));
        }
      }
      if (null != data)
      {
        byte[] bytes = data.getBytes();
        con.setRequestProperty("Content-Length", String.valueOf(bytes.length));
        con.setDoOutput(true);
        con.getOutputStream().write(bytes);
      }

      response.code = con.getResponseCode();
      response.contentType = con.getContentType();
      response.header = con.getHeaderFields().toString();
    LoggingUtilities.log(Level.DEBUG, FidsConnection.class, new Object[]{"response code: "+response.code});
      if (response.code == HttpURLConnection.HTTP_PROXY_AUTH)
      {
        throw new ProxyAuthenticationRequiredException("proxy auth required");
      }
      if (proxyAuthHeaderPresent(con))
      {
        throw new ProxyAuthenticationRequiredException("proxy auth required");
      }
      if (response.code >= 200 && response.code < 300 && response.code != HttpURLConnection.HTTP_NO_CONTENT)
      {
        response.text = read(con.getInputStream());
      }
      else if (response.code == HttpURLConnection.HTTP_NO_CONTENT)
      {
        response.text = "";
      }
      else if (response.code > HttpURLConnection.HTTP_OK)
      {
        if (con.getErrorStream() == null)
        {
          response.text = "";
        }
        else
        {
          response.text = read(con.getErrorStream());
        }
      }
    }

  /**
   * Posts an arbitrary string.
   *
   * @param url               URL
   * @param data              data to post
   * @return response from post
   * @throws NotAvailableException
   */
  public static Response post(String url,String contentType,String data, boolean ignoreSecurity) throws NotAvailableException, ProxyAuthenticationRequiredException
  {
      // With null headers, nothing extra is set on the connection and the header-name logging in
      // the five-argument post is skipped.
      return post(url, contentType, data, null, ignoreSecurity);
  }

  /**
   * Sends URL GET request
   *
   * @param url URL
   * @return response from get
   * @throws NotAvailableException
   */
  public static Response get(String url,boolean ignoreSecurity) throws NotAvailableException, KeyManagementException, NoSuchAlgorithmException, ProxyAuthenticationRequiredException
  {
    Response response = new Response();
    // Unlike post, nothing here sets the header field, so it stays null for GET responses.
    response.code = HttpURLConnection.HTTP_INTERNAL_ERROR;
    response.text = "error";

    try
    {
      if (url.startsWith("https"))
      {
          doGetConnectHttps(url, response, ignoreSecurity);
      }
      else{
        // Any URL not starting with "https" goes to the plain helper.
        doGetConnectHttp(url, response);
      }
      return response;
      }catch(IOException e)
      {
        e.printStackTrace();
        // Only IOException is converted. KeyManagementException and NoSuchAlgorithmException from
        // the override are not caught here and reach the caller, which is why get declares them.
        throw new NotAvailableException("IOException, system did not respond");
      }

  }

  private static void doGetConnectHttp(String url, Response response) throws IOException, ProxyAuthenticationRequiredException {
    LoggingUtilities.log(Level.DEBUG, FidsConnection.class, new Object[]{"doConnectHttp"});
    // Send GET request and handle the response accordingly
    URL requestUrl = new URL(url);
    HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
    // No body and no Content-Type are sent; the request carries only User-Agent.
    con.setRequestMethod("GET");
    con.setRequestProperty("User-Agent", USER_AGENT);

    // Opens the connection and blocks for the status line.
    response.code = con.getResponseCode();
    response.contentType = con.getContentType();

    if (response.code == HttpURLConnection.HTTP_PROXY_AUTH) {
      throw new ProxyAuthenticationRequiredException("proxy auth required");
    }
    if (proxyAuthHeaderPresent(con)) {
      throw new ProxyAuthenticationRequiredException("proxy auth required");
    }
    // Only exactly 200 fills text. Statuses such as 201 or 204 keep "error", and error bodies are
    // never read on the GET path.
    if (response.code == HttpURLConnection.HTTP_OK) {
      response.text = read(con.getInputStream());
    }
  }

  private static void doGetConnectHttps(String url, Response response, boolean ignoreSecurity) throws IOException, ProxyAuthenticationRequiredException, NoSuchAlgorithmException, KeyManagementException {
    LoggingUtilities.log(Level.DEBUG, FidsConnection.class, new Object[]{"doConnectHttps"});
    // Send GET request and handle the response accordingly
    URL requestUrl = new URL(url);
    HttpsURLConnection con = (HttpsURLConnection) requestUrl.openConnection();
    // Must happen before getResponseCode connects, as on the POST path.
    if (ignoreSecurity) {
      doSslSecurityOverride(con);
    }
    con.setRequestMethod("GET");
    con.setRequestProperty("User-Agent", USER_AGENT);

    response.code = con.getResponseCode();
    response.contentType = con.getContentType();

    if (response.code == HttpURLConnection.HTTP_PROXY_AUTH) {
      throw new ProxyAuthenticationRequiredException("proxy auth required");
    }
    if (proxyAuthHeaderPresent(con)) {
      throw new ProxyAuthenticationRequiredException("proxy auth required");
    }
    // Same rule as the plain helper: text is read only on 200.
    if (response.code == HttpURLConnection.HTTP_OK) {
      response.text = read(con.getInputStream());
    }
  }
  private static boolean proxyAuthHeaderPresent(URLConnection con)
  {
    Map<String, List<String>> headerFields = con.getHeaderFields();

    // Checked separately from the status, so a Proxy-Authenticate header with any status code
    // still raises the proxy exception.
    if (headerFields.containsKey("Proxy-Authenticate"))
    {
      return true;
    }
    return false;
  }

}
