package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.httpproxy.HttpProxy;
import com.garnetor.wasp.tools.httpproxy.HttpProxyListener;
import com.garnetor.wasp.tools.httpproxyimpl.HttpProxyFactoryImpl;

/**
 * The HTTP proxy of the spy panel: reports every relayed call to its listener while started.
 */
class SpyProxy {
    private HttpProxy proxy;

    /**
     * The port goes to the factory and the host is set afterwards. The listener is added once and
     * never removed, so it outlives any stop and start.
     */
    SpyProxy(HttpProxyListener listener, String host, int port) {
        proxy = HttpProxyFactoryImpl.create(null, port, true);
        proxy.setProxyHost(host);
        proxy.addProxyListener(listener);
    }

    /** Takes effect at the next start. */
    void setPort(int port) {
        proxy.setProxyPort(port);
    }

    int getPort() {
        return proxy.getProxyPort();
    }

    String getHost() {
        return proxy.getProxyHost();
    }

    void start() {
        proxy.startHTTPProxy();
    }

    void stop() {
        proxy.stopHTTPProxy();
    }
}
