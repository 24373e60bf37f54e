package com.obmelio.jp.library.onkdownloader.v3;

/**
 * Result codes run from -10000 to -10006, and 0 means OK. Property keys restart at 0 for each
 * record type, so the same number names different fields in different types. A key must go only to
 * the getter of the type it names, and the bracketed type selects getInt, getString or getBoolean.
 * GoodsType and TrackType constants are field values, not keys.
 */
public class DownloaderConstants
{
	/** 処理結果 -> データエラー */
	public static final int ResCodeDataError = -10004;

	/** 処理結果 -> 認証エラー */
	public static final int ResCodeCannotAuth = -10000;

	/** 処理結果 -> ダウンロード不可 */
	public static final int ResCodeCannotDownload = -10001;

	/** 処理結果 -> データなし */
	public static final int ResCodeDataNotFound = -10002;

	/** 処理結果 -> パラメータエラー */
	public static final int ResCodeParameterError = -10003;

	/** 処理結果 -> ダウンロードURL生成不可 */
	public static final int ResCodeCannotCreateDownloadUrl = -10005;

	/** 処理結果 -> メンテナンス中 */
	public static final int ResCodeMaintenance = -10006;

	/** 処理結果 -> OK */
	public static final int ResCodeOK					= 0;

	
	/** AuthResponse: (String)authentication result code */
	public static final int	AuthResCode	= 0;
	/** AuthResponse: (String)authentication result message */
	public static final int	AuthResMessage	= 1;
	/** AuthResponse: (String)authenticated user name */
	public static final int	AuthUserName	= 2;

	
	/** GetDlInfoResponse: (String)get downloadinfo result code */
	public static final int	GetDlInfoResCode	= 0;
	/** GetDlInfoResponse: (String)get downloadinfo result message */
	public static final int	GetDlInfoResMessage	= 1;
	/** GetDlInfoResponse: (int)orderID */
	public static final int	GetDlInfoResReqOrderID	= 2;
	/** GetDlInfoResponse: (String)requested item number */
	public static final int	GetDlInfoResReqItemNo	= 3;
	/** GetDlInfoResponse: (String)Save Folder 1 */
	public static final int	GetDlInfoResSaveFolder1	= 4;
	/** GetDlInfoResponse: (String)Save Folder 2 */
	public static final int	GetDlInfoResSaveFolder2	= 5;
	/** GetDlInfoResponse: (String)Save File Name */
	public static final int	GetDlInfoResSaveFileName	= 6;
	/** GetDlInfoResponse: (String)Download Url */
	public static final int	GetDlInfoResDownloadUrl	= 7;

		
	/** GetOrderInfoResponse: (String)get orderinfo result code */
	public static final int	GetOrderInfoResCode	= 0;
	/** GetOrderInfoResponse: (String)get orderinfo result message */
	public static final int	GetOrderInfoResMessage	= 1;
	/** GetOrderInfoResponse: (int)orderID */
	public static final int	GetOrderInfoResReqOrderID	= 2;

	/** OrderData: (int)OrderID */
	public static final int	OrderDataOrderID	= 0;
	/** OrderData: (String)album purchase date */
	public static final int	OrderDataPurchaseDate	= 1;
	/** OrderData: (int) number of tracks included in the album */
	public static final int	OrderDataCanDownloadContentNum	= 2;

	
	/** GetOrderListResponse: (String)downloadinfo result code */
	public static final int	GetOrderListResCode	= 0;
	/** GetOrderListResponse: (String)downloadinfo result message */
	public static final int	GetOrderListResMessage	= 1;

	
	/** GoodsData: (int)GoodsNo */
	public static final int	GoodsDataGoodsNo	= 0;
	/** GoodsData: (String)GoodsID */
	public static final int	GoodsDataGoodsID	= 1;
	/** GoodsData: (String)GoodsExt */
	public static final int	GoodsDataGoodsExt	= 2;
	/** GoodsData: (String)GoodsType  */
	public static final int	GoodsDataGoodsType	= 3;
	/** GoodsData: (int)AlbumID */
	public static final int	GoodsDataAlbumID	= 4;
	/** GoodsData: (int)TrackNo */
	public static final int	GoodsDataTrackNo	= 5;
	/** GoodsData: (int)FileTypeCode */
	public static final int	GoodsDataFiletypeCd	= 6;
	/** GoodsData: (String)FileTypeName */
	public static final int	GoodsDataFiletypeName	= 7;
	/** GoodsData: (String)AlbumTitle */
	public static final int	GoodsDataAlbumTitle	= 8;
	/** GoodsData: (String)TrackTitle */
	public static final int	GoodsDataTrackTitle	= 9;
	/** GoodsData: (String)AlbumArtist */
	public static final int	GoodsDataAlbumArtist	= 10;
	/** GoodsData: (String)LabelName */
	public static final int	GoodsDataLabelName	= 11;
	/** GoodsData: (String)ReleaseDate */
	public static final int	GoodsDataReleaseDate	= 12;
	/** GoodsData: (String)P-Line */
	public static final int	GoodsDataPLine	= 13;
	/** GoodsData: (String)C-Line */
	public static final int	GoodsDataCLine	= 14;
	/** GoodsData: (int)track length */
	public static final int	GoodsDataTrackLength	= 15;
	/** GoodsData: (int)filesize of album/track */
	public static final int	GoodsDataFilesize	= 16;
	/** GoodsData: (String)CoverArt Image URL */
	public static final int	GoodsDataCoverArtUrl	= 17;
	/** GoodsData: (int)remaining filesize to download */
	public static final int	GoodsDataRemainingFileSize	= 18;

	/** GoodsData GoodsType: Album */
	public static final int	GoodsTypeAlbum	= 0;
	/** GoodsData GoodsType: Track */
	public static final int	GoodsTypeTrack	= 1;
		
	/** TrackData: (int)OrderID */
	public static final int	TrackDataOrderID	= 0;
	/** TrackData: (String)ItemNo */
	public static final int	TrackDataItemNo	= 1;
	/** TrackData: (String)ItemID */
	public static final int	TrackDataItemID	= 2;
	/** TrackData: (String)ItemExt */
	public static final int	TrackDataItemExt	= 3;
	/** TrackData: (int)ItemType */
	public static final int	TrackDataItemType	= 4;
	/** TrackData: (String)AlbumID */
	public static final int TrackDataAlbumID = 5;
	/** TrackData: (int)TrackNo */
	public static final int	TrackDataTrackNo	= 6;
	/** TrackData: (int)FileTypeCode */
	public static final int	TrackDataFiletypeCd	= 7;
	/** TrackData: (String)FileTypeName */
	public static final int	TrackDataFiletypeName	= 8;
	/** TrackData: (String)Artist */
	public static final int	TrackDataAlbumArtist	= 9;
	/** TrackData: (String)AlbumTitle */
	public static final int	TrackDataAlbumTitle	= 10;
	/** TrackData: (String)TrackTitle */
	public static final int	TrackDataTrackTitle	= 11;
	/** TrackData: (String)Description */
	public static final int	TrackDataDescription	= 12;
	/** TrackData: (String)Duration */
	public static final int	TrackDataTrackLength	= 13;
	/** TrackData: (int)FileSize */
	public static final int	TrackDataFileSize	= 14;
	/** TrackData: (String)CoverArt Image URL */
	public static final int	TrackDataCoverArtUrl	= 15;
	/** TrackData: (String)FileSaveFolder1 */
	public static final int	TrackDataSaveFolder1	= 16;
	/** TrackData: (String)FileSaveFolder2 */
	public static final int	TrackDataSaveFolder2	= 17;
	/** TrackData: (String)SaveFileName */
	public static final int	TrackDataSaveFileName	= 18;
	/** TrackData: (int)download count */
	public static final int	TrackDataDlCount	= 19;
	/** TrackData: (int)download limit */
	public static final int	TrackDataDlLimit	= 20;
	/** TrackData: (boolean)downloadable */
	public static final int	TrackDataDownloadable	= 21;
	/** TrackData: (int)remaining download count */
	public static final int	TrackDataRemainingDlCount	= 22;

	/** TrackData I-CategoryType: Primary */
	public static final int	TrackTypePrimary	= 0;
	/** TrackData I-CategoryType: Secondary */
	public static final int	TrackTypeSecondary	= 1;
}
