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

/**
 * Wraps a DefaultHttpClient built with fixed settings and forwards every HttpClient call to it.
 */
public class AnalsiMyHttpClient implements HttpClient
{
	
    /**
     * 20 s connect and read timeouts, 8 KiB socket buffer, 60 connections in total and 20 per
     * route. Redirects are not followed, so a 3xx reaches the caller as a non-200 status. With
     * stale checking off, a pooled connection already closed by the server fails on its first use
     * instead of being tested first.
     */
    public static AnalsiMyHttpClient newInstance(String userAgent, Context context)
    {
        BasicHttpParams basichttpparams = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(basichttpparams, false);
        HttpConnectionParams.setConnectionTimeout(basichttpparams, 20000);
        HttpConnectionParams.setSoTimeout(basichttpparams, 20000);
        HttpConnectionParams.setSocketBufferSize(basichttpparams, 8192);
        ConnManagerParams.setMaxTotalConnections(basichttpparams, 60);
        ConnPerRouteBean connperroutebean = new ConnPerRouteBean(20);
        HttpHost httphost = new HttpHost("locahost", 80);
        // Sets 20 for this one route, the same limit every other route gets from the
        // ConnPerRouteBean(20) default.
        connperroutebean.setMaxForRoute(new HttpRoute(httphost), 20);
        ConnManagerParams.setMaxConnectionsPerRoute(basichttpparams, connperroutebean);
        HttpClientParams.setRedirecting(basichttpparams, false);
        HttpProtocolParams.setUserAgent(basichttpparams, userAgent);
        return new AnalsiMyHttpClient(basichttpparams);
    }

    public static AnalsiMyHttpClient newInstance(Context context)
    {
        // Builds a client with no user agent set.
        return newInstance(null, context);
    }

    /**
     * Private Constructor. use newInstance  to create a new object.
     * @param httpparams
     */
    private AnalsiMyHttpClient(HttpParams httpparams)
    {
        // A thread-safe pool, so the connection limits set in newInstance apply and requests can
        // run at the same time.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpparams, schemeRegistry), httpparams);
    }

    /**
     * from a saved cookie jar.
     * @param cookiestore
     */
    public void loadCookies(CookieStore cookiestore)
    {
        // Records that a caller-supplied cookie store replaced the client's own.
        mLoadCooies = true;
        httpClient.setCookieStore(cookiestore);
    }

    public boolean isLoadOwnCookies()
    {
        return mLoadCooies;
    }

    /**
     * Only calls the superclass and does not close connections. shutdown does that.
     */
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
        // Releases the pooled connections. Send no further requests through this client
        // afterwards.
        getConnectionManager().shutdown();
    }

    public void useProxyConnection(HttpHost httphost)
    {
        // Routes every later request through httphost until useDefaultConnection removes the
        // parameter.
        httpClient.getParams().setParameter("http.route.default-proxy", httphost);
    }

    public void useDefaultConnection()
    {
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

    public HttpResponse execute(HttpUriRequest httpurirequest)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httpurirequest);
    }

    public HttpResponse execute(HttpUriRequest httpurirequest, HttpContext httpcontext)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httpurirequest, httpcontext);
    }

    public HttpResponse execute(HttpHost httphost, HttpRequest httprequest)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httphost, httprequest);
    }

    public HttpResponse execute(HttpHost httphost, HttpRequest httprequest, HttpContext httpcontext)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httphost, httprequest, httpcontext);
    }

    public Object execute(HttpUriRequest httpurirequest, ResponseHandler responsehandler)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httpurirequest, responsehandler);
    }

    public Object execute(HttpUriRequest httpurirequest, ResponseHandler responsehandler, HttpContext httpcontext)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httpurirequest, responsehandler, httpcontext);
    }

    public Object execute(HttpHost httphost, HttpRequest httprequest, ResponseHandler responsehandler)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httphost, httprequest, responsehandler);
    }

    public Object execute(HttpHost httphost, HttpRequest httprequest, ResponseHandler responsehandler, HttpContext httpcontext)
        throws IOException, ClientProtocolException
    {
        return httpClient.execute(httphost, httprequest, responsehandler, httpcontext);
    }
    
	//--------------------------------------------- private data ---------------------------------------------------//    

    private boolean mLoadCooies;
    private DefaultHttpClient httpClient;

}
