// Stand-in for the ksoap2 library (org.ksoap2.serialization): an element with ordered child
// properties, used for the request method and for parsed response elements.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String mNamespace;
    final String mName;
    final List<PropertyInfo> mProperties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    public void addProperty(PropertyInfo propertyInfo) {
        mProperties.add(propertyInfo);
    }

    // Value of the first child with this name, or null
    Object getValue(String name) {
        for (PropertyInfo p : mProperties) {
            if (p.mName.equals(name)) {
                return p.mValue;
            }
        }
        return null;
    }

    /**
     * name{child=value; child=value; }, nested for child elements, e.g.
     * Result{Item=Item{Url=https://a; Title=b; }; }
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mName).append('{');
        for (PropertyInfo p : mProperties) {
            sb.append(p.mName).append('=').append(p.mValue).append("; ");
        }
        return sb.append('}').toString();
    }
}
