/*
 * Declares the Asset record for Info, whose ASSET_INFO_BITSET column packs SWF file traits into
 * one long. AssetInfoType gives each trait a start bit and a width; getAssetInfo masks and shifts
 * a field out, and setAssetInfo writes it one bit at a time. toSwfFileInfo and applySwfFileInfo
 * convert between the packed long and SwfFileParser.SWFFileInfo using only those two helpers.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SwfFileParser;

import java.util.List;

import org.apache.log4j.Logger;

public class Asset
    extends Info {
  private static final Logger logger = Logger.getLogger(Asset.class);
  private static final Info.Fields fields = new Info.Fields("PPS_ASSETS");

  @Override
  protected Info.Fields getFields() { return fields; }

  /**
   * Equals the mask of PPT_PATCHED, which sits alone at bit 0.
   */
  public static final long ASSET_INFO_PPT_PATCHED = 1;

  public static final String ID = fields.primaryKey("asset-id");
  public static final String PHYSICAL_PATH = fields.addString("physical-path", 0, 254);
  public static final String BYTE_COUNT = fields.addLong("byte-count");
  public static final String BYTE_COUNT_COMPRESSED = fields.addLong("byte-count-compressed");
  public static final String FILE_COUNT = fields.addLong("file-count");
  public static final String ASSET_INFO_BITSET = fields.addLong("asset-info-bitset");
  public static final String DATE_CREATE = fields.addCreated();
  public static final String DATE_END = fields.addDate("date-end");

  public static final String DEFAULT_USER_FORM_ASSET_ID_FIELD = fields.addLong("default-user-form-sco-id");

  public static final Info.Enum ENUM_USER_FORM = fields.addEnum(DEFAULT_USER_FORM_ASSET_ID_FIELD);
  public static final String DEFAULT_USER_FORM_ASSET_ID = ENUM_USER_FORM.add(-400000, "default-user-form-asset-id");

  public static final String NO_VERSION = "-V";

  static {
    // Static initializers run in textual order, so the entry for DEFAULT_USER_FORM_ASSET_ID_FIELD
    // already exists when this lookup runs.
    fields.fields.get(DEFAULT_USER_FORM_ASSET_ID_FIELD).special = 6;
  }

  // Bit fields packed into the asset info bitset: start bit and width of each.
  public static enum AssetInfoType {
    PPT_PATCHED(0, 1),
    AS3(1, 1),
    CAPTIVATE(2, 1),
    FLASH_PAPER(3, 1),
    /**
     * SWF_VERSION spans bits 4 to 8, so versions 0 to 31 fit; every field must end below bit 31
     * because both helpers build their masks with int shifts.
     */
    SWF_VERSION(4, 5);

    int bitIndex;
    int numBits;

    AssetInfoType(int bitIndex, int numBits) {
      this.bitIndex = bitIndex;
      this.numBits = numBits;
    }
  }

  //Object constructor for inserting values into the DB
  public Asset() {}

  //Object constructor for getting values from the DB
  public Asset(Row row) {
    super(row);
  }

  //Object constructor for getting a specific Id
  public Asset(Id id) throws StatusException {
    set(ID, id);
  }

  @Override
  protected void validate(Context ctx, List<StatusException> es)
      throws StatusException.Invalid {
  }


  public static long getAssetInfo(AssetInfoType assetInfoType, long assetMetadata) {
    int bitIndex = assetInfoType.bitIndex;
    int numBits = assetInfoType.numBits;
    // For SWF_VERSION the mask is (32 - 1) << 4 = 496, so a metadata value of 165 yields (165 &
    // 496) >>> 4 = 10.
    long pastMask = ((1 << numBits) - 1) << bitIndex;
    return (assetMetadata & pastMask) >>> bitIndex;
  }

  public static long setAssetInfo(AssetInfoType assetInfoType, long assetMetadata, int value) {
    int bitIndex = assetInfoType.bitIndex;
    int numBits = assetInfoType.numBits;

    // Copies only the low numBits of value, lowest bit first, and leaves every other bit of
    // assetMetadata unchanged; storing 33 in SWF_VERSION keeps just 1.
    for (int i = 0; i < numBits; i++) {
      int bitVal = value & 1;
      if (bitVal == 0) {
        assetMetadata &= (~(1 << (bitIndex + i)));
      } else {
        assetMetadata |= (1 << (bitIndex + i));
      }
      value >>>= 1;
    }

    return assetMetadata;
  }

  public static SwfFileParser.SWFFileInfo toSwfFileInfo(long assetInfo) {
    int swfVersion = (int) getAssetInfo(Asset.AssetInfoType.SWF_VERSION, assetInfo);
    boolean as3 = (getAssetInfo(Asset.AssetInfoType.AS3, assetInfo) == 1L);
    boolean captivate = (getAssetInfo(Asset.AssetInfoType.CAPTIVATE, assetInfo) == 1L);
    boolean flashPaper = (getAssetInfo(Asset.AssetInfoType.FLASH_PAPER, assetInfo) == 1L);

    return new SwfFileParser.SWFFileInfo(as3, captivate, flashPaper, swfVersion);
  }

  public static long applySwfFileInfo(SwfFileParser.SWFFileInfo swfFileInfo, long assetInfo) {
    // PPT_PATCHED is not touched, so applying SWF info keeps the existing patch flag.
    assetInfo = setAssetInfo(Asset.AssetInfoType.AS3, assetInfo, swfFileInfo.isAs3() ? 1 : 0);
    assetInfo = setAssetInfo(Asset.AssetInfoType.FLASH_PAPER, assetInfo, swfFileInfo.isFlashPaper() ? 1 : 0);
    assetInfo = setAssetInfo(Asset.AssetInfoType.CAPTIVATE, assetInfo, swfFileInfo.isCaptivate() ? 1 : 0);
    assetInfo = setAssetInfo(Asset.AssetInfoType.SWF_VERSION, assetInfo, swfFileInfo.getVersion());
    return assetInfo;
  }
}
