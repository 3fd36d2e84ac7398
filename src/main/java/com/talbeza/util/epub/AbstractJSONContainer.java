/*
 * Resolves publications from JSON pack documents, caching only the most recently requested id. A
 * request for a different id replaces the cached RootFile. The publication itself is built lazily
 * through the overridable createEPUBPublication and kept until another id is requested.
 */
package com.talbeza.util.epub;

import java.io.IOException;

/**
 * "pack.json"形式のドキュメントを変換した場合のOCFContainerの実装です。
 *
 */

public abstract class AbstractJSONContainer implements OCFContainer {

    private static final String DEFAULT_ROOT_FILE_ID = "configuration";
    private static final String DEFAULT_ROOT_FILE_PATH_SUFFIX = "_pack.json";

    private final class RootFile{

        public final String id;
        public final String rootFilePath;

        private EPUBPublication publication;
        public RootFile(String id, String rootFilePath) {
            this.id = id;
            this.rootFilePath = rootFilePath;
        }
        /**
         * Builds the publication on the first call only; if creation throws, publication stays
         * null, so the next call tries again.
         */
        public EPUBPublication getEPUBPublication() throws IOException{
            if(publication == null){
                publication = createEPUBPublication(id, rootFilePath);
            }
            return publication;
        }
    }
    private RootFile mRootFile = null;

    public AbstractJSONContainer(){
        mRootFilePath = null;
    }

    public AbstractJSONContainer(String path){
        mRootFilePath = path;
    }

    /**
     * Null with the no-argument constructor, in which case each id gets its own path; otherwise
     * every id shares this path.
     */
    private final String mRootFilePath;
    @Override
    public EPUBPublication getEPUBPublication() {
        // Uses the id "configuration", which without a fixed path resolves to
        // "configuration_pack.json".
        return getEPUBPublication(DEFAULT_ROOT_FILE_ID);
    }

    @Override
    public EPUBPublication getEPUBPublication(String id) {
        if(id == null){
            return null;
        }
        String cacheId = null;
        if(mRootFile != null){
            cacheId = mRootFile.id;
        }
        // The comparison ignores case, so "Configuration" reuses a cached "configuration"; a null
        // cache never matches, forcing creation on the first call.
        if(!id.equalsIgnoreCase(cacheId)){
            if(mRootFilePath == null){
                mRootFile = new RootFile(id, id + "_pack.json");
            }else{
                mRootFile = new RootFile(id, mRootFilePath);
            }
        }

        // An IOException while building yields null instead of propagating.
        try {
            return mRootFile.getEPUBPublication();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public EPUBPublication[] getEPUBPublications() {
        throw new UnsupportedOperationException();
    }

    protected EPUBPublication createEPUBPublication(String id, String rootFilePath)
            throws IOException {
        return new EPUBPublicationJSONImpl(this, id, rootFilePath);
    }

    @Override
    public String[] getIDList() {
        throw new UnsupportedOperationException();
    }

}
