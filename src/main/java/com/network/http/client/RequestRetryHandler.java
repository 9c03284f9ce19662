/*
 * Decides for Apache HttpClient whether a request that failed with an IOException is tried again.
 * A retry needs the attempt count to be within maxRetries and the exception to be either in the
 * retriable set or outside the non-retriable set. A retry sleeps retryIntervalMs first; a refusal
 * prints the stack trace. The two class sets are static, so every handler shares them.
 */
package com.network.http.client;

import android.os.SystemClock;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

class RequestRetryHandler implements HttpRequestRetryHandler {

    /**
     * Matched with isInstance, so subclasses of a listed class count too.
     */
    private static final HashSet<Class<?>> retriableExceptions = new HashSet<Class<?>>();
    private static final HashSet<Class<?>> nonRetriableExceptions = new HashSet<Class<?>>();
    private final int maxRetries;
    private final int retryIntervalMs;

    static {
        retriableExceptions.add(NoHttpResponseException.class);
        retriableExceptions.add(UnknownHostException.class);
        retriableExceptions.add(SocketException.class);
        nonRetriableExceptions.add(InterruptedIOException.class);
        nonRetriableExceptions.add(SSLException.class);
    }

    public RequestRetryHandler(int maxRetries, int retryIntervalMs) {
        this.maxRetries = maxRetries;
        this.retryIntervalMs = retryIntervalMs;
    }

    /**
     * Adds to the shared set, so it changes the decision for every handler instance.
     */
    static void registerRetriable(Class<?> exceptionClass) {
        retriableExceptions.add(exceptionClass);
    }

    @Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        Boolean sent = (Boolean) context.getAttribute("http.request_sent");
        boolean requestSent = sent != null && sent.booleanValue();
        // With maxRetries 3, failures on executions 1 to 3 may retry and the fourth does not. The
        // retriable set wins over the non-retriable one if both match, and an exception in neither
        // set is retried. SocketTimeoutException, a subclass of InterruptedIOException, is not
        // retried unless registered.
        boolean retry = executionCount <= this.maxRetries
                && ((matchesAny(retriableExceptions, exception) || !matchesAny(nonRetriableExceptions, exception)));
        // Without a request object in the context there is no retry, no sleep and no stack trace.
        if (retry && ((HttpUriRequest) context.getAttribute("http.request")) == null) {
            return false;
        }
        if (retry) {
            // SystemClock.sleep blocks the calling thread for the interval and ignores interrupts.
            SystemClock.sleep(this.retryIntervalMs);
        } else {
            exception.printStackTrace();
        }
        return retry;
    }

    /**
     * Returns true at the first class the exception is an instance of; an empty set gives false.
     */
    protected boolean matchesAny(HashSet<Class<?>> list, Throwable exception) {
        Iterator<Class<?>> it = list.iterator();

        Class<?> clazz;
        do {
            if (!it.hasNext()) {
                return false;
            }

            clazz = it.next();
        } while (!clazz.isInstance(exception));

        return true;
    }
}
