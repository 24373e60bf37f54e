/*
 * Holds a key string shared by code that builds or reads Intent extras.
 */
package com.obmelio.ru.musicplayer.player;

public class PlayerConst {

	//IntentのExtra Data用のキー
	public static final String IS_LIST_SELECT = "isListSelect"; //リスト選択ボタンを押下状態として起動するか
}
