package com.garteto.obmelio.api;

/**
 * 文字列などのリソース定義クラス<br>
 * 
 */
public final class R {

	private R() {
		
	}

	/**
	 * 各文字列リソースID
	 * 
	 */
	public static final class string {
		private string() {
			
		}

		/**
		 * アプリ名
		 */
		public static final int app_name = 0x7f0f02b3;

	}

}
