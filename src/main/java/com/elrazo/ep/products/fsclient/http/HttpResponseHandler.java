/*
 * Interprets the server's reply to a request already prepared by an HttpRequester. The constructor
 * reads the HTTP status, which sends a pending request, and rejects anything other than 200.
 * parseResponse must run next, because it builds the DOM document that every getter reads. The
 * reply is XML whose root holds a Code element, a Message element and, for listings, a File_List
 * of File elements with Attr children. handleResponse turns a Code other than SUCCESS into an
 * exception carrying the Message text.
 */
package com.elrazo.ep.products.fsclient.http;

import com.elrazo.ep.products.fileserver.http.protocol.HttpFileServerProtocol;
import com.elrazo.ep.products.fileserver.http.protocol.HttpFileServerResponseElements;
import com.elrazo.ep.products.fsclient.RemoteFile;
import com.elrazo.ep.products.fsclient.exception.FileTransferException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HttpResponseHandler implements HttpFileServerProtocol, HttpFileServerResponseElements
{
	private HttpRequester httpRequester;
	/**
	 * Parsed reply; null until parseResponse succeeds, so the getters need that call first.
	 */
	private Document document;
	private String code;
	private String message;

	public HttpResponseHandler(HttpRequester httpRequester) throws FileTransferException
	{
		this.httpRequester = httpRequester;
		// Reading the status sends the request if it has not gone out yet; a non-200 status aborts
		// before any body is parsed.
		if (this.httpRequester.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			throw new FileTransferException("Unable to perform requested operation. " +
					"Message from FileServer [" + this.httpRequester.getResponseMessage() + "]");
		}
	}

	public void parseResponse() throws FileTransferException
	{
		try
		{
			InputStream resStream = this.httpRequester.getInputStream();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the server response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			// Parsing consumes the connection's input stream, so it can be done once per request.
			document = documentBuilder.parse(resStream);
			code = getResponseCode();
			message = getResponseMessage();
		}
		catch (IOException ioe)
		{
			throw new FileTransferException(ioe);
		}
		catch (ParserConfigurationException e)
		{
			throw new FileTransferException(e);
		}
		catch (SAXException e)
		{
			throw new FileTransferException(e);
		}
	}

	public void handleResponse() throws FileTransferException
	{
		String responseCode = getResponseCode();
		// The comparison ignores case but not whitespace; getElementValue does not trim, so Code
		// text " SUCCESS" counts as a failure.
		if (!responseCode.equalsIgnoreCase("SUCCESS"))
		{
			String errorMessage = getResponseErrorMessage();
			throw new FileTransferException("Message from FileServer: " + errorMessage);
		}
	}

	public String getResponseCode()
	{
		// getChildElement searches all descendants, so the first Code element anywhere under the
		// root is used.
		Element codeElement = getChildElement(document.getDocumentElement(), "Code");
		return getElementValue(codeElement);
	}

	public String getResponseMessage()
	{
		Element messageElement = getChildElement(document.getDocumentElement(), "Message");
		return getElementValue(messageElement);
	}

	public String getResponseErrorMessage()
	{
		return getResponseMessage();
	}

	public String[] getFilenameList()
	{
		List fileList = new ArrayList();
		Element messageElement = getChildElement(document.getDocumentElement(), "Message");
		Element fileListElement = getChildElement(messageElement, "File_List");
		// Collects the name attribute of every File under File_List; a File without one
		// contributes an empty string, because DOM getAttribute returns "" for a missing
		// attribute.
		NodeList filesElementList = fileListElement.getElementsByTagName("File");
		if (filesElementList != null && filesElementList.getLength() > 0)
		{
			for (int i = 0; i < filesElementList.getLength(); i++)
			{
				Element fileElement = (Element) filesElementList.item(i);
				String fileName = fileElement.getAttribute("name");
				fileList.add(fileName);
			}
		}
		return (String[]) fileList.toArray(new String[fileList.size()]);
	}

	public RemoteFile[] getFileList()
	{
		List fileList = new ArrayList();
		Element messageElement = getChildElement(document.getDocumentElement(), "Message");
		Element fileListElement = getChildElement(messageElement, "File_List");
		NodeList filesElementList = fileListElement.getElementsByTagName("File");
		if (filesElementList != null && filesElementList.getLength() > 0)
		{
			for (int i = 0; i < filesElementList.getLength(); i++)
			{
				RemoteFile remoteFile = new RemoteFile();
				Element fileElement = (Element) filesElementList.item(i);
				remoteFile.setName(fileElement.getAttribute("name"));
				// Only Attr elements named length and isFile are used and others are ignored;
				// example: <Attr name="length" value="42"/> sets size 42, and isFile is true only
				// for the value "true" in any case.
				NodeList fileAttributes = fileElement.getElementsByTagName("Attr");
				for (int j = 0; j < fileAttributes.getLength(); j++)
				{
					Element fileAttrElement = (Element) fileAttributes.item(j);
					String name = fileAttrElement.getAttribute("name");
					String value = fileAttrElement.getAttribute("value");
					if (name.equals("length"))
					{
						// A non-numeric length throws NumberFormatException out of this method.
						remoteFile.setSize(Long.parseLong(value));
					}
					else if (name.equals("isFile"))
					{
						remoteFile.setFile(Boolean.valueOf(value));
					}
				}
				fileList.add(remoteFile);
			}
		}
		return (RemoteFile[]) fileList.toArray(new RemoteFile[fileList.size()]);
	}

	private String getElementValue(Element element)
	{
		String value = "";
		Node node = null;
		// Returns the first direct text child, untrimmed, or "" when there is none; text after an
		// embedded element or comment is ignored.
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			node = children.item(i);
			if (node.getNodeType() == Node.TEXT_NODE)
			{
				value = node.getNodeValue();
				break;
			}
		}
		return value;
	}

	private Element getChildElement(Element rootElement, String childName)
	{
		// getElementsByTagName matches descendants at any depth in document order; item(0) is null
		// when none match.
		NodeList nodeLst = rootElement.getElementsByTagName(childName);
		return (Element) nodeLst.item(0);
	}
}
