package com.obmelio.ru.musicplayer.app;

/**
 * Backキーに対応しているコンポーネントが実装すべきインターフェース.
 */
public interface ISupportedBackKey {
    /**
     * Backキーが押された.
     * <p>
     * このメソッドが true を返した場合は、後続するフレームワークの処理を実行してはいけない。
     * このメソッドが false を返した場合は、後続するフレームワークの処理を実行しなければならない。
     * </p>
     * @return Backキーを処理した場合は true を返す。
     * 　　　　Backキーを処理しなかった場合は false を返す。
     */
    boolean onBackPressed();
}
