package com.talbeza.util.epub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * OCFコンテナを表すインターフェースです。
 * なお、インターフェース経由で取得したオブジェクトは、全てコピー不可能なものとして扱う必要があります。
 * つまり、オブジェクトの読み取り専用なメソッド呼び出しのみを行うようにし、
 * setメソッドなどオブジェクトの状態を書き換えるメソッド呼び出しを行ってはいけません。
 */
public interface OCFContainer extends Closeable
{
    /**
     * メインとなるEPUBパッケージへの参照を取得します。
     *
     * @return  メインとなるEPUBパッケージへの参照
     *          EPUBパッケージが格納されていない場合は {@code null}
     */
    EPUBPublication getEPUBPublication();

    /**
     * 指定したcontainer.xmlパスのEPUBパッケージへの参照を取得します。
     *
     * @param containerXmlPath  container.xmlのURIパスを指定します。
     * @return  EPUBパッケージへの参照
     *          containerXmlPathのコンテナ (== 第一引数) が存在しない場合 {@code null}
     */
    EPUBPublication getEPUBPublication(String containerXmlPath);

    /**
     * OCFコンテナに収められている全ての container.xml ファイルの IDを取得します。
     * （仕様上１つ以上存在する必要があります）
     *
     * 全てのコンテナに対して{@link #getEPUBPublication(String)}メソッドを呼ぶための
     * 第一引数の取得に使用します。
     * 例えば多言語対応のEPUBでは、このメソッドによって全言語のEPUBパッケージの取り出しに使います。
     *
     * @return  全てのIDを含む配列
     */
    String[] getIDList();

    /**
     * OCFコンテナに収められている全ての {@link EPUBPublication} を取得します。
     *
     * 本メソッドは、{@link #getIDList()}メソッドで取得した全てのIDで、
     * {@link #getEPUBPublication(String)}メソッドを実行した戻り値を配列に格納して返します。
     * 例えば多言語対応のEPUBでは、このメソッドによって全言語のEPUBパッケージの取り出しに使います。
     *
     * @return  全てのEPUBPublicationを含む配列
     */
    EPUBPublication[] getEPUBPublications();

    /**
     * 本OCFコンテナに含まれている容量情報が存在する場合、その容量情報を取得します。
     * 容量情報が存在しない場合もしくは取得に失敗した場合、-1を返します。
     *
     * @param openName   オープン名を表す文字列
     * @return  容量[B] を取得できた場合、contentのバイトサイズ <br>
     *          容量情報の取得に失敗した場合、-1
     * @exception  IOException  容量サイズの取得時に入力エラーが発生した場合
     */
    long getContentSize(String openName) throws IOException;

    /**
     * 本OCFコンテナから指定されたオープン名に対する入力ストリームを開きます。
     *
     * なお、本メソッドによる書き込み対象のオブジェクトは全てコピー不可能なものとして扱う必要があります。
     * つまり、オブジェクトの読み取り専用なメソッド呼び出しのみを行うようにし、
     * setメソッドなどオブジェクトの状態を書き換えるメソッド呼び出しを行ってはいけません。
     *
     * @param openName   オープン名を表す文字列
     * @return           指定されたコピー不可能なオブジェクトの入力ストリーム
     * @exception  IOException  入力ストリームをオープン時に入力エラーが発生した場合
     */
    InputStream openContent(String openName) throws IOException;
}
