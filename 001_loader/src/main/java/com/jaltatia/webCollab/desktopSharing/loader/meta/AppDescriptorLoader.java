/*
 * Turns JNLP XML into an XmlApplicationDescriptor that keeps the XML text, read from a cached
 * file, fetched over HTTP, or fetched and then saved through ApplicationCache. All three routes
 * end in parse, which checks that the root element is jnlp and takes the codebase and the main
 * class of the first applet-desc. It then adds one AppResource per jar element in document order
 * and copies that applet-desc's params. A descriptor with no applet-desc gets an empty main class
 * and no params.
 */
package com.jaltatia.webCollab.desktopSharing.loader.meta;

import com.jaltatia.webCollab.desktopSharing.loader.cache.ApplicationCache;
import com.jaltatia.webCollab.desktopSharing.loader.exception.AppDescriptorException;
import com.jaltatia.webCollab.desktopSharing.loader.transport.HttpHelper;
import com.jaltatia.webCollab.desktopSharing.loader.transport.HttpRequestVO;
import com.jaltatia.webCollab.desktopSharing.loader.transport.MemoryInputStreamWorker;
import com.jaltatia.webCollab.desktopSharing.loader.util.ResourceHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads JNLP descriptors: {@code <jnlp codebase="resource base URL">} with {@code <resources><jar href="..."/></resources>}
 * and {@code <applet-desc main-class="..."><param name="..." value="..."/></applet-desc>}.
 */
public class AppDescriptorLoader {

    /**
     * Reads the descriptor cached in the given file.
     */
    public static XmlApplicationDescriptor loadDescriptor(File file) throws AppDescriptorException {
        try {
            // Only a read failure is wrapped here; a parse failure already arrives as
            // AppDescriptorException.
            return parse(ResourceHelper.readFileAsString(file));
        } catch (IOException e) {
            throw new AppDescriptorException("Could not read application descriptor: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Fetches the descriptor from the given url.
     */
    public static XmlApplicationDescriptor loadDescriptor(String url) throws AppDescriptorException, IOException {
        // Transport failures leave as IOException, separate from AppDescriptorException, so
        // callers can tell a network problem from a bad descriptor.
        return parse(HttpHelper.performGet(new HttpRequestVO<String>(url, new MemoryInputStreamWorker())));
    }

    /**
     * Fetches the descriptor from the given url and saves it into the cache.
     */
    public static XmlApplicationDescriptor downloadDescriptor(String url) throws AppDescriptorException, IOException {
        // Saving comes after parsing, so a malformed descriptor throws before it can replace the
        // cached one.
        XmlApplicationDescriptor desc = loadDescriptor(url);
        ApplicationCache.getInstance().saveApplicationDescriptor(desc);
        return desc;
    }

    private static XmlApplicationDescriptor parse(String xml) throws AppDescriptorException {
        Element jnlp;
        try {
            // Any failure, a document that is not well formed included, becomes
            // AppDescriptorException; the tests expect this for "<jnlp><resources>".
            jnlp = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new AppDescriptorException("Could not parse application descriptor", e);
        }
        // A well-formed document with another root, such as "<html/>", is rejected here.
        if (!jnlp.getTagName().equals("jnlp")) {
            throw new AppDescriptorException("Not a JNLP descriptor, root element: " + jnlp.getTagName());
        }

        NodeList applets = jnlp.getElementsByTagName("applet-desc");
        // getElementsByTagName searches all descendants, so a nested applet-desc is found too; any
        // after the first are ignored.
        Element applet = applets.getLength() > 0 ? (Element) applets.item(0) : null;

        // By DOM rules getAttribute gives "" for a missing attribute, so the base URL and main
        // class are never null, which ApplicationDescriptor.equals relies on.
        XmlApplicationDescriptor desc = new XmlApplicationDescriptor(xml, jnlp.getAttribute("codebase"),
                applet != null ? applet.getAttribute("main-class") : "");

        // Jars are taken from anywhere under the root, not only from resources, and a repeated
        // href is added twice.
        NodeList jars = jnlp.getElementsByTagName("jar");
        for (int i = 0; i < jars.getLength(); i++) {
            desc.getResources().add(new AppResource(((Element) jars.item(i)).getAttribute("href")));
        }

        if (applet != null) {
            NodeList params = applet.getElementsByTagName("param");
            for (int i = 0; i < params.getLength(); i++) {
                Element param = (Element) params.item(i);
                // A repeated name overwrites the earlier value but keeps its first position in the
                // LinkedHashMap.
                desc.getParams().put(param.getAttribute("name"), param.getAttribute("value"));
            }
        }
        return desc;
    }
}
