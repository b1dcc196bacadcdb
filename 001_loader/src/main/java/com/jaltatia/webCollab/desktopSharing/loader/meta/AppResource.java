package com.jaltatia.webCollab.desktopSharing.loader.meta;

/**
 * One jar of the application descriptor, named by its href relative to the descriptor's resource base URL.
 */
public class AppResource {

    private final String href;

    public AppResource(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppResource && href.equals(((AppResource) o).href);
    }

    @Override
    public int hashCode() {
        return href.hashCode();
    }

    @Override
    public String toString() {
        return "AppResource{href='" + href + "'}";
    }
}
