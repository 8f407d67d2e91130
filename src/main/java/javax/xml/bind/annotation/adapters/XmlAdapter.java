package javax.xml.bind.annotation.adapters;

import javax.xml.datatype.DatatypeConfigurationException;

/**
 * Converts between a value type and a bound type. Only marshal declares a checked datatype
 * configuration failure.
 */
public abstract class XmlAdapter<ValueType,BoundType> {

    /**
     * Do-nothing constructor for the derived classes.
     */
    protected XmlAdapter() {}

    public abstract BoundType unmarshal( ValueType v ) ;

    public abstract ValueType marshal( BoundType v ) throws javax.xml.datatype.DatatypeConfigurationException;
}
