package com.talbeza.util.epub.preprocess;

/**
 * Font face type(SERIF, SANS_SERIF or DEFAULT) definition enumeration.
 */
public enum FontFaceType {
    DEFAULT("default"),
    SANS_SERIF("sans-serif"),
    SERIF("serif");
    
    private final String typeName;
    
    private FontFaceType(String typeName) {
        this.typeName = typeName;
    }
    
    @Override
    public String toString() {
        // Returns the lower-case type name, such as "sans-serif", not the constant name.
        return typeName;
    }
}
