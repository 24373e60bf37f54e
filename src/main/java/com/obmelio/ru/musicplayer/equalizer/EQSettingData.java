/*
 * Mutable record holding every stored field of one equalizer preset. Each field starts null,
 * meaning absent, and EQSetting supplies defaults when reading. points holds [frequency, gain]
 * pairs, and EQSetting keeps numPoints equal to its size.
 */
package com.obmelio.ru.musicplayer.equalizer;

import java.util.List;

/**
 * Equalizer設定値クラス
 */
public class EQSettingData
{
    public String       eqId            = null;
    public String       presetName      = null;
    public Integer      numPoints       = null;
    public List<List<Float>> points     = null;
    /**
     * Held as text; EQSetting parses it with Float.parseFloat and saves "0" in place of an empty
     * string.
     */
    public String       offsetGain      = null;
    public String       filePath        = null;
    public Integer      eqType          = null;
    public String       author          = null;
    public String       category        = null;
    public String       comment         = null;
    public String       directoryPath   = null;
    public Boolean      htmlEn          = null;
    public Boolean      htmlJa          = null;
    public Boolean      htmlZhHans      = null;
    public Boolean      htmlZhHant      = null;
    public Boolean      htmlDe          = null;
    public Boolean      htmlFr          = null;
    public Integer      displayNo       = null;
    public Boolean      selected        = null;
}
