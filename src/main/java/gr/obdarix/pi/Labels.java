/*
 * Renders product labels as PDF through Apache FOP. The constructor configures FOP once: it routes
 * FOP messages to log4j, loads userconfig.xml and sets the font directory. writePDF then picks a
 * Label implementation from the label attribute, lets it build an XML document, serializes that
 * document to UTF-8 bytes, and runs the bytes with the label's XSL stylesheet through FOP, writing
 * the PDF to the caller's stream.
 */
package gr.obdarix.pi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.avalon.framework.logger.Log4JLogger;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Options;
import org.apache.fop.apps.XSLTInputHandler;
import org.apache.fop.configuration.Configuration;
import org.apache.fop.messaging.MessageHandler;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Labels implements PIConstants {
    private static final Logger logger = Logger.getLogger(Labels.class);
    private ProductInformer pi;

    Labels(ProductInformer pi) throws StoreException {
        this.pi = pi;
        initFOP();
    }

    /**
     * Resources are looked up relative to this class's package. The Options call loads
     * userconfig.xml into FOP's shared Configuration, and the font base directory is put there
     * only after that load.
     */
    private void initFOP() throws StoreException {
        InputStream config = null;
        try {
            logger.debug("useronfig: " + getClass().getResource("userconfig.xml"));
            logger.debug("fonts: " + getClass().getResource("fonts/"));
            Log4JLogger fopLogger = new Log4JLogger(logger);
            MessageHandler.setScreenLogger(fopLogger);
            config = getClass().getResourceAsStream("userconfig.xml");
            new Options(config);
            Configuration.put("fontBaseDir", getClass().getResource("fonts/").toString());
        } catch (FOPException e) {
            throw new StoreException(e);
        } finally {
            // The config stream is closed whether or not loading succeeded.
            Tools.closeQuietly(config);
        }
    }

    /**
     * Compares attribute ids with the ids of the "label4" and "label5" attributes: a "label4"
     * match gives LabelDouble, a "label5" match gives LabelSixfold, and any other attribute is
     * rejected with an exception.
     */
    Label getLabel(Attribute labelAttribute, String fopPath, int paper) throws StoreException {
        if (labelAttribute.getId() == pi.getAttributes().getAttribute("label4").getId())
            return new LabelDouble(pi, fopPath, paper);
        if (labelAttribute.getId() == pi.getAttributes().getAttribute("label5").getId())
            return new LabelSixfold(pi, fopPath, paper);
        throw new StoreException("THE ATTRIBUTE " + labelAttribute.getAttributeName() + " CANNOT BE USED AS A PRODUCT LABEL!");

    }

    /**
     * The output stream is written but not closed here; the caller owns it. Failures in rendering
     * are wrapped in StoreException after being logged.
     */
    public void writePDF(List products, Attribute att, OutputStream out, Store store, String fopPath, String serverUrl, int paper) throws StoreException {
        Label label = getLabel(att, fopPath, paper);
        Document xml = label.getLabelDocument(products, store, serverUrl);
        String xslFile = label.getXslFile();
        InputStream xslStream = null;

        try {
            // The whole document is serialized for this message on every call, because the
            // argument is built before the logger checks its level.
            logger.debug("XML::\n" + getDocumentAsString(xml));
            logger.debug("XSL: " + getClass().getResource(xslFile));

            // A relative path resolves against the package, so "labels/en_label4.xsl" is read from
            // gr/obdarix/pi/labels/en_label4.xsl on the classpath.
            xslStream = getClass().getResourceAsStream(xslFile);
            // The DOM is turned back into bytes because this FOP input handler takes InputSource
            // streams rather than a Document.
            XSLTInputHandler input = new XSLTInputHandler(new InputSource(new ByteArrayInputStream(getDocumentBytes(xml))), new InputSource(xslStream));

            Driver driver = new Driver();
            driver.setRenderer(Driver.RENDER_PDF);
            driver.setOutputStream(out);
            input.run(driver);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            Tools.closeQuietly(xslStream);
        }
    }

    /**
     * Uses the same transformer settings as getDocumentBytes but decodes the result back into a
     * string, for logging only.
     */
    private String getDocumentAsString(Document document) throws TransformerConfigurationException, TransformerFactoryConfigurationError, TransformerException,
            UnsupportedEncodingException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        // Xalan-specific output key that sets the indent width to four spaces.
        t.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "4");
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(document), new StreamResult(baos));
        return new String(baos.toByteArray(), "utf-8");
    }

    /**
     * Produces the XML as UTF-8 bytes, which matches the encoding declared in the output.
     */
    private byte[] getDocumentBytes(Document document) throws TransformerConfigurationException, TransformerException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "4");
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(document), new StreamResult(baos));
        return baos.toByteArray();
    }
}
