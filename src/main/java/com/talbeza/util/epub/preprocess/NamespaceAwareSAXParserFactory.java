/*
 * Installs itself as the JVM-wide SAXParserFactory through the system property, while each
 * instance delegates to the factory configured before load ran, with namespace awareness forced
 * on. SAXParserFactory.newInstance yields this class only after load has run. Features, validation
 * and parser creation all pass through to the delegate.
 */
package com.talbeza.util.epub.preprocess;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
    
    private static final String CLASS_NAME = NamespaceAwareSAXParserFactory.class.getName();
    private static final String SAX_PARSER_FACTORY = "javax.xml.parsers.SAXParserFactory";
    
    /**
     * Holds the property value seen by load, or null if it was unset; a null value clears the
     * property while a delegate is built, so newInstance uses the platform default.
     */
    private static String mDefaultSAXParserFactory;
    
    public static void load() {
        // このクラスを既定の SAXParserFactory として登録し、それまでの設定を保持する
        mDefaultSAXParserFactory = setSAXParserFactory(CLASS_NAME);
    }
    
    private SAXParserFactory mSAXParserFactory;

    public NamespaceAwareSAXParserFactory() {
        // The property is JVM-global, so it is switched to the earlier factory, used and restored
        // under the class lock; without the switch, newInstance would construct this class again.
        synchronized (NamespaceAwareSAXParserFactory.class) {
            String currentSAXParserFactory = setSAXParserFactory(mDefaultSAXParserFactory);
            mSAXParserFactory = SAXParserFactory.newInstance();
            mSAXParserFactory.setNamespaceAware(true);
            setSAXParserFactory(currentSAXParserFactory);
        }
    }
    
    /**
     * Returns the previous value so the caller can restore it.
     */
    private static String setSAXParserFactory(String newSAXParserFactory) {
        String currentSAXParserFactory = System.getProperty(SAX_PARSER_FACTORY);
        if (newSAXParserFactory == null) System.clearProperty(SAX_PARSER_FACTORY);
        else System.setProperty(SAX_PARSER_FACTORY, newSAXParserFactory);
        return currentSAXParserFactory;
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Validation set on this factory reaches the delegate; namespace awareness stays on.
        mSAXParserFactory.setValidating(isValidating());
        return mSAXParserFactory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {

        mSAXParserFactory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {

        return mSAXParserFactory.getFeature(name);
    }
}
