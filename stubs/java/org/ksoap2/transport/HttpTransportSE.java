// Stand-in for the ksoap2 library (org.ksoap2.transport): posts a SOAP 1.2 envelope over
// HttpURLConnection and parses the answer into the envelope.
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

    private final String mUrl;
    private final int mTimeout;

    /** timeout in ms, for connecting and for reading. */
    public HttpTransportSE(String url, int timeout) {
        mUrl = url;
        mTimeout = timeout;
    }

    /**
     * POSTs the envelope with the action in the Content-Type (SOAP 1.2) and in a SOAPAction
     * header. An error status whose body is not a SOAP envelope throws IOException.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(body, "UTF-8");
        envelope.write(serializer);
        byte[] request = body.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                envelope.parse(parser);
            } catch (XmlPullParserException e) {
                if (status >= 400) {
                    throw new IOException("HTTP " + status);
                }
                throw e;
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
