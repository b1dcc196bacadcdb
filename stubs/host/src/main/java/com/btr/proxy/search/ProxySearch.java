package com.btr.proxy.search;

import java.net.ProxySelector;

/**
 * Stand-in for the proxy search library under its original package, which no registry serves.
 * It hands on to the served fork of the same library.
 */
public class ProxySearch {

    private final com.github.markusbernhardt.proxy.ProxySearch search;

    private ProxySearch(com.github.markusbernhardt.proxy.ProxySearch search) {
        this.search = search;
    }

    public static ProxySearch getDefaultProxySearch() {
        return new ProxySearch(com.github.markusbernhardt.proxy.ProxySearch.getDefaultProxySearch());
    }

    /**
     * @return the selector of the first search strategy that finds a proxy setting, or null
     */
    public ProxySelector getProxySelector() {
        return search.getProxySelector();
    }
}
