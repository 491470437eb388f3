/*
 * Reads one numeric field of an application from the YARN ResourceManager REST API and holds the
 * HTTP GET helpers behind it. getAppValue calls restGet. With Hadoop security on, restGet runs
 * kerberosHttpGet as the login user; otherwise it calls httpGet, which picks an Apache HttpClient
 * path or a plain HttpURLConnection by URL scheme. Each path returns the reply body as text, or
 * null when the request fails. The class initializer runs once, fixing the apps URL from
 * RuleUtils.CONF and copying truststore settings into it.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

import com.huawei.bigdata.om.common.login.util.CommonX509TrustManager;
import com.huawei.us.common.random.UsSecureRandom;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.hadoop.security.authentication.client.KerberosAuthenticator;
import org.apache.hadoop.security.ssl.SSLFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUtils {
    private static final Logger LOG = LoggerFactory.getLogger(RestUtils.class);

    /**
     * The value "https_only", in any case, makes kerberosHttpGet open the connection through an
     * SSLFactory in client mode.
     */
    public static final String YARN_HTTP_POLICY_KEY = "yarn.http.policy";

    private static final String SSL_CONTEXT_NAME = "TLS";
    private static final String HTTPS_SCHEME = "https";
    private static final String CROSS_LINE = "\n";

    /**
     * Built once as "<yarn.http.server.name>/ws/v1/cluster/apps/", and getAppValue appends the
     * application id to it.
     */
    public static final String YARN_APPS_URL;

    /**
     * Override prefix: for example, yarn.rest.ssl.client.truststore.location, when set, replaces
     * ssl.client.truststore.location in RuleUtils.CONF.
     */
    public static final String YARN_REST_PREFIX = "yarn.rest.";
    public static final String SSL_CLIENT_TRUSTSTORE_TYPE = "ssl.client.truststore.type";
    public static final String SSL_CLIENT_TRUSTSTORE_RELOAD_INTERVAL = "ssl.client.truststore.reload.interval";
    public static final String SSL_CLIENT_TRUSTSTORE_LOCATION = "ssl.client.truststore.location";

    static {
        // The block runs on first use of the class, so every later request through RuleUtils.CONF
        // already sees the copied truststore keys.
        YARN_APPS_URL = String.format("%s/ws/v1/cluster/apps/", RuleUtils.CONF.get("yarn.http.server.name"));
        // Configuration.set rejects a null value, so a missing yarn.rest. key leaves its setting
        // as it is.
        setFromRestPrefix(SSL_CLIENT_TRUSTSTORE_TYPE);
        setFromRestPrefix(SSL_CLIENT_TRUSTSTORE_RELOAD_INTERVAL);
        setFromRestPrefix(SSL_CLIENT_TRUSTSTORE_LOCATION);
    }

    private static void setFromRestPrefix(String key) {
        String value = RuleUtils.CONF.get(YARN_REST_PREFIX + key);
        if (value != null) {
            RuleUtils.CONF.set(key, value);
        }
    }

    /**
     * Returns the long under key inside the "app" object of the JSON reply. Example: the reply
     * {"app":{"allocatedMB":2048}} with key "allocatedMB" gives 2048. It returns -1 when the reply
     * is null or empty, is not JSON, or lacks the field. timeout is in milliseconds.
     */
    public static long getAppValue(String jobId, String key, int timeout) {
        long allocatedMemory = -1L;
        String json = null;
        try {
            json = restGet(RuleUtils.CONF, YARN_APPS_URL + jobId, timeout);
            if (StringUtils.isNotEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject application = jsonObject.getJSONObject("app");
                allocatedMemory = application.getLong(key);
            }
        } catch (Exception e) {
            // The log shows the base URL and the raw reply, not the job-specific URL.
            LOG.error("Failed to get {}, result {}", YARN_APPS_URL, json, e);
        }

        return allocatedMemory;
    }

    /**
     * Under security, the request runs in doAs of the login user, so the Kerberos handshake uses
     * the service's credentials. config is used only on that path. Any exception, including one
     * from getLoginUser, is logged without its stack trace and turns into null.
     */
    public static String restGet(Configuration config, String url, int timeout) {
        try {
            String json;
            if (UserGroupInformation.isSecurityEnabled()) {
                json = UserGroupInformation.getLoginUser().doAs((PrivilegedExceptionAction<String>)
                        () -> kerberosHttpGet(config, url, timeout));
            } else {
                json = httpGet(url, timeout);
            }
            return json;
        } catch (Exception e) {
            LOG.error("{} request failed", url);
        }
        return null;
    }

    /**
     * kerberosAuth get
     */
    public static String kerberosHttpGet(Configuration conf, String url, int timeout) {
        AuthenticatedURL.Token token = new AuthenticatedURL.Token();
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedReader in = null;
        SSLFactory sslFactory = null;
        try {
            if ("https_only".equalsIgnoreCase(conf.get(YARN_HTTP_POLICY_KEY))) {
                // init() must run before the factory is given to AuthenticatedURL, and the finally
                // block destroys it.
                sslFactory = new SSLFactory(SSLFactory.Mode.CLIENT, conf);
                sslFactory.init();
                connection = new AuthenticatedURL(new KerberosAuthenticator(), sslFactory).openConnection(new URL(url), token);
            } else {
                connection = new AuthenticatedURL().openConnection(new URL(url), token);
            }
            // Both timeouts are in milliseconds and are set after openConnection has returned.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            int responseCode = connection.getResponseCode();
            // A non-2xx reply is read from the error stream, so its body comes back as a normal
            // string. getAppValue then fails to find "app" and returns -1.
            if (responseCode >= 200 && responseCode <= 299) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }

            in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder response = new StringBuilder();
            String currentLine;

            while ((currentLine = in.readLine()) != null) {
                response.append(currentLine);
            }
            return response.toString();
        } catch (IOException e) {
            LOG.error("An exception occurs when accessing the URL:" + url, e);
        } catch (AuthenticationException e) {
            LOG.error("An authentication exception occurs when accessing the URL:" + url, e);
        } catch (GeneralSecurityException e) {
            LOG.error("An generalSecurityException exception occurs" + " when accessing the URL:" + url, e);
        } finally {
            // Release order is reader, stream, connection, then SSL factory, and each step runs
            // whether or not the request succeeded.
            closeQuietly(in);
            closeQuietly(inputStream);
            if (connection != null) {
                connection.disconnect();
            }
            if (sslFactory != null) {
                sslFactory.destroy();
            }
        }
        // Reached only after one of the caught exceptions.
        return null;
    }

    /**
     * A null argument is ignored, and a failing close is logged, not rethrown.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            LOG.error("Failed to close the IO Object.", ioe);
        }
    }

    /**
     * Restful interface call
     */
    public static String httpGet(String url, int timeout) {
        String result;
        if (StringUtils.startsWithIgnoreCase(url, HTTPS_SCHEME + "://")) {
            result = getHttpsJSON(url, timeout);
        } else {
            result = getHttpJSON(url, timeout);
        }
        return result;
    }

    /**
     * The reply is passed through unchanged, and only the log level tells null and empty apart.
     */
    public static String getHttpsJSON(String httpsUrlStr, int timeout) {
        String responseMsg = getHttpsResponse(httpsUrlStr, timeout);
        if (null == responseMsg) {
            LOG.error("getHttpsResponse error. responseMsg is null");
            return null;
        } else if ("".equals(responseMsg)) {
            LOG.warn("getHttpsResponse responseMsg is empty");
            return responseMsg;
        }
        return responseMsg;
    }

    private static String getHttpsResponse(String httpsConnector, int timeout) {
        // An empty or null URL returns null without opening any connection.
        if (StringUtils.isEmpty(httpsConnector)) {
            return null;
        }

        SSLContext ctx = initializeSSLContext();

        // The registry holds only the https scheme, so this client can open only https
        // connections.
        RegistryBuilder<ConnectionSocketFactory> schemeRegistry = RegistryBuilder.create();

        SSLConnectionSocketFactory ssf = new SSLConnectionSocketFactory(ctx);
        schemeRegistry.register(HTTPS_SCHEME, ssf);

        HttpClientConnectionManager ccm = new BasicHttpClientConnectionManager(schemeRegistry.build());

        CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(ccm).build();
        // With a timeout of zero or less, the first client is kept with the library's default
        // timeouts. Otherwise a client sharing the same connection manager uses the value for
        // connect, pool-lease and socket timeouts.
        if (timeout > 0) {
            RequestConfig.Builder requestConfigBuilder = RequestConfig.custom().setConnectTimeout(timeout)
                    .setConnectionRequestTimeout(timeout).setSocketTimeout(timeout);
            RequestConfig requestConfig = requestConfigBuilder.build();
            httpClient =
                    HttpClients.custom().setConnectionManager(ccm).setDefaultRequestConfig(requestConfig).build();
        }

        // getResponseStr closes the client it is given.
        return getResponseStr(httpClient, httpsConnector);
    }

    /**
     * Builds a TLS context with no key managers, so no client certificate is sent, and with a
     * single trust manager and a secure random source. Returns null if the context cannot be
     * created or initialized.
     */
    private static SSLContext initializeSSLContext() {
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance(SSL_CONTEXT_NAME);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("No Provider supports a TrustManagerFactorySpi "
                    + "implementation for the specified protocol.", e);
            return null;
        }

        LOG.debug("The ctx is " + ctx);

        try {
            CommonX509TrustManager manager = new CommonX509TrustManager();
            ctx.init(null, new TrustManager[] {manager}, UsSecureRandom.getInstance());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            LOG.error("This operation fails", e);
            return null;
        }

        LOG.debug("The trustManager init successfully.");

        return ctx;
    }

    /**
     * Reads the body as UTF-8 whatever the status code and appends the system line separator after
     * every line. For example, the lines "a" and "b" become "a" + sep + "b" + sep. An IOException
     * gives null. The finally block closes the iterator, reader, stream and client.
     */
    private static String getResponseStr(CloseableHttpClient httpClient, String httpsConnector) {
        HttpResponse response = null;
        InputStream in = null;
        BufferedReader br = null;
        String rsp = null;
        LineIterator lineItr = null;
        try {
            HttpGet httpGet = new HttpGet(httpsConnector);
            response = httpClient.execute(httpGet);

            in = response.getEntity().getContent();
            br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

            StringBuilder rspBuffer = new StringBuilder();
            lineItr = new LineIterator(br);
            String strLine;
            while (lineItr.hasNext()) {
                strLine = lineItr.next();
                if (strLine == null) {
                    break;
                }
                rspBuffer.append(strLine).append(System.getProperty("line.separator"));
            }
            rsp = rspBuffer.toString();
        } catch (IOException e) {
            LOG.error("The specified client protocol is invalid", e);
            return null;
        } finally {
            try {
                if (null != lineItr) {
                    lineItr.close();
                }
            } catch (Exception e) {
                LOG.error("Iterator can not be closed.", e);
            }
            closeQuietly(br);
            closeQuietly(in);
            try {
                httpClient.close();
            } catch (IOException e) {
                LOG.error("Http client can not be closed.", e);
            }
        }
        return rsp;
    }

    /**
     * A malformed URL gives null. An empty reply also gives null, and getRestResponse uses "" for
     * its failures, so callers cannot tell an empty body from a failed request.
     */
    public static String getHttpJSON(String urlStr, int timeout) {
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            LOG.info("Get metrics error. usr format is error", e);
            return null;
        }
        String responseMsg = getRestResponse(url, timeout);
        if ("".equals(responseMsg)) {
            return null;
        } else {
            return responseMsg;
        }
    }

    /**
     * Returns "" instead of null on failure, and getHttpJSON maps that to null.
     * HttpURLConnection.getInputStream throws an IOException for HTTP error statuses, so such
     * replies also end as "".
     */
    private static String getRestResponse(URL url, int timeout) {
        if (null == url) {
            LOG.error("Get rest msg error. null == url");
            return "";
        }

        HttpURLConnection conn = null;
        InputStream in = null;

        BufferedReader br = null;
        LineIterator lineItr = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            in = conn.getInputStream();
            br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

            String strLine;
            StringBuilder sb = new StringBuilder();
            lineItr = new LineIterator(br);
            while (lineItr.hasNext()) {
                strLine = lineItr.next();
                if (null == strLine) {
                    break;
                }
                // Every line, the last one included, gets a trailing "\n".
                sb.append(strLine).append(CROSS_LINE);
            }
            return sb.toString();
        } catch (IOException e) {
            LOG.error("Get rest msg error. connect Failed, url: " + url.toString(), e);
            return "";
        } finally {
            try {
                if (null != lineItr) {
                    lineItr.close();
                }
            } catch (Exception e) {
                LOG.error("Iterator can not be closed.", e);
            }
            closeQuietly(br);
            closeQuietly(in);
            if (null != conn) {
                conn.disconnect();
            }
        }
    }
}
