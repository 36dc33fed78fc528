package stubs.signing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the HTTP behaviour of Android's HttpURLConnection (stubs/, used by the app's start
 * and tests): the JVM's HttpURLConnection refuses PATCH and a body written without
 * setDoOutput(true), Android's accepts both. install() makes every http: URL of this JVM open a
 * Connection that sends the request as its caller built it (method, headers, body) through
 * java.net.http.HttpClient. https: URLs keep the JVM's own connection.
 */
public final class AndroidHttp {
    private static boolean installed;
    private static final Set<String> SET_BY_CLIENT = Set.of("connection", "content-length", "expect", "host", "upgrade");
    private static final HttpClient FOLLOWING = client(HttpClient.Redirect.NORMAL);
    private static final HttpClient NOT_FOLLOWING = client(HttpClient.Redirect.NEVER);

    private AndroidHttp() {
    }

    public static synchronized void install() {
        if (installed) return;
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new Handler() : null);
        } catch (Error alreadySet) {
            // the JVM takes one factory: an earlier install (another sandbox's copy of this class) is in place
        }
        installed = true;
    }

    private static HttpClient client(HttpClient.Redirect redirect) {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(redirect)
                .connectTimeout(Duration.ofSeconds(10)).build();
    }

    static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) {
            return new Connection(u);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) {
            // The Proxy argument is ignored, and usingProxy reports false; Android's connection
            // sends the request through the proxy it is given.
            return new Connection(u);
        }

        @Override
        protected int getDefaultPort() {
            return 80;
        }
    }

    static final class Connection extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private HttpResponse<byte[]> response;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            if (connected) throw new ProtocolException("Already connected");
            // Any method name is stored without a check; Android's connection throws
            // ProtocolException for a name outside its list of standard methods.
            this.method = method;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            if (connected) throw new ProtocolException("Already connected");
            doOutput = true;
            if ("GET".equals(method)) method = "POST";
            return body;
        }

        @Override
        public void connect() throws IOException {
            if (response != null) return;
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString()));
            // The read timeout is applied once to the whole request through HttpRequest.timeout,
            // and setConnectTimeout is ignored for the fixed 10 seconds of the shared clients;
            // Android applies the read timeout to each read and honours the connect timeout.
            if (getReadTimeout() > 0) request.timeout(Duration.ofMillis(getReadTimeout()));
            for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
                if (header.getKey() == null || SET_BY_CLIENT.contains(header.getKey().toLowerCase())) continue;
                for (String value : header.getValue()) request.header(header.getKey(), value);
            }
            request.method(method, doOutput ? HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()) : HttpRequest.BodyPublishers.noBody());
            try {
                response = (getInstanceFollowRedirects() ? FOLLOWING : NOT_FOLLOWING).send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            } catch (HttpTimeoutException e) {
                throw new SocketTimeoutException(e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted");
            }
            connected = true;
            responseCode = response.statusCode();
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return responseCode;
        }

        @Override
        public String getResponseMessage() throws IOException {
            connect();
            // This gives only "OK" below 400 and "Error" from 400 up; Android's gives the reason
            // phrase of the server's status line.
            return responseCode < 400 ? "OK" : "Error";
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (responseCode >= 400) throw new FileNotFoundException(url.toString());
            return new ByteArrayInputStream(response.body());
        }

        @Override
        public InputStream getErrorStream() {
            return response != null && responseCode >= 400 ? new ByteArrayInputStream(response.body()) : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            try {
                connect();
            } catch (IOException e) {
                return Map.of();
            }
            Map<String, List<String>> fields = new LinkedHashMap<>();
            fields.put(null, List.of("HTTP/1.1 " + responseCode));
            fields.putAll(response.headers().map());
            return fields;
        }

        @Override
        public String getHeaderField(String name) {
            return name == null ? getHeaderField(0) : getHeaderFields().isEmpty() ? null : response.headers().firstValue(name).orElse(null);
        }

        @Override
        public String getHeaderFieldKey(int n) {
            List<String> keys = new ArrayList<>(getHeaderFields().keySet());
            return n < keys.size() ? keys.get(n) : null;
        }

        @Override
        public String getHeaderField(int n) {
            List<List<String>> values = new ArrayList<>(getHeaderFields().values());
            return n < values.size() ? values.get(n).get(0) : null;
        }

        /**
         * This does nothing; Android's closes the connection or returns it to its pool.
         */
        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
