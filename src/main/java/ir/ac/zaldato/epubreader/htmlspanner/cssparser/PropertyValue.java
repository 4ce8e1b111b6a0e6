/*
 * Immutable pair of one CSS declaration's property name and its value, printed as "name: value".
 */
package ir.ac.zaldato.epubreader.htmlspanner.cssparser;

public final class PropertyValue {
    private String property;
    private String value;

    public PropertyValue(String property, String value) {
        this.property = property;
        this.value = value;
    }

    @Override
    public String toString() {
        return property + ": " + value;
    }

    @Override
    public boolean equals(Object object) {
        // Both parts are compared without regard to case, so "Color: RED" equals "color: red".
        return object instanceof PropertyValue &&
                ((PropertyValue) object).property.equalsIgnoreCase(property) &&
                ((PropertyValue) object).value.equalsIgnoreCase(value);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }
}
