package com.talbeza.util.epub;

/**
 * OPF マニフェストに記載されたアイテムを表す。
 */
public interface ManifestItem {
    /**
     * OPF の manifest.item.id 属性に含まれる文字列を返す。
     * @return manifest.item.id
     */
    public String getId();

    /**
     * コンテナのルートから見たパスを返す。
     * @return コンテナのルートから見たパス
     */
    public String getPath();

    /**
     * OPF の manifest.item.href 属性に含まれる文字列を返す。
     * @return manifest.item.href
     */
    public String getHref();

    /**
     * OPF の manifest.item.media-type 属性に含まれる文字列を返す。
     * @return manifest.item.media-type
     */
    public String getMediaType();

    /**
     * この ManifestItem のコンテンツ領域を返す。
     *
     * @return コンテンツ領域
     */
    public Rectangle getContentArea();

    /**
     * ファイルリンク情報を返す。
     * @return ファイルリンク情報
     */
    public Object getFileLinkInfo();
}
