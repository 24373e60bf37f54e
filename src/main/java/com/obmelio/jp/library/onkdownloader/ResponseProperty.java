package com.obmelio.jp.library.onkdownloader;

/**
 * レスポンスデータ（認証、ダウンロード情報、PurchaseData, TrackData）の
 * 値を取得する際のプロパティキー。
 */
public class ResponseProperty
{
	/** (String)AuthResult State */
	public final static int	AuthResState = 0;
	/** (String)AuthResult Message */
	public final static int	AuthResMessage = 1;
	/** (String)AuthResult User Name */
	public final static int	AuthResUserName = 2;
	/** (int)AuthResult Wait */
	public final static int AuthResWait = 3;
	/** (String)AuthResult Version */
	public final static int AuthResVersion = 4;

	/** (String)GetDlInfoResult State */
	public final static int	GetDlInfoResState = 0;
	/** (String)GetDlInfoResult FileSaveFolder1 */
	public final static int	GetDlInfoResFileSaveFolder1 = 1;
	/** (String)GetDlInfoResult FileSaveFolder2 */
	public final static int	GetDlInfoResFileSaveFolder2 = 2;
	/** (String)GetDlInfoResult SaveFileName */
	public final static int	GetDlInfoResSaveFileName = 3;
	/** (String)GetDlInfoResult DownloadURL  */
	public final static int	GetDlInfoResDownloadURL = 4;

	/**	(String)PurchaseData: OrderID */
	public final static int	PurchaseDataOrderID = 0;
	/**	(String)PurchaseData: DateOfPurchase */
	public final static int	PurchaseDataDateOfPurchase = 1;
	/**	(int)PurchaseData: ItemCount */
	public final static int	PurchaseDataItemCount = 2;
		
	/**	(String)TrackData: ItemType */
	public final static int	TrackDataItemType = 0;
	/**	(String)TrackData: ItemCode */
	public final static int	TrackDataItemCode = 1;
	/**	(String)TrackData: Extension */
	public final static int	TrackDataExtension = 2;
	/**	(String)TrackData: AlbumID */
	public final static int	TrackDataAlbumID = 3;
	/**	(int)TrackData: TrackNo */
	public final static int	TrackDataTrackNo = 4;
	/**	(int)TrackData: FileTypeCode */
	public final static int	TrackDataFileTypeCode = 5;
	/**	(String)TrackData: FileTypeName */
	public final static int	TrackDataFileTypeName = 6;
	/**	(String)TrackData: Artist */
	public final static int	TrackDataArtist = 7;
	/**	(String)TrackData: AlbumTitle */
	public final static int	TrackDataAlbumTitle = 8;
	/**	(String)TrackData: TrackTitle */
	public final static int	TrackDataTrackTitle = 9;
	/**	(String)TrackData: Description */
	public final static int	TrackDataDescription = 10;
	/**	(String)TrackData: Duration */
	public final static int	TrackDataDuration = 11;
	/**	(String)TrackData: FileSize */
	public final static int	TrackDataFileSize = 12;
	/**	(String)TrackData: BigImageURL */
	public final static int	TrackDataBigImageURL = 13;
	/**	(String)TrackData: SmallImageURL */
	public final static int	TrackDataSmallImageURL = 14;
	/**	(String)TrackData: FileSaveFolder1 */
	public final static int	TrackDataFileSaveFolder1 = 15;
	/**	(String)TrackData: FileSaveFolder2 */
	public final static int	TrackDataFileSaveFolder2 = 16;
	/**	(String)TrackData: SaveFileName */
	public final static int	TrackDataSaveFileName = 17;

}
