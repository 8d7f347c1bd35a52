/*
 * Wraps a DefaultHttpClient that uses a thread-safe connection pool configured once by
 * newInstance, and passes every HttpClient call to it unchanged. On top of that it can switch a
 * default proxy on and off and load a cookie store, with a flag recording that cookies were
 * loaded. Proxy and cookie changes live in the wrapped client's parameters and state, so they
 * affect every later request on this instance.
 */
package com.lordalia.analysis.net.impl;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class AnalsiMyHttpClient implements HttpClient
{
	
    /**
     * Connect and read timeouts are both 20000 ms and socket buffers are 8192 bytes. The pool
     * allows 60 connections in total and 20 per route. Stale-connection checking is off, so a
     * pooled connection the server has closed only shows up when a request on it fails. Redirects
     * are not followed, so a 3xx response reaches the caller as it is.
     */
    public static AnalsiMyHttpClient newInstance(String userAgent, Context context)
    {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        ConnManagerParams.setMaxTotalConnections(httpParams, 60);
        ConnPerRouteBean connPerRouteBean = new ConnPerRouteBean(20);
        HttpHost httpHost = new HttpHost("locahost", 80);
        connPerRouteBean.setMaxForRoute(new HttpRoute(httpHost), 20);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRouteBean);
        HttpClientParams.setRedirecting(httpParams, false);
        HttpProtocolParams.setUserAgent(httpParams, userAgent);
        return new AnalsiMyHttpClient(httpParams);
    }

    /**
     * Leaves the user agent parameter null. Requests from AnalsiApiTask carry a User-Agent header
     * copied from AnalysiApiContext instead.
     */
    public static AnalsiMyHttpClient newInstance(Context context)
    {
        return newInstance(null, context);
    }

    /**
     * Private Constructor. use newInstance  to create a new object.
     * @param httpParams
     */
    private AnalsiMyHttpClient(HttpParams httpParams)
    {
        // A thread-safe pool, so the connection limits set in newInstance apply and requests can
        // run at the same time.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only http and https are registered, with default ports 80 and 443. A request using any
        // other scheme cannot be routed.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);
    }

    /**
     * from a saved cookie jar.
     * @param cookieStore
     */
    public void loadCookies(CookieStore cookieStore)
    {
        // The flag is set here and cleared nowhere, so isLoadOwnCookies stays true even if another
        // store is loaded later.
        mLoadCooies = true;
        httpClient.setCookieStore(cookieStore);
    }

    public boolean isLoadOwnCookies()
    {
        return mLoadCooies;
    }

    @Override
    protected void finalize() 
    {
        try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }

    /**
     * shut down all connection to release the resource
     */
    public void shutdown()
    {
        // Shuts down the connection manager, releasing every pooled connection this instance
        // holds.
        getConnectionManager().shutdown();
    }

    public void useProxyConnection(HttpHost httpHost)
    {
        // Routes every later request through httpHost until useDefaultConnection removes the
        // parameter.
        httpClient.getParams().setParameter("http.route.default-proxy", httpHost);
    }

    public void useDefaultConnection()
    {
        // Removing the parameter sends later requests over direct connections again.
        httpClient.getParams().removeParameter("http.route.default-proxy");
    }

	//-----------------------The DefaultHttpClient implements the HttpClient:--------------------------//
	
    public HttpParams getParams()
    {
        return httpClient.getParams();
    }

    public ClientConnectionManager getConnectionManager()
    {
        return httpClient.getConnectionManager();
    }

    public HttpResponse execute(HttpUriRequest request)
        throws IOException, ClientProtocolException
    {
        // Each execute overload passes its arguments straight to the wrapped client. The
        // ResponseHandler forms return Object because the handler is used as a raw type.
        return httpClient.execute(request);
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(request, context);
    }

    public HttpResponse execute(HttpHost httpHost, HttpRequest request)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httpHost, request);
    }

    public HttpResponse execute(HttpHost httpHost, HttpRequest request, HttpContext context)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httpHost, request, context);
    }

    public Object execute(HttpUriRequest request, ResponseHandler responseHandler)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(request, responseHandler);
    }

    public Object execute(HttpUriRequest request, ResponseHandler responseHandler, HttpContext context)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(request, responseHandler, context);
    }

    public Object execute(HttpHost httpHost, HttpRequest request, ResponseHandler responseHandler)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httpHost, request, responseHandler);
    }

    public Object execute(HttpHost httpHost, HttpRequest request, ResponseHandler responseHandler, HttpContext context)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httpHost, request, responseHandler, context);
    }
    
	//--------------------------------------------- private data ---------------------------------------------------//    

    private boolean mLoadCooies;
    /**
     * Created in the constructor and never replaced. Every request and setting on this instance
     * goes through it.
     */
    private DefaultHttpClient httpClient;

}
