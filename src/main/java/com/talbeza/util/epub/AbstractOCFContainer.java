/*
 * Reads the container's META-INF/container.xml to find its package documents and hands out one
 * publication per root file. createRootFileList parses that file once through openContent and SAX,
 * and every public method calls it first. Each root file builds its publication lazily through the
 * overridable createEPUBPublication and keeps it. A build that throws IOException is not cached:
 * callers get null, or the entry is skipped.
 */
package com.talbeza.util.epub;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractOCFContainer implements OCFContainer{

    public static final String CONTAINER_XMLNS =
            "urn:oasis:names:tc:opendocument:xmlns:container";

    private final class RootFile{

        public final String id,rootFilePath;

        private EPUBPublication publication;
        public RootFile(String id, String rootFilePath) {
            this.id = id;
            this.rootFilePath = rootFilePath;
        }
        public EPUBPublication getEPUBPublication() throws IOException{
            if(publication == null){
                publication = createEPUBPublication(rootFilePath);
            }
            return publication;
        }
    }

    /**
     * Null until the first createRootFileList call; afterwards the list is reused, even if parsing
     * stopped early, keeping the entries added before that point.
     */
    private List<RootFile> mRootFiles = null;

    protected void createRootFileList() {
        if(mRootFiles != null){
            return;
        }
        mRootFiles = new ArrayList<RootFile>();
        // The stream is closed by try-with-resources whether parsing ends normally or fails.
        try(InputStream is = openContent("META-INF/container.xml")){
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness is needed so uri and localName are filled in for the check in
            // startElement.
            factory.setNamespaceAware(true);
            final SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(is, new DefaultHandler(){
                // 外部エンティティは読み込まずに空として扱う
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                        throws IOException, SAXException {
                    // Every external entity resolves to empty input, so nothing outside
                    // container.xml is read.
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    if(uri.equals(CONTAINER_XMLNS) && localName.equals("rootfile")){
                        String fullPath = attributes.getValue("full-path");
                        String mt = attributes.getValue("media-type");
                        // An entry is kept only if it has both attributes and the package media
                        // type; for example, a rootfile with media type application/pdf is
                        // ignored.
                        if(fullPath != null && mt != null &&
                                mt.equals("application/oebps-package+xml")){
                            // The id comes from xml:id and is null when absent. Such an entry can
                            // still be the default publication but cannot be selected by id.
                            String id = attributes.getValue("http://www.w3.org/XML/1998/namespace",
                                    "id");
                            mRootFiles.add(new RootFile(id, fullPath));
                        }
                    }
                }
            });
        }catch(SAXException e){
        }catch(ParserConfigurationException e){
            // A parser that cannot be configured is treated as fatal and rethrown as an Error.
            throw new Error(e);
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    @Override
    public EPUBPublication getEPUBPublication() {
        createRootFileList();
        if(mRootFiles.isEmpty()){
            return null;
        }
        try {
            // The first root file in document order is the default publication.
            return mRootFiles.get(0).getEPUBPublication();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public EPUBPublication getEPUBPublication(String id) {
        createRootFileList();
        for(RootFile file : mRootFiles){
            // id must be non-null and is matched case-sensitively; when several entries share an
            // id, the first one wins.
            if(id.equals(file.id)){
                try {
                    return file.getEPUBPublication();
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public EPUBPublication[] getEPUBPublications() {
        createRootFileList();
        List<EPUBPublication> publications =
            new ArrayList<EPUBPublication>(mRootFiles.size());
        // A root file whose build throws IOException is left out, so the array may be shorter than
        // the list.
        for(RootFile file : mRootFiles){
            try {
                publications.add(file.getEPUBPublication());
            } catch (IOException e) {
            }
        }
        return publications.toArray(new EPUBPublication[publications.size()]);
    }

    protected EPUBPublication createEPUBPublication(String rootFilePath)
            throws IOException {
        return new EPUBPublicationImpl(this, rootFilePath);
    }

    @Override
    public String[] getIDList() {
        createRootFileList();
        List<String> previewIDList = new ArrayList<String>();
        for(RootFile file : mRootFiles){
            // Entries without xml:id are omitted, so the result may be shorter than the number of
            // root files.
            if(file.id != null){
                previewIDList.add(file.id);
            }
        }
        return previewIDList.toArray(new String[0]);
    }

}
