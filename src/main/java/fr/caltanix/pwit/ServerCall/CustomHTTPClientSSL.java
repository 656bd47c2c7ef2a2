package fr.caltanix.pwit.ServerCall;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client that CustomHTTPClient sends its requests with.
 */
public class CustomHTTPClientSSL extends DefaultHttpClient {
}
