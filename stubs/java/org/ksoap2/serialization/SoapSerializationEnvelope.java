// Stand-in for the ksoap2 library (org.ksoap2.serialization): writes the request SoapObject into
// a SOAP 1.2 envelope and reads the response envelope back into SoapObjects and strings.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope {

    private static final String ENV = SoapEnvelope.ENV12;

    private SoapObject mBodyOut;
    private Object mBodyIn;

    /** version: SoapEnvelope.VER12, the only one written. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        mBodyOut = soapObject;
    }

    /**
     * The first child of the body's response element (for an .asmx method X, the XResult
     * element): a SoapObject when it has child elements, else its text. Null when there is none.
     */
    public Object getResponse() throws SoapFault {
        if (mBodyIn instanceof SoapFault) {
            throw (SoapFault) mBodyIn;
        }
        if (mBodyIn instanceof SoapObject && !((SoapObject) mBodyIn).mProperties.isEmpty()) {
            return ((SoapObject) mBodyIn).mProperties.get(0).mValue;
        }
        return null;
    }

    public void write(XmlSerializer s) throws IOException {
        s.startDocument("UTF-8", null);
        s.setPrefix("v", ENV);
        s.startTag(ENV, "Envelope");
        s.startTag(ENV, "Header");
        s.endTag(ENV, "Header");
        s.startTag(ENV, "Body");
        s.startTag(mBodyOut.mNamespace, mBodyOut.mName);
        for (PropertyInfo p : mBodyOut.mProperties) {
            String ns = p.mNamespace == null ? "" : p.mNamespace;
            s.startTag(ns, p.mName);
            if (p.mValue != null) {
                s.text(p.mValue.toString());
            }
            s.endTag(ns, p.mName);
        }
        s.endTag(mBodyOut.mNamespace, mBodyOut.mName);
        s.endTag(ENV, "Body");
        s.endTag(ENV, "Envelope");
        s.endDocument();
    }

    /** Reads a namespace-aware parser positioned before the Envelope start tag. */
    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        mBodyIn = null;
        while (p.nextTag() == XmlPullParser.START_TAG) {
            boolean body = ENV.equals(p.getNamespace()) && "Body".equals(p.getName());
            Object element = readElement(p);
            if (body && element instanceof SoapObject && !((SoapObject) element).mProperties.isEmpty()) {
                PropertyInfo first = ((SoapObject) element).mProperties.get(0);
                if (ENV.equals(first.mNamespace) && "Fault".equals(first.mName)) {
                    mBodyIn = readFault(first.mValue);
                } else {
                    mBodyIn = first.mValue;
                }
            }
        }
    }

    // Fault{Code={Value=...}; Reason={Text=...}}
    private static SoapFault readFault(Object fault) {
        String code = null;
        String reason = null;
        if (fault instanceof SoapObject) {
            Object c = ((SoapObject) fault).getValue("Code");
            Object r = ((SoapObject) fault).getValue("Reason");
            code = c instanceof SoapObject ? String.valueOf(((SoapObject) c).getValue("Value")) : String.valueOf(c);
            reason = r instanceof SoapObject ? String.valueOf(((SoapObject) r).getValue("Text")) : String.valueOf(r);
        }
        return new SoapFault(code, reason);
    }

    // The element at START_TAG up to its END_TAG: a SoapObject when it has child elements, else its text
    private static Object readElement(XmlPullParser p) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(p.getNamespace(), p.getName());
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = p.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                PropertyInfo child = new PropertyInfo();
                child.setNamespace(p.getNamespace());
                child.setName(p.getName());
                child.setValue(readElement(p));
                object.addProperty(child);
            } else if (event == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", p, null);
            }
        }
        return object.mProperties.isEmpty() ? text.toString() : object;
    }
}
