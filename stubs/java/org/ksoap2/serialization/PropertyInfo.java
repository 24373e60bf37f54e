// Stand-in for the ksoap2 library (org.ksoap2.serialization): one named, namespaced value of a
// SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {

    String mName;
    String mNamespace;
    Object mValue;

    public void setName(String name) {
        mName = name;
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }

    public void setValue(Object value) {
        mValue = value;
    }
}
