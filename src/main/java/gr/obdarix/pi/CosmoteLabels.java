/*
 * Renders product labels to PDF with FOP. A Label object builds an XML document for the products;
 * that document is serialized to UTF-8 bytes and transformed with the label's XSL resource, and
 * the output goes to the caller's stream. Building an instance first sets up FOP's logging, user
 * configuration and font directory from resources beside this class. Those settings live in FOP's
 * static configuration and are therefore shared by the whole process.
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

public class CosmoteLabels implements PIConstants {

	private static final Logger logger = Logger.getLogger(CosmoteLabels.class);
	private ProductInformer pi;

	CosmoteLabels(ProductInformer pi) throws StoreException {
		this.pi = pi;
		initFOP();
	}

	/**
	 * The config stream is closed in finally whether or not FOP accepts it, and a FOPException
	 * becomes a StoreException.
	 */
	private void initFOP() throws StoreException {
		InputStream config = null;
		try {
			logger.debug("useronfig: " + getClass().getResource("userconfig.xml"));
			logger.debug("fonts: " + getClass().getResource("fonts/"));
			Log4JLogger fopLogger = new Log4JLogger(logger);
			MessageHandler.setScreenLogger(fopLogger);
			config = getClass().getResourceAsStream("userconfig.xml");
			// The Options object is not kept; only its construction from the stream is needed
			// here.
			new Options(config);
			Configuration.put("fontBaseDir", getClass().getResource("fonts/").toString());
		} catch (FOPException ex) {
			throw new StoreException(ex);
		} finally {
			Tools.closeQuietly(config);
		}
	}

	/**
	 * Only the attribute whose id equals that of the attribute named label5 yields a label. Any
	 * other attribute is rejected with a StoreException.
	 */
	Label getCosmoteLabel(Attribute labelAttribute, String fopPath, int paper) throws StoreException {
		if (labelAttribute.getId() == pi.getAttributes().getAttribute("label5").getId()) {
			return new LabelCosmote(pi, fopPath, paper);
		}
		throw new StoreException("THE ATTRIBUTE " + labelAttribute.getAttributeName() + " CANNOT BE USED AS A PRODUCT LABEL!");
	}

	/**
	 * The caller owns out, and it is not closed here; only the XSL stream is. Any failure during
	 * the transformation is logged and wrapped in StoreException.
	 */
	public void writePDF(List products, Attribute att, OutputStream out, Store store, String fopPath, String serverUrl, int paper) throws StoreException {
		Label label = getCosmoteLabel(att, fopPath, paper);
		Document xml = label.getCosmoteLabelDocument(products, store, serverUrl);
		logger.debug("PAPER: " + paper);
		String xslFile = label.getXslFile();
		InputStream xsl = null;
		try {
			logger.debug("XML::\n" + getDocumentAsString(xml));
			logger.debug("XSL: " + getClass().getResource(xslFile));
			xsl = getClass().getResourceAsStream(xslFile);
			// The document is serialized to bytes and parsed again by the handler, which is given
			// InputSources here rather than the DOM.
			XSLTInputHandler input = new XSLTInputHandler(new InputSource(new ByteArrayInputStream(getDocumentBytes(xml))), new InputSource(xsl));
			Driver driver = new Driver();
			driver.setRenderer(1);
			driver.setOutputStream(out);
			input.run(driver);
		} catch (Exception ex) {
			logger.error(ex);
			throw new StoreException(ex);
		} finally {
			Tools.closeQuietly(xsl);
		}
	}

	/**
	 * Uses the same output settings as getDocumentBytes and decodes the bytes back to text with
	 * the matching UTF-8 charset. It serves only the debug log.
	 */
	private String getDocumentAsString(Document document) throws TransformerConfigurationException, TransformerFactoryConfigurationError, TransformerException, UnsupportedEncodingException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "4");
		t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
		t.transform(new DOMSource(document), new StreamResult(baos));
		String outXML = new String(baos.toByteArray(), "utf-8");
		return outXML;
	}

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
