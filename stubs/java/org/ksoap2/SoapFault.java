// Stand-in for the ksoap2 library (org.ksoap2): a SOAP Fault found in a response body.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public SoapFault(String code, String reason) {
        super(code + ": " + reason);
    }
}
