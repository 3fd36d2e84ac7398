/*
 * Builds, for each requested page range, a reduced copy of a package that keeps only the pages in
 * that range. main finds the single configuration.json under the package, loads the request list,
 * that configuration and every content file's JSON, and clears the old output folder. It then
 * calls makePreviewPackage once per request. That method parses the range into a sorted page
 * array, sorts the contents by index, and derives trimmed per-file JSONs and a trimmed
 * configuration. writePreviewFiles then writes them and copies the kept page images, renumbered
 * from 0. Pages are numbered from 1 across all content files in index order, while each file's own
 * pages are counted from 0; the make* helpers translate between the two.
 */
package com.talbeza.util.epub.preprocess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.arnx.jsonic.JSON;

/**
 * 体験版作成ツール<br>
 * -----------------------
 * [JSON書式定義]
 *
 * 体験版作成依頼ファイル
 * 	packages 配列の各要素
 * 	ID  STRING <体験版のID（出力先ディレクトリ名）>
 * 	range STRING <体験版のページ範囲。 "1-4,6-10" のような形式>
 *     一つの要素は一つの体験版
 *
 * [使い方]
 * java PreviewBuilder 体験版作成依頼ファイル パッケージへのパス 出力先ベースディレクトリへのパス
 * パッケージ内には configuration.json がちょうど一つ存在すること
 * 出力先ベースディレクトリ以下には、
 *    「パッケージ名」のディレクトリが作成される（既に存在する場合は削除してから作成）
 *       その配下に 「体験版ID」のディレクトリが作成され体験版が作られていく
 * パッケージ毎に実行します。
 *
 * [体験版作成依頼ファイルの例]
 * {"packages": [
 *     {"ID":"PREVIEW","range":"1-40"},
 *     {"ID":"PREVIEW2","range":"1-20,22-30"}
 *     ]
 * }
 *
 */
public class PreviewBuilder {
    /** configuration.json ファイル名 */
    private static final String CONFIGURATION_FILE = "configuration.json";

    /**
     * Every member of the class is static, so nothing needs an instance.
     */
    private PreviewBuilder(){
        // インスタンス化させない
    }

    public static void printUsage(){
        System.out.println("Usage: preview package-path input-path output-path");
    }

    /**
     * Expects args[0] as the request JSON file, args[1] as the package directory and args[2] as
     * the output base directory. Each failure prints a message and ends the process with status 1
     * through System.exit, so no step after a failed one runs.
     */
    public static void main(final String[] args)
            throws FileNotFoundException, IOException {
        if (args.length < 3) {
            System.err.println("too few arguments.");
            printUsage();
            System.exit(1);
        }

        // The package directory's own name becomes the subdirectory created under the output base,
        // and each preview ID becomes a directory below that.
        File packageDirectory = new File(args[1]);

        // 各フォルダにあるはずの configuration.json ファイルを捜しに行く
        List<File> allConfigurationFiles = findConfigurationFiles(packageDirectory);
        // Exactly one configuration.json must exist anywhere under the package, found by a
        // recursive search. Zero and several both stop the run, because the one file's parent
        // directory is used as the root for every content file and its JSON.
        if (1 > allConfigurationFiles.size()) {
            System.err.printf("Error: IO error occurred in preview builder: %s file could not find in %s\n",
                    CONFIGURATION_FILE, args[1]);
            System.exit(1);
        } else if (1 < allConfigurationFiles.size()) {
            System.err.printf("Error: IO error occurred in preview builder: %s has some %s files\n",
                    args[1], CONFIGURATION_FILE);
            System.exit(1);
        }

        // Set to null so the compiler sees it as assigned; the catch below ends the process
        // instead of assigning it.
        List<Map<String,Object>> requests = null;
        try {
            // 体験版作成依頼のロード
            requests = loadPreviewPackageFile(new File(args[0]));
        } catch (IOException e) {
            System.err.printf("Error: IO error occurred in preview builder: %s\n",
                    e.getMessage());
            System.exit(1);
        }
        // null means the request file has no "packages" key. An empty array passes this check and
        // simply produces no previews.
        if (null == requests) {
            // 体験版作成依頼がない場合は終了
            System.err.printf("Error: invalid preview range ( %s has not any preview package )\n",
                    args[0]);
            System.exit(1);
        }

        File packageOutputDirectoryRoot = new File(args[2]);
        // Both paths are resolved to canonical form before comparing, so relative paths or links
        // that reach the same directory are caught.
        File packageOutputDirectory = new File(packageOutputDirectoryRoot, packageDirectory.getName());
        // The canonical paths are compared, and equality means the removal below would delete
        // the input package.
        if (packageDirectory.getCanonicalFile().equals(packageOutputDirectory.getCanonicalFile())) {
            System.err.printf("Error: IO error occurred in preview builder: input ant output directories are same path\n");
            System.exit(1);
        }
        // The removal runs before any package JSON is loaded, so a run that fails later still
        // leaves the earlier output deleted.
        if (packageOutputDirectory.exists()) {
            // 古いデータは削除
            removeItem(packageOutputDirectory);
        }

        File configuration = allConfigurationFiles.get(0);
        Map<String,Object> packageConfiguration = null;
        try {
            // パッケージの configuration.json をロード
            packageConfiguration = loadJSONFile(configuration);
        } catch (IOException e) {
            System.err.printf("Error: IO error occurred in preview builder: %s\n",
                    e.getMessage());
            System.exit(1);
        }

        Map<String,Object> packageContentsFileJSONs = null;
        try {
            // パッケージの各ファイル毎のJSONをロード
            packageContentsFileJSONs = loadContentsFileJSONs(configuration.getParentFile(), packageConfiguration);
        } catch (IOException e) {
            System.err.printf("Error: IO error occurred in preview builder: %s\n",
                    e.getMessage());
            System.exit(1);
        }

        // 体験版作成を依頼されたものをすべて作成
        for (Map<String,Object> r : requests) {
            // Every request shares the same loaded configuration and content JSONs, and each one
            // writes into a subdirectory named by its ID. Two requests with the same ID therefore
            // write into the same directory.
            makePreviewPackage(packageDirectory,
                    configuration,
                    packageConfiguration,
                    packageContentsFileJSONs, 
                    packageOutputDirectoryRoot,
                    (String)r.get("ID"),
                    (String)r.get("range"));
        }
    }

    /**
     * 体験版依頼のファイルを読み込み
     * @return 依頼がない場合は null
     * @throws IOException ファイルアクセスエラー発生
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String,Object>> loadPreviewPackageFile(File requestTemporaryFile)
            throws IOException {
        // Returns the "packages" array of the request file, or null when that key is absent. The
        // unchecked cast assumes each element is a JSON object holding the string keys ID and
        // range.
        return (List<Map<String,Object>>)loadJSONFile(requestTemporaryFile).get("packages");
    }

    /**
     * 対象パッケージ内の各フォルダから、
     * configuration.json ファイルをすべて捜す
     * @param packageDirectory パッケージディレクトリ
     * @return 見つけたファイルのリスト
     */
    public static List<File> findConfigurationFiles(File packageDirectory) {
        // Searches depth first and gathers matches from every level of subdirectories, in the
        // order that File.list returns the names.
        List<File> files = new ArrayList<File>();
        for (String ss : packageDirectory.list()) {
            File f = new File(packageDirectory, ss);
            if (f.isDirectory()) {
                files.addAll(findConfigurationFiles(f));
            } else if (ss.equals(CONFIGURATION_FILE)) {
                files.add(f);
            }
        }
        return files;
    }

    /**
     * 体験版を作成
     * configuration.json, ITEM のJSONファイルを作成
     * コンテンツファイル をコピー
     * @param packageDir 作成対象パッケージ
     * @param configuration パッケージの configuration.json ファイル
     * @param packageConfiguration package configuration.json 
     * @param packageContentsFileJSONs パッケージのファイル毎JSON
     *          （キーが contents の file 名、値がそのファイルの JSON の Map）
     * @param packageOutputDir 出力先ベースディレクトリ
     * @param previewDirectoryName 作成する体験版の名前
     * @param previewRange 作成する体験版の範囲。 体験版作成書式 に準ずる "1-4,6-10,201,245" 指定
     */
    public static void makePreviewPackage(File packageDir,
            File configuration,
            Map<String,Object> packageConfiguration,
            Map<String,Object> packageContentsFileJSONs,
            File packageOutputDir,
            String previewDirectoryName,
            String previewRange) {
        int[] previewPages = null;
        try {
            previewPages = getPreviewPages(previewRange);
        } catch (NumberFormatException e) {
            System.err.printf("Error: invalid preview range ( invalid range format: %s )\n",
                    previewRange);
            System.exit(1);
        } catch (OverMinimumPageNumberException e) {
            System.err.println("Error: invalid preview range ( the range is more than 0 )");
            System.exit(1);
        }

        @SuppressWarnings("unchecked")
        List<Map<String,Object>> allContentList = (List<Map<String,Object>>)packageConfiguration.get("contents");
        // Sorts the configuration's own contents list in place by its numeric index, so global
        // page numbers run through the files in index order. Later requests reuse the already
        // sorted list, and every helper below walks the list in this same order.
        Collections.sort(allContentList, new Comparator<Map<String, Object>>(){
            @Override
            public int compare(Map<String, Object> lhs,Map<String, Object> rhs) {
                Number index0 = (Number)lhs.get("index");
                Number index1 = (Number)rhs.get("index");
                return index0.intValue() - index1.intValue();
            }});

        // Both the per-file JSONs and the configuration pick files with the same overlap test in
        // the same order. writePreviewFiles relies on this when it pairs them by position.
        final List<Map<String,Object>> previewContentJSON = makePreviewContentsJSONs(previewPages, allContentList, packageContentsFileJSONs);
        final Map<String, Object> previewConfigurationJSON;
        try {
            previewConfigurationJSON = makePreviewConfiguration(previewPages, packageConfiguration, allContentList, packageContentsFileJSONs);
        } catch (OverMaximumPageNumberException e) {
            System.err.printf("Error: invalid preview range ( preview range is over maximum page number (%d))\n",
                    e.getMaximumPageNumber());
            System.exit(1);
            // The compiler does not know that System.exit never returns. Without this return, the
            // final previewConfigurationJSON would not be definitely assigned at its use below.
            return;	// ここは通らない
        }

        try {
            writePreviewFiles(packageDir,
                    configuration,
                    packageOutputDir,
                    packageConfiguration,
                    previewDirectoryName,
                    previewConfigurationJSON,
                    previewPages,
                    allContentList,
                    packageContentsFileJSONs,
                    previewContentJSON);
        } catch (IOException e) {
            System.err.printf("Error: IO error occurred in preview builder: %s\n",
                    e.getMessage());
            System.exit(1);
        }
    }

    /**
     * JSONファイルをロード
     * @param file ロード元JSONファイル
     * @return 作成Map
     * @throws IOException
     */
    public static Map<String, Object> loadJSONFile(File file)
            throws IOException {
        // Reads the whole file as UTF-8 and decodes it with JSONIC into a map. The finally block
        // closes the reader even when decoding throws.
        FileReader reader = null;
        try {
            reader = new FileReader(file, StandardCharsets.UTF_8);
            return JSON.decode(reader);
        } finally {
            if (null != reader) {
                reader.close();
            }
        }
    }

    /**
     * Checked exception raised by getPreviewPages when a single page or the start of a range is
     * below 1.
     */
    static class OverMinimumPageNumberException extends Exception {}		// 1を下回っているフォーマットへの対応

    /**
     * 体験版作成対象ページをチェック
     * 体験版作成書式に準ずるもの（例： "1-4,6-10,201,245"）となっているか
     *
     * @throws NumberFormatException 体験版作成書式に準ずる記述ではない
     */
    public static int[] getPreviewPages(String previewRange)
            throws NumberFormatException, OverMinimumPageNumberException {
        // The TreeSet both drops duplicate pages and keeps them in ascending order.
        // makePreviewConfiguration reads the last array element as the highest requested page, so
        // that order matters.
        Set<Integer> tempResultPages = new TreeSet<Integer>();
        // find() searches inside the piece instead of requiring the whole piece to match. A piece
        // without a digits-dash-digits part falls through to the single-page branch.
        final Pattern PATTERN = Pattern.compile("([0-9]+)-([0-9]+)");
        for (String r : previewRange.split(",", 0)) {
            Matcher m = PATTERN.matcher(r);
            // A range whose end is below its start adds no pages, and no pages at all is an invalid
            // format.
            if (m.find()) {
                Integer start = Integer.parseInt(m.group(1));
                Integer end   = Integer.parseInt(m.group(2));
                // Only the start is checked against 1: "0-3" throws, while "3-0" adds no page.
                if ( start.intValue() < 1 ) { throw new OverMinimumPageNumberException(); }	// 1を下回っているフォーマットへの対応
                // Adds every page from start to end inclusive, so "6-10" adds 6, 7, 8, 9 and 10.
                for (Integer i = start; i <= end; i++) {
                    tempResultPages.add(i);
                }
            } else {
                // A piece with no dash pattern is parsed whole. For example, "-5" does not match
                // the pattern, parses to -5 and throws OverMinimumPageNumberException, while "abc"
                // or an empty piece such as the middle of "1,,2" throws NumberFormatException.
                Integer tempInt = Integer.valueOf(Integer.parseInt(r));					// 1を下回っているフォーマットへの対応
                if ( tempInt.intValue() < 1 ) { throw new OverMinimumPageNumberException(); }	// 1を下回っているフォーマットへの対応
                tempResultPages.add(Integer.parseInt(r));
            }
        }
        // Example: "1-4,6-10,3" gives [1,2,3,4,6,7,8,9,10]. "5-3" on its own adds nothing and is
        // rejected here as an invalid format.
        if (tempResultPages.isEmpty()) { throw new NumberFormatException(previewRange); }
        return toIntArray(tempResultPages);
    }

    /**
     * Fills the array in the set's iteration order, which is ascending for the TreeSet that
     * getPreviewPages passes in.
     */
    public static int[] toIntArray(Set<Integer> intSet) {
        int[] array = new int[intSet.size()];
        int i = 0;
        for (Integer e : intSet) {
            array[i++] = e.intValue();
        }
        return array;
    }

    /**
     * 対象パッケージ内のコンテンツのファイルのJSONを読み込み
     * @param contentsRootDirectory 各コンテンツファイルのルートとなるディレクトリ
     * @param packageConfiguration パッケージの configuration　JSON
     * @return file 名をキーとした各コンテンツファイルのJSON
     * @throws IOException
     */
    public static Map<String,Object> loadContentsFileJSONs(File contentsRootDirectory, Map<String, Object> packageConfiguration)
            throws IOException {
        Map<String,Object> contentsJSONs = new HashMap<String,Object>();
        @SuppressWarnings("unchecked")
        List<Map<String,Object>> allContentsList = (List<Map<String,Object>>)packageConfiguration.get("contents");
        for (Map<String,Object> ai : allContentsList) {
            String filename    = (String)ai.get("file");
            String jsonFileNameSegment = filename + ".json";
            contentsJSONs.put(filename, loadJSONFile(new File(contentsRootDirectory, jsonFileNameSegment)));
        }
        return contentsJSONs;
    }

    /**
     * 対象ファイルの総ページ数を取得
     * @param contentsFileJSON 各コンテンツファイルのJSON
     * @return 対象ファイルの総ページ数
     */
    public static int getPageCount(Map<String, Object> contentsFileJSON) {
        @SuppressWarnings("unchecked")
        Map<String, Object> fileLinkInfo = (Map<String, Object>)contentsFileJSON.get("FileLinkInfo");
        // Reads FileLinkInfo.PageCount as any JSON number truncated to int. Every page walk below
        // trusts this count rather than the length of PageLinkInfoList.
        return ((Number)fileLinkInfo.get("PageCount")).intValue();
    }

    /**
     * 体験版 PageLinkInfoList内の各ページのJSON
     * @param pageLinkInfoListItem 元:PageLinkInfoList内のJSON
     * @param newPageNumber 新しいページ番号（Page の No）
     * @return Page の No のみ変更したJSON
     */
    public static Map<String, Object> makePreviewPageLinkInfoListItem(Map<String, Object> pageLinkInfoListItem, int newPageNumber) {
        // Copies the item and its Page map before setting No, so the package's loaded JSON, which
        // every request shares, stays unchanged. Any deeper nested values are still shared with
        // the original.
        @SuppressWarnings("unchecked")
        Map<String, Object> pageLinkInfo = (Map<String, Object>)pageLinkInfoListItem.get("Page");

        Map<String, Object> result = new HashMap<String, Object>();
        result.putAll(pageLinkInfoListItem);

        Map<String, Object> newPageLinkInfo = new HashMap<String, Object>();
        newPageLinkInfo.putAll(pageLinkInfo);
        // Pageのページ数のみ変更
        newPageLinkInfo.put("No", newPageNumber);
        // 元のPageLinkInfoを上書き
        result.put("Page", newPageLinkInfo);
        return result;
    }

    /**
     * 体験版のファイル用JSON作成
     * @param startPageNumber このファイルの先頭ページの通しページ番号（1始まり）
     * @param totalPageNumber このファイルのページ数
     * @param previewPages 作成対象ページ
     * @param fileLinkInfo 参照元 FileLinkInfo
     * @return ファイル用JSON
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> makePreviewFileLinkInfo(int startPageNumber, int totalPageNumber, int[] previewPages,
            Map<String, Object> fileLinkInfo) {
        // Walks the file's pages by local index i, whose global number is startPageNumber + i, and
        // keeps those in range with new numbers counted from 0. It expects PageLinkInfoList to
        // hold at least totalPageNumber entries in page order. Example: with startPageNumber 5,
        // totalPageNumber 4 and pages 1-6, global pages 5 and 6 are kept as No 0 and 1, and
        // PageCount becomes 2.
        List<Map<String, Object>> pageLinkInfoList = (List<Map<String, Object>>)fileLinkInfo.get("PageLinkInfoList");
        List<Map<String, Object>> previewFileLinkInfoList = new ArrayList<Map<String, Object>>();
        int fileLinkInfoNewPageNumber = 0;
        for (int i = 0; i < totalPageNumber; i++) {
            if (isPageInPreviewRange(previewPages, startPageNumber + i)) {
                Map<String, Object> previewFileLinkInfoListItem = makePreviewPageLinkInfoListItem(pageLinkInfoList.get(i), fileLinkInfoNewPageNumber);
                previewFileLinkInfoList.add(previewFileLinkInfoListItem);
                fileLinkInfoNewPageNumber++;
            }
        }

        // A shallow copy keeps every other FileLinkInfo key and replaces only PageCount and the
        // page list.
        Map<String,Object> result = new HashMap<String, Object>();
        result.putAll(fileLinkInfo);
        result.put("PageCount",         fileLinkInfoNewPageNumber);
        result.put("PageLinkInfoList",  previewFileLinkInfoList);
        return result;
    }

    /**
     * 該当ページが体験版作成範囲内か
     * @param previewPages 作成対象ページ
     * @param targetPage 対象ページ
     * @return 範囲内（= true）, 範囲外（= false）
     */
    public static boolean isPageInPreviewRange(int[] previewPages,
                                        int    targetPage) {
        // Linear scan over the requested pages. Callers run it once per page of a file, so the
        // cost grows with pages times requested pages.
        for (int i : previewPages) {
            if (i == targetPage) {
                return true;
            }
        }
        return false;
    }

    /**
     * 対象ファイルの記述ページが体験版作成範囲内か
     * @param previewPages 作成対象ページ
     * @param startPageNumber このファイルの先頭ページの通しページ番号（1始まり）
     * @param totalPageNumber このファイルのページ数
     * @return 範囲内（= true）, 範囲外（= false）
     */
    public static boolean containPagesInPreviewRange(int[] previewPages,
                                              int startPageNumber,
                                              int totalPageNumber) {
        // 一つでも対象ページに重複するものがあるかどうかをチェック
        for (int i = 0; i < totalPageNumber; i++) {
            for (int p : previewPages) {
                if (p == (startPageNumber + i)) {
                    return true;
                }
            }
        }
        // Returns false when totalPageNumber is 0, so a file with no pages is never selected for a
        // preview.
        return false;
    }

    /**
     * PageToBookmark 作成
     * @param startPageNumber このファイルの先頭ページの通しページ番号（1始まり）
     * @param totalPageNumber このファイルのページ数
     * @param previewPages 作成対象ページ
     * @param contentsFileBookmarkList 元の PageToBookmark
     * @param fileLinkInfo 元の FileLinkInfo
     * @return 体験版の PageToBookmark
     */
    public static List<List<Object>> makePreviewPageToBookmarkList(int startPageNumber,
            int totalPageNumber,
            int[] previewPages,
            List<List<Object>> contentsFileBookmarkList,
            Map<String, Object> fileLinkInfo) {
        // Takes each kept page's No from the original PageLinkInfoList, not the renumbered one,
        // and uses it as the index into the original PageToBookmark. Matching entries are appended
        // in page order, so position k of the result belongs to new page k.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> pageLinkInfoList = (List<Map<String, Object>>)fileLinkInfo.get("PageLinkInfoList");

        List<List<Object>> result = new ArrayList<List<Object>>();
        for (int i = 0; i < totalPageNumber; i++) {
            if (isPageInPreviewRange(previewPages, startPageNumber + i)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> pageInfo = (Map<String, Object>)pageLinkInfoList.get(i).get("Page");
                int pageNo = ((Number)pageInfo.get("No")).intValue();
                List<Object> resources = contentsFileBookmarkList.get(pageNo);
                result.add(resources);
            }
        }
        return result;
    }

    /**
     * BookmarkPositionToPage 作成
     * @param originalPages 元の BookmarkPositionToPage
     * @param pageNoMap 元のページ番号 -> 新しいページ番号
     * @return 体験版の BookmarkPositionToPage
     */
    public static List<List<Object>> makePreviewBookmarkPositionList(List<List<Object>> originalPages,
                                                              Map<Integer, Integer> pageNoMap) {
        // Each entry is a list whose element at position 2 is a page number local to the file.
        // Entries on dropped pages are left out, and kept ones get that number replaced from
        // pageNoMap. Example with map {0→0, 3→1}: [a, b, 3] becomes [a, b, 1], and [a, b, 2] is
        // dropped.
        List<List<Object>> result = new ArrayList<List<Object>>();

        for (List<Object> list : originalPages) {
            Number oldPageNo = (Number)list.get(2);
            if (pageNoMap.containsKey(oldPageNo.intValue())) {
                int newPageNo = pageNoMap.get(oldPageNo.intValue()).intValue();

                // Copying the entry keeps the package's original list unchanged for later
                // requests.
                List<Object> item = new ArrayList<Object>(list);
                item.set(2, newPageNo);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * contentsFileJSON["IdToPage"] 対応
     * @param previewPages 作成対象ページ
     * @param startPageNumber このファイルの先頭ページの通しページ番号（1始まり）
     * @param oldMap 元の IdToPage
     * @param pageNoMap 元のページ番号 -> 新しいページ番号
     * @return 体験版の IdToPage
     */
    public static Map<String, Object> makePreviewIdToPage(int[] previewPages,
                                                   int    startPageNumber,
                                                   Map<String, Object> oldMap,
                                                   Map<Integer, Integer> pageNoMap) {
        // Keeps each id whose page number is still in pageNoMap and gives it the new number, so
        // ids on dropped pages disappear. The TreeMap sorts the output by id.
        Map<String, Object> result = new TreeMap<String, Object>();
        for (String id : oldMap.keySet()) {
            int oldPageNumber = ((Number)oldMap.get(id)).intValue();
            Integer newPageNumber = pageNoMap.get(Integer.valueOf(oldPageNumber));
            if (null != newPageNumber) {
                result.put(id, newPageNumber);
            }
        }
        return result;
    }

    /**
     * ファイル内のページ番号から体験版でのページ番号への対応表を作成
     *
     * @param previewPages 作成対象ページ
     * @param startPageNumber このファイルの先頭ページの通しページ番号（1始まり）
     * @param totalPageNumber このファイルのページ数
     * @return 元のページ番号 -> 新しいページ番号
     */
    public static Map<Integer, Integer> makePreviewPageNoMap(int[] previewPages,
                                                      int startPageNumber,
                                                      int totalPageNumber) {
        // Keys are the file's own page indices counted from 0, and values are the new indices
        // within the preview file, also counted from 0. Example: startPageNumber 5,
        // totalPageNumber 4 and pages 1-5,8 give {0→0, 3→1}, since only global pages 5 and 8 fall
        // in range.
        Map<Integer, Integer> result = new TreeMap<Integer, Integer>();	// pageNo -> newPageNo
        int newPageNo = 0;
        for (int i = 0; i < totalPageNumber; i++) {
            if (isPageInPreviewRange(previewPages, startPageNumber + i)) {
                result.put(i, newPageNo);
                newPageNo++;
            }
        }
        return result;
    }

    /**
     * 体験版のコンテンツファイル毎のJSON作成<br>
     *
     * @param previewRange 作成対象ページ
     * @param packageContentList パッケージの contents 一覧
     * @param packageContentsFileJSONs 各コンテンツファイルのJSON
     *        （キーは contents の file 名）
     * @return 作成されたJSON
     */
	@SuppressWarnings("unchecked")
	public static List<Map<String,Object>> makePreviewContentsJSONs(int[] previewRange,
                                                                    List<Map<String,Object>> packageContentList,
                                                                    Map<String,Object> packageContentsFileJSONs) {
        List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();

        // Global number of the current file's first page. It advances by each file's page count
        // whether or not the file is selected.
        int startPageNumber = 1;

        for (Map<String,Object> entry : packageContentList) {
            String           fileName     = (String)entry.get("file");
            Map<String,Object> contentsFileJSON = (Map<String,Object>)packageContentsFileJSONs.get(fileName);
            int totalPageNumber = getPageCount(contentsFileJSON);
            if (containPagesInPreviewRange(previewRange, startPageNumber, totalPageNumber)) {
                // Shallow copy: any key not rebuilt below keeps the very same value object as the
                // package JSON.
                Map<String, Object> previewContentsFileJSON = new HashMap<String, Object>(contentsFileJSON);

                // FileLinkInfo
                Map<String, Object> fileLinkInfo = (Map<String, Object>)previewContentsFileJSON.get("FileLinkInfo");
                Map<String, Object> previewFileLinkInfo = makePreviewFileLinkInfo(startPageNumber, totalPageNumber, previewRange, fileLinkInfo);
                previewContentsFileJSON.put("FileLinkInfo", previewFileLinkInfo);

                // PageNo -> 新しい No のあつまり
                Map<Integer, Integer> oldPageNoToNewPageNo = makePreviewPageNoMap(previewRange, startPageNumber, totalPageNumber);

                // BookmarkPositionToPage
                List<List<Object>> oldBookmarkPositionToPage = (List<List<Object>>)previewContentsFileJSON.get("BookmarkPositionToPage");
                List<List<Object>> newBookmarkPositionToPage = makePreviewBookmarkPositionList(oldBookmarkPositionToPage, oldPageNoToNewPageNo);
                previewContentsFileJSON.put("BookmarkPositionToPage", newBookmarkPositionToPage);

                // PageToBookmark
                List<List<Object>> oldPageToBookmarkPositionList = (List<List<Object>>)previewContentsFileJSON.get("PageToBookmark");
                List<List<Object>> newPageToBookmarkPositionList = makePreviewPageToBookmarkList(startPageNumber, totalPageNumber, previewRange,
                        oldPageToBookmarkPositionList, fileLinkInfo);
                previewContentsFileJSON.put("PageToBookmark", newPageToBookmarkPositionList);

                // IdToPage
                Map<String, Object> oldIdToPage = (Map<String, Object>)previewContentsFileJSON.get("IdToPage");
                Map<String, Object> newIdToPage = makePreviewIdToPage(previewRange, startPageNumber, oldIdToPage, oldPageNoToNewPageNo);
                previewContentsFileJSON.put("IdToPage", newIdToPage);

                // その他のものについては変わらない
                
                result.add(previewContentsFileJSON);
                startPageNumber += totalPageNumber;
            } else {
                // 該当範囲にかからなかったので加算
                startPageNumber += totalPageNumber;
            }
        }
        // Holds one JSON per selected file, in contents order, matching the contents list that
        // makePreviewConfiguration builds.
        return result;
    }

    /**
     * 体験版コンテンツのconfiguration.json 作成<br>
     *
     * @param previewRange 作成対象ページ
     * @param packageConfiguration パッケージの configuration.json の内容
     * @param packageContentList パッケージの contents 一覧
     * @param packageContentsFileJSONs
     *          各コンテンツファイルのJSON
     *          （キーは contents の file 名）
     * @return 作成された configuration.json
     * @throws OverMaximumPageNumberException 範囲が総ページ数を超える場合
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> makePreviewConfiguration(int[] previewRange,
                                                        Map<String, Object> packageConfiguration,
			                                            List<Map<String, Object>> packageContentList,
			                                            Map<String, Object> packageContentsFileJSONs)
	        throws OverMaximumPageNumberException {
	    List<Map<String, Object>> newContentList = new ArrayList<Map<String, Object>>();

	    // 指定範囲の最大ページ（最後のページ数）
	    final int maximumSpecifyPageNumber = previewRange[previewRange.length - 1];

	    // Example: files of 10 and 20 pages with range 1-40. Both files overlap and neither break
	    // fires, so startPageNumber ends at 31 and the exception reports 30 as the package's page
	    // count.
	    int startPageNumber = 1;
	    for (Map<String, Object> entry : packageContentList) {
		    String fileName = (String) entry.get("file");
		    Map<String, Object> contentsFileJSON = (Map<String, Object>) packageContentsFileJSONs.get(fileName);
	        int totalPageNumber = getPageCount(contentsFileJSON);
		    if (containPagesInPreviewRange(previewRange, startPageNumber, totalPageNumber)) {
			    newContentList.add(entry);

			    // Once the next file would start past the highest requested page, no later file
			    // can overlap the range, so the scan stops. At that point startPageNumber already
			    // exceeds the maximum, so the check below passes.
			    startPageNumber += totalPageNumber;
                // 最後のページ数を行き過ぎた候補リストのコンテンツは、即無視
                if ( startPageNumber > maximumSpecifyPageNumber ) { break; }
		    } else {
			    // 該当範囲にかからなかったので加算
			    startPageNumber += totalPageNumber;
		    }
	    }
        // 全コンテンツを走査しても指定範囲の最後のページに届かない場合は、
        // 範囲が総ページ数を超えているため例外を投げて知らせる
        if ( startPageNumber <= maximumSpecifyPageNumber ) { throw new OverMaximumPageNumberException( startPageNumber - 1 ); }

	    // A copy of the configuration with only contents replaced. The selected contents entries
	    // are the package's own maps, not copies.
	    Map<String, Object> result = new HashMap<String, Object>();
	    result.putAll(packageConfiguration);
	    result.put("contents", newContentList);
	    return result;
	}

    /**
     * ファイルコピー
     *
     * FileChannel を使ってコピー
     * @param sourceFile コピー元ファイル
     * @param destinationFile コピー先ファイル
     * @throws IOException
     */
    public static void copyFile(File sourceFile, File destinationFile)
            throws IOException {
        // Copies with a single transferTo call from offset 0. FileOutputStream creates or
        // truncates the destination, and both channels are closed in the finally block.
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(sourceFile).getChannel();
            dst = new FileOutputStream(destinationFile).getChannel();
            src.transferTo(0, src.size(), dst);
        } finally {
            if (null != src) { src.close(); }
            if (null != dst) { dst.close(); }
        }
    }

    /**
     * チャプター別コンテンツデータをコピーする。
     * @param originalContentsDirectory コピー元のコンテンツディレクトリ
     * @param newContentsDirectory コピー先のコンテンツディレクトリ
     * @param previewRange 作成範囲対象の出力範囲
     * @param startPageNumber このファイルの先頭ページの通しページ番号（1始まり）
     * @param totalPageNumber このファイルのページ数
     * @throws IOException
     */
    public static void copyChapterContent(File originalContentsDirectory, File newContentsDirectory,
            int[] previewRange, int startPageNumber, int totalPageNumber) throws IOException {
        // Source images are named "<local index>.jpeg", and the kept ones are renumbered from 0.
        // Example: startPageNumber 5, totalPageNumber 4 and pages 1-6 copy 0.jpeg and 1.jpeg to
        // 0.jpeg and 1.jpeg.
        int target = 0;
        for (int i = 0; i < totalPageNumber; i++) {
            if (isPageInPreviewRange(previewRange, startPageNumber + i)) {
                copyFile(new File(originalContentsDirectory,    i + ".jpeg"),
                         new File(newContentsDirectory, target + ".jpeg"));
                target++;
                // target reaches totalPageNumber only when every page of the file has been copied.
                if ( totalPageNumber == target ) { break; }
            }
        }
    }

    /**
     * contentsのfileリストの文字列リスト取得
     * @param packageConfiguration パッケージの configuration.json から
     * @return contents の file 名のリスト
     */
    public static List<String> contentsFileList(Map<String, Object> packageConfiguration) {
        // Returns file names in contents order. writePreviewFiles uses the list to test whether a
        // file was selected for the preview.
        List<String> result = new ArrayList<String>();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> packageContentList = (List<Map<String, Object>>)packageConfiguration.get("contents");
        for (Map<String, Object> m : packageContentList) {
            result.add((String)m.get("file"));
        }
        return result;
    }

    /**
     * ファイルまたはディレクトリを消す
     * @param toDeletePath 消す対象の絶対パス
     * @throws IOException 対象ディレクトリまたはファイルの削除に失敗
     */
    public static void removeItem(File toDeletePath)
            throws IOException {
        // Deletes children first, because File.delete removes only empty directories.
        if (toDeletePath.isDirectory()) {
            File[] files = toDeletePath.listFiles();
            for (File file : files) {
                removeItem(file);
            }
        }
        // delete returns false both for a failure and for a path that does not exist, and either
        // case raises the IOException.
        if (!toDeletePath.delete()) {
            throw new IOException("Failed to delete temporary file or directory: " + toDeletePath.getAbsolutePath());
        }
    }

    /**
     * コンテンツファイル削除（コンテンツイメージファイル、JSONファイル）
     * @param targetDirectory 対象ファイル存在ディレクトリ
     * @param contentsFileJSON contents 内の対象項目（file を持つ）
     * @throws IOException コンテンツファイルの削除に失敗
     */
    public static void removeContentsFiles(File targetDirectory, Map<String, Object> contentsFileJSON)
            throws IOException {
        // The content entry and its ".json" sibling must exist, since removeItem throws when
        // deletion fails. The ".fullregion.json" and ".region" siblings are removed only if they
        // are present.
        String contentsFileName = (String)contentsFileJSON.get("file");

        File contentsFile = new File(targetDirectory, contentsFileName);
        removeItem(contentsFile);

        String jsonFileName = contentsFile.getPath() + ".json";
        File jsonFile = new File(jsonFileName);
        removeItem(jsonFile);

        String fullregionJSONFileName = contentsFile.getPath() + ".fullregion.json";
        File fullregionJSONFile = new File(fullregionJSONFileName);
        if (fullregionJSONFile.exists()) {
            removeItem(fullregionJSONFile);
        }

        String regionFileName = contentsFile.getPath() + ".region";
        File regionFile = new File(regionFileName);
        if (regionFile.exists()) {
            removeItem(regionFile);
        }
    }

    /**
     * パッケージ、コンテンツ直下の JSONファイル削除（マニフェスト、コンテンツ直下JSONファイル）
     * @param packageDirectory パッケージディレクトリ
     * @throws IOException 対象ディレクトリまたはファイルの削除に失敗
     */
    public static void removeJSONFiles(File packageDirectory)
            throws IOException {
        // Checks only the directory's own files, not subdirectories. Any name whose text after the
        // last dot is "json" in any letter case, such as "a.JSON", is deleted.
        for (String s : packageDirectory.list()) {
            File f = new File(packageDirectory, s);
            if (f.isFile()) {
                int index = s.lastIndexOf(".");
                if ((-1 != index) && (s.substring(index + 1)).equalsIgnoreCase("json")) {
                    if (!f.delete()) {
                        throw new IOException("Failed to delete temporary file or directory: " + f.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * ディレクトリからの相対パス取得
     * @param directoryPath 対象ディレクトリ
     * @param targetPath 相対パスを求めるファイル
     * @return directoryPath から targetPath への相対パス
     */
    public static String getRelativePathFromDirectory(File directoryPath, File targetPath) {
        // Example: package /p and target /p/book/configuration.json give
        // "book/configuration.json". When the target is not under the directory, URI.relativize
        // returns the target URI unchanged, so its full path comes back.
        return directoryPath.toURI().relativize(targetPath.toURI()).getPath();
    }

    /**
     * JSONファイル書き込み
     * @param result 書き込み対象JSON
     * @param packageOutputDirectory 出力先ベースとなるディレクトリ
     * @param pathFromDirectory 出力先との相対パス
     * @throws IOException 対象ディレクトリまたはファイルの作成に失敗
     */
    public static void writePreviewJSONFile(Map<String, Object> result,
                                     File packageOutputDirectory,
                                     String pathFromDirectory)
            throws IOException {
        FileWriter writer = null;
        // pathFromDirectory may contain subdirectories, such as "book/ch1.json"; missing parent
        // directories are created before writing.
        final File outputFile = new File(packageOutputDirectory, pathFromDirectory);
        File outFileParentDirectory = new File (outputFile.getParent());
        if ( false == (outFileParentDirectory.isDirectory()) ) {
            if ( false == outFileParentDirectory.mkdirs() ) {
                throw new IOException("Failed to make directory: " + outFileParentDirectory.getAbsolutePath());
            }
        }
        try {
            // Writes the JSON as UTF-8, and the finally block closes the writer even when encoding
            // fails.
            writer = new FileWriter(outputFile, StandardCharsets.UTF_8);
            JSON.encode(result, writer);
        } finally {
            if (null != writer) {
                writer.close();
            }
        }
    }

    /**
     * 体験版作成に必要なファイルをすべて出力
     * @param originalPackageDirectory コピー元のパッケージディレクトリ
     * @param originalPackageConfigurationJSONFile コピー元パッケージの configuration.json ファイル
     * @param packageOutputDirectoryRoot packageOutputDirectory の一つ上ディレクトリのパス
     * @param configurationJSON パッケージの configuration.json
     * @param previewDirectoryName 作成先ディレクトリ名
     * @param previewConfigurationJSON 作成される体験版 configuration.json
     * @param previewPages 作成ページ範囲
     * @param contentList パッケージの contents 一覧
     * @param packageContentsFileJSONs 対象パッケージの各コンテンツJSON
     * @param previewContentsFileJSONs 各コンテンツの体験版作成JSON
     * @throws IOException 対象ディレクトリまたはファイルの操作失敗
     */
    @SuppressWarnings("unchecked")
    public static void writePreviewFiles(File originalPackageDirectory,
                                  File originalPackageConfigurationJSONFile,
                                  File packageOutputDirectoryRoot,
                                  Map<String, Object> configurationJSON, // パッケージレベルのconfigration
                                  String previewDirectoryName,
                                  Map<String, Object> previewConfigurationJSON, // configrationのpreview用の範囲設定後変更版
                                  int[] previewPages,
                                  List<Map<String, Object>> contentList,
                                  Map<String, Object> packageContentsFileJSONs,
                                  List<Map<String, Object>> previewContentsFileJSONs)
            throws IOException {
        // The output layout is <output base>/<package name>/<preview ID>, which matches the
        // package directory that main cleared.
        final File packageOutputRootDirectory = new File(packageOutputDirectoryRoot, originalPackageDirectory.getName());
        final File packageOutputDirectory = new File(packageOutputRootDirectory, previewDirectoryName);

        // 体験版ベースを作成
        String pathFromOriginalPackage = getRelativePathFromDirectory(originalPackageDirectory, originalPackageConfigurationJSONFile);
        // The configuration's path inside the package is reproduced under the preview directory.
        // targetPath is therefore the original configuration's folder, and newPackageDirectory its
        // counterpart in the preview.
        File targetPath = new File(originalPackageDirectory, pathFromOriginalPackage).getParentFile();
        File newPackageDirectory = new File(packageOutputDirectory, pathFromOriginalPackage).getParentFile();
        writePreviewJSONFile(previewConfigurationJSON,
                newPackageDirectory,
                CONFIGURATION_FILE);

        // The trimmed configuration's file list decides which contents get output, while
        // contentList still drives the page numbering.
        List<String> newFileList = contentsFileList(previewConfigurationJSON);
        // Index into previewContentsFileJSONs. It advances only for selected files, which is valid
        // because both lists hold the selected files in the same sorted order.
        int previewContentIndex = 0;

        int startPageNumber = 1;
        // startPageNumber advances for every file, selected or not, matching the numbering used
        // when the JSONs were built.
        for(Map<String, Object> contentDictionary : contentList) {
            String contentFilePathInContents = (String)contentDictionary.get("file");

            // 該当ファイルのページ数をロード
            Map<String, Object> contentsFileJSON = (Map<String, Object>)packageContentsFileJSONs.get(contentFilePathInContents);
            int totalPageNumber = getPageCount(contentsFileJSON);
            if (newFileList.contains(contentFilePathInContents)) {
                // 体験版configuration.jsonのfileリストに存在するファイルだけ出力処理継続
                writePreviewJSONFile(previewContentsFileJSONs.get(previewContentIndex),
                        newPackageDirectory,
                        contentFilePathInContents + ".json");

                // Images are read from a directory named after the content file, located next to
                // the original configuration.
                File    originalContentsDirectory = new File(targetPath,         contentFilePathInContents);
                File newContentsDirectory = new File(newPackageDirectory, contentFilePathInContents);
                if ( false == (newContentsDirectory.isDirectory()) ) {
                    if ( false == newContentsDirectory.mkdirs() ) {
                        throw new IOException("Failed to make directory: " + newContentsDirectory.getAbsolutePath());
                    }
                }
                // Copies only the pages in range and renumbers them from 0, matching the
                // renumbered PageLinkInfoList in the JSON written just above.
                copyChapterContent(originalContentsDirectory, newContentsDirectory,
                    previewPages, startPageNumber, totalPageNumber);

                ++previewContentIndex;
                // Once every preview JSON has been written, no later file can be selected, so the
                // loop stops.
                if (previewContentsFileJSONs.size() <= previewContentIndex) {
                    // すべて処理
                    break;
                }
            }
            // ページ数加算
            startPageNumber += totalPageNumber;
        }
    }

    /**
     * Carries the package's total page count, computed as startPageNumber - 1 when
     * makePreviewConfiguration throws. makePreviewPackage prints it in its error message.
     */
    static class OverMaximumPageNumberException extends Exception {
        private final int maximumPageNumber;

        OverMaximumPageNumberException(int maximumPageNumber) {
            this.maximumPageNumber = maximumPageNumber;
        }

        public int getMaximumPageNumber() {
            return maximumPageNumber;
        }
    }

}
