// Stand-in for the ksoap2 library (org.ksoap2), which no registry serves: the SOAP version
// constant and the SOAP 1.2 envelope namespace.
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.2, the only version this stand-in writes and reads. */
    public static final int VER12 = 120;

    /** Namespace of the SOAP 1.2 Envelope, Header, Body and Fault elements. */
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
}
