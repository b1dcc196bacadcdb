package com.jaltatia.webCollab.desktopSharing.loader.meta;

/**
 * An application descriptor that keeps the XML it was read from.
 */
public class XmlApplicationDescriptor extends ApplicationDescriptor {

    private final String xml;

    public XmlApplicationDescriptor(String xml, String resourceBaseUrl, String mainClass) {
        super(resourceBaseUrl, mainClass);
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }
}
