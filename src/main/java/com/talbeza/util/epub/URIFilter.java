package com.talbeza.util.epub;

import java.net.URI;

/**
 * URIのフィルターです。
 */
interface URIFilter
{
    /**
     * URIのフィルターです。
     *
     * @param uriSpec  変換前URIスペック
     * @return         変換後URI（URIを出力しない場合nullを返す）
     */
    URI filter(String uriSpec);
}
