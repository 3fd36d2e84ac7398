/*
 * Reads a JSON-LD navigation document from a stream and turns each entry of its graph into a rich
 * navigation item with a title, creators, an identifier, a thumbnail URI and a link URI. parse()
 * decodes the whole stream as UTF-8, finds the prefix that the root @context binds to the
 * navigation vocabulary IRI, and takes the object stored under that prefix. That object's own
 * @context supplies the prefixes for the Dublin Core and Schema.org Article vocabularies, which
 * are joined to local names as "prefix:name" member keys. Entries that are not objects, or that
 * lack any required member, are left out. Both URIs pass through the shared URIFilter.
 */
package com.talbeza.util.epub;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class MetadataParser
{
    /**
     * EPUBデータのnavigation.jsonで使用される名前空間(context vocabulary)のURIプレフィックス
     */
    private static final String ACCESS_NAVIGATION_IRI = "http://www.access-company.com/2014/navigation-json";
    /**
     * EPUBデータのnavigation.jsonで使用されるDublin Core（DCMI）のURIプレフィックス
     */
    private static final String DCMI_IRI = "http://purl.org/dc/elements/1.1/";
    /**
     * EPUBデータのnavigation.jsonで使用されるSchema.org Articleのプレフィックス
     */
    private static final String SCHEMA_ARTICLE_IRI = "http://schema.org/Article/";
    /**
     * filter()が失敗したときに返す空URI
     */
    private static final URI EMPTY_URI = URI.create("");
    
    /**
     * Applied to every thumbnail and href string; when it returns null, toUri substitutes
     * EMPTY_URI.
     */
    private final URIFilter mUriFilter;
    
    public MetadataParser(URIFilter uriFilter)
    {
        mUriFilter = uriFilter;
    }
    
    public List<EPUBPublication.RichNavigationItem> parse(InputStream input) throws IOException, JSONException
    {
        // The whole stream is read into memory before parsing, and it is not closed here, so the
        // caller still owns it.
        String jsonString = new String(ByteStreams.toByteArray(input), "UTF-8");
        JSONObject json = new JSONObject(jsonString);
        // If no navigation object is found, an empty JSONObject comes back; its graph lookup then
        // gives an empty array, so parse returns an empty list instead of throwing.
        JSONObject navigation = extractNavigationFromJson(json);
        List<EPUBPublication.RichNavigationItem> resultLists = translateGraphAsRichNavigationItemArray(navigation);
        // Callers get a read-only view of the list.
        return Collections.unmodifiableList(resultLists);
    }
    
    private URI toUri(String href)
    {
        // Null passes through as null; any other input always yields a non-null URI.
        if (href == null) {
            return null;
        }
        
        URI uri = mUriFilter.filter(href);
        return (uri != null) ? uri : EMPTY_URI;
    }
    
    private List<EPUBPublication.RichNavigationItem> translateGraphAsRichNavigationItemArray(JSONObject navigation)
    {
        // The vocabulary prefixes are looked up in the navigation object's own @context, not in
        // the root's.
        String dcmiKey = extractNavigationDCMIKeyNameFromJson(navigation);
        String articleKey = extractNavigationArticleKeyNameFromJson(navigation);
        JSONArray navigationGraph = extractGraphFromJson(navigation);

        List<EPUBPublication.RichNavigationItem> items = new ArrayList<EPUBPublication.RichNavigationItem>();
        for (int i = 0; i < navigationGraph.length(); i++) {
            JSONObject obj;
            try {
                // Graph entries that are not JSON objects are skipped instead of failing the whole
                // parse.
                obj = navigationGraph.getJSONObject(i);
            } catch (JSONException e1) {
                continue;
            }
            EPUBPublicationImpl.RichNavigationItemImpl item;

            try {
                item = translateGraphAsRichNavigationItem(obj, dcmiKey, articleKey);
            } catch (JSONException e) {
                // getStringで取得できないものがあった。コンテンツとして足りない要素がある場合は無視し、リストに含めない。
                continue;
            }
            items.add(item);
        }
        return  items;
    }

    private String extractValueAsString(JSONObject graph, String namespace, String key) throws JSONException
    {
        // With namespace "dc" and key "title" this gives "dc:title". A null namespace gives the
        // bare key, which is how the unprefixed "href" member is read.
        String memberName = (namespace != null) ? (namespace + ":" + key) : key;
        return graph.getString(memberName);
    }

    private List<String> extractValueAsStringArray(JSONObject graph, String namespace, String key) throws JSONException
    {
        String memberName = (namespace != null) ? (namespace + ":" + key) : key;
        // getJSONArray throws when the member is missing or is not an array; the caller then drops
        // the whole entry.
        JSONArray stringArray = graph.getJSONArray(memberName);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < stringArray.length(); i++) {
            String value;
            try {
                // Elements that getString rejects are skipped, and the rest keep their order.
                value = stringArray.getString(i);
            } catch (JSONException e) {
                continue;
            }
            values.add(value);
        }
        return values;
    }
    
    private EPUBPublicationImpl.RichNavigationItemImpl translateGraphAsRichNavigationItem(
        JSONObject graph, String dcmiKey, String articleKey) throws JSONException
    {
        // All five members are required; the first one missing throws a JSONException, and
        // translateGraphAsRichNavigationItemArray drops the item. The creator member must be an
        // array.
        String title = extractValueAsString(graph, dcmiKey, "title");
        List<String> creators = extractValueAsStringArray(graph, dcmiKey, "creator");
        String identifier = extractValueAsString(graph, dcmiKey, "identifier");
        
        String thumbnailUrl = extractValueAsString(graph, articleKey, "thumbnailUrl");
        String href = extractValueAsString(graph, null, "href");
        return new EPUBPublicationImpl.RichNavigationItemImpl(title, creators, identifier, toUri(thumbnailUrl), toUri(href));
    }
    
    /**
     * JSONLD json から@contextを抽出します。
     */
    private JSONObject extractContextFromJson(JSONObject json)
    {
        try {
            // A missing or non-object @context gives an empty object, so the key search below
            // finds nothing.
            JSONObject context = json.getJSONObject("@context");
            return context;
        } catch (JSONException e) {
            // @context要素を取得できない場合は空のJSONObjectを返す
            return new JSONObject();
        }
    }

    /**
     * JSONLD json から@graphを抽出します
     */
    private JSONArray extractGraphFromJson(JSONObject json)
    {
        try {
            JSONArray graph = json.getJSONArray("@graph");
            return graph;
        } catch (JSONException e) {
            // 取得できない場合は空のJSONArrayを返す
            return new JSONArray();
        }
    }

    
    /**
     * @context 中のIRIから、そのIRI名前空間の要素を管理するために利用されているキーを返します
     *
     * @param json @contextを含むJson
     * @param identifier 確認する名前空間のIRI
     * @return IRIに対応するkey
     */
    private String extractKeyNameUsingContextIRI(JSONObject json, String identifier)
    {
        // Walks the @context members in the order keys() yields them and returns the first key
        // whose string value equals the IRI. Non-string values, such as nested term definitions,
        // are skipped.
        JSONObject context = extractContextFromJson(json);
        @SuppressWarnings("rawtypes")
        Iterator i = context.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            String value;
            try {
                value = context.getString(key);
            } catch (JSONException e) {
                continue;
            }
            // The comparison is exact. For example, {"dc": <Dublin Core IRI>} returns "dc", but
            // the same IRI without its trailing slash would not match.
            if (identifier.equals(value)) {
                return key;
            }
        }
        // 見つからなかった
        return "";
    }
    
    private String extractNavigationKeyNameFromJson(JSONObject json)
    {
        return extractKeyNameUsingContextIRI(json, ACCESS_NAVIGATION_IRI);
    }

    private String extractNavigationDCMIKeyNameFromJson(JSONObject json)
    {
        return extractKeyNameUsingContextIRI(json, DCMI_IRI);
    }

    private String extractNavigationArticleKeyNameFromJson(JSONObject json)
    {
        return extractKeyNameUsingContextIRI(json, SCHEMA_ARTICLE_IRI);
    }

    /**
     * JSONLD json から{@code ACCESS_NAVIGATION_IRI}の拡張を抽出します
     */
    private JSONObject extractNavigationFromJson(JSONObject json)
    {
        // The navigation prefix comes from the root @context, unlike the prefixes for its members.
        String navigationKey = extractNavigationKeyNameFromJson(json);
        try {
            JSONObject navigation = json.getJSONObject(navigationKey);
            return navigation;
        } catch (JSONException e) {
            // 取得できない場合は空のJSONObjectを返す
            return new JSONObject();
        }
    }
}
