/*
 * Converts a package in the old two-file layout by reading its descriptor first and then grafting
 * config.xml content onto the parts it names. The config is parsed into a namespace-aware DOM.
 * Each named child of its root is matched to a part in the descriptor's target namespace, and that
 * entry's child elements become a new config of the part's configuration.
 */
package com.ixretia.wasp.dd.old;

import com.ixretia.wasp.dd.DeploymentDescriptorImpl;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds a descriptor of the current format from a package of the old format, whose package.xml
 * holds the parts and whose config.xml holds their configuration.
 */
public class ConfigConverter {

    /**
     * Reads the descriptor and adds to each configurable part the content of the config.xml entry
     * with the part's name, as one more config of its configuration.
     */
    public static DeploymentDescriptor configToDd(Builder builder, InputStream config, InputStream dd) throws DeploymentException {
        // Sets the builder to RESOLVE_NODEPS before reading; the mode stays set on the builder
        // after this method returns.
        builder.setResolvingMode(Builder.RESOLVE_NODEPS);
        DeploymentDescriptor descriptor = builder.read("http://wasp", dd);
        Document doc;
        // A parser setup, XML or I/O failure becomes a DeploymentException with the same message,
        // and the cause is kept.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(config);
        } catch (ParserConfigurationException e) {
            throw new DeploymentException("Can't read package configuration", e);
        } catch (SAXException e) {
            throw new DeploymentException("Can't read package configuration", e);
        } catch (IOException e) {
            throw new DeploymentException("Can't read package configuration", e);
        }
        // One holder is reused for every entry; decodeName fills its name field each time.
        DescriptorConverter.NameHolder name = new DescriptorConverter.NameHolder();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text, comments and elements without a name attribute are skipped.
            if (n.getNodeType() != Node.ELEMENT_NODE || !((Element) n).hasAttribute("name")) {
                continue;
            }
            DescriptorConverter.decodeName(((Element) n).getAttribute("name"), name);
            // The lookup uses the decoded name in the descriptor's target namespace.
            Object part = ((DeploymentDescriptorImpl) descriptor).getObjectByGivenQName(
                    new QName(descriptor.getTargetNamespace(), name.name), false);
            // When the result is not a configurable part with a configuration, the entry is
            // skipped and nothing is added.
            if (part instanceof ConfigurablePart && ((ConfigurablePart) part).getConfiguration() != null) {
                Configuration.Config partConfig = ((ConfigurablePart) part).getConfiguration().addConfig();
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.ELEMENT_NODE) {
                        // Only element children are copied; text between them is dropped.
                        partConfig.addElement((Element) c);
                    }
                }
            }
        }
        return descriptor;
    }
}
