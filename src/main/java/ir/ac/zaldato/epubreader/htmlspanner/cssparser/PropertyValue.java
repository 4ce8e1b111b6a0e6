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
        // Each character is folded as equalsIgnoreCase compares it, so equal pairs hash alike.
        String text = toString();
        int hash = 0;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)))
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(text.codePointAt(i)));
        return hash;
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }
}
