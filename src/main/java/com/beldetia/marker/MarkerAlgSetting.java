/*
 * Turns a marker-card JSON file from app assets into plain structures and loads the calibration
 * file that the JSON names. setParam dispatches on an op code, and the card-setting ops go through
 * setConfig. setConfig reads the JSON asset, fills a CardDefine through parseConfig as either a
 * single card or a group of sub-markers, and then reads the calibration asset. It returns 0 for a
 * single card, the group ID for a group, or -1 on any failure. The nested types hold fixed-size
 * marker ID and size arrays, whose used length is num_valid_markers.
 */
package com.beldetia.marker;

import android.content.Context;

import com.beldetia.io.FileUtility;
import com.beldetia.os.LogCatHelper;
import com.beldetia.sdk.XDeviceConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可读取 Assets 路径下的 JSON 配置文件并转为字节流及结构体。
 */
public class MarkerAlgSetting {
    /**
     * Capacity of CardSingle's marker arrays; a JSON array with more entries overruns it in
     * parseConfig.
     */
    public static final int NUM_MARKERS_ALL = 31;
    public static final int NUM_RETURN_IDS = 50;
    /**
     * Capacity of CardGroup's marker arrays.
     */
    public static final int MAX_NUM_SUB_MARKERS_IN_GROUP = 20;
    private static final String TAG = MarkerAlgSetting.class.getSimpleName();

    public static class CardSingle {
        public String calibFile;
        public int calibFileSize;
        public byte[] calibFilePtr;
        public int[] markers = new int[NUM_MARKERS_ALL];
        public double[] markersSize = new double[NUM_MARKERS_ALL];
        public int num_valid_markers;

        /**
         * num_valid_markers is 0 when the loops run, so neither loop executes and both arrays keep
         * Java's default zeros.
         */
        public CardSingle() {
            num_valid_markers = 0;

            for (int i = 0; i < num_valid_markers; ++i) {
                markers[i] = -1;
            }

            for (int i = 0; i < num_valid_markers; ++i) {
                markersSize[i] = -1;
            }
        }

        @Override
        public String toString() {
            StringBuilder info = new StringBuilder();
            int i;
            info.append(String.format("{Card Single:"));
            info.append("calibFile=" + calibFile + ",markers=["
            );
            // Only the first num_valid_markers entries are printed; that count comes from the
            // Markers array, so size entries beyond it are not shown.
            for (i = 0; i < num_valid_markers; ++i) {
                info.append(String.format("%d,", markers[i]));
            }

            info.append("], markersSize=[");
            for (i = 0; i < num_valid_markers; ++i) {
                info.append(String.format("%f,", markersSize[i]));
            }

            info.append("]}");

            return info.toString();
        }
    }

    public static class CardGroup {
        public String calibFile;
        public int calibFileSize;
        public byte[] calibFilePtr;
        /**
         * Copied as text from the JSON "ModeType" key; nothing here checks its value.
         */
        public String modeType;
        public int groupID;
        public int[] markers = new int[MAX_NUM_SUB_MARKERS_IN_GROUP];
        public double[] markersSize = new double
                [MAX_NUM_SUB_MARKERS_IN_GROUP];
        public int num_valid_markers;

        public CardGroup() {
            num_valid_markers = 0;
        }

        @Override
        public String toString() {
            StringBuilder info = new StringBuilder();
            int i;
            info.append(String.format(
                    "{Card Group cabliFile: %s Type :%s,groupID=%d,markers=[",
                    calibFile, modeType, groupID));
            for (i = 0; i < num_valid_markers; ++i) {
                info.append(String.format("%d,", markers[i]));
            }

            info.append("], markersSize=[");
            for (i = 0; i < num_valid_markers; ++i) {
                info.append(String.format("%f,", markersSize[i]));
            }

            info.append("]}\n");

            return info.toString();
        }
    }

    /**
     * Holds the raw bytes of a camera calibration asset and their length.
     */
    public static class CameraParam {
        public byte[] calibFilePtr;
        public int calibFileSize;
    }


    /**
     * is_single decides which of the two preallocated cards toString prints and which one
     * setConfig reads after parsing.
     */
    public static class CardDefine {
        public Boolean is_single = false;
        public CardSingle card_single = new CardSingle();
        public CardGroup card_group = new CardGroup();

        @Override
        public String toString() {
            StringBuilder info = new StringBuilder();
            info.append("CardDefine is_single=" + is_single + "\n");
            if (is_single) {
                info.append(card_single);
            } else {
                info.append(card_group);
            }
            return info.toString();
        }
    }

    /**
     * 解析 JSON 文本返回结构体传输参数
     *
     * @param info JSON 文本字节
     * @param card 待填充的结构体
     * @return 是否成功转换参数
     */
    public static boolean parseConfig(byte[] info, CardDefine card) {
        // Both JSON keys being present selects CARD_SINGLE, since it is checked first.
        try {
            // Decodes with the platform default charset.
            String config = new String(info);
            JSONObject cards = new JSONObject(config);
            if (cards.has("CARD_SINGLE")) {
                final JSONObject CARD_SINGLE_obj = cards
                        .getJSONObject("CARD_SINGLE");
                card.is_single = true;
                card.card_single.calibFile = CARD_SINGLE_obj
                        .getString("CalibFile");

                final JSONArray markers = CARD_SINGLE_obj
                        .getJSONArray("Markers");
                // Marker IDs are written from index 0 and counted; for Markers [3, 7]
                // num_valid_markers rises by 2, and it keeps counting from any earlier value if
                // the same card is parsed again.
                for (int j = 0; j < markers.length(); ++j) {
                    card.card_single.markers[j] = markers.getInt(j);
                    card.card_single.num_valid_markers++;
                }

                final JSONArray markersSize = CARD_SINGLE_obj
                        .getJSONArray("MarkersSize");
                // Sizes are stored without being counted, so a MarkersSize array shorter than
                // Markers leaves the rest at their earlier values.
                for (int j = 0; j < markersSize.length(); ++j) {
                    card.card_single.markersSize[j] = markersSize.getDouble(j);
                }
            } else if (cards.has("CARD_GROUP")) {
                card.is_single = false;
                final JSONObject CARD_GROUP_obj = cards
                        .getJSONObject("CARD_GROUP");
                if (CARD_GROUP_obj == null) {
                    return false;
                }
                card.card_group.calibFile = CARD_GROUP_obj
                        .getString("CalibFile");
                // A missing key throws JSONException and parseConfig returns false, but fields set
                // before that point stay filled in.
                card.card_group.groupID = CARD_GROUP_obj
                        .getInt("GroupID");
                card.card_group.modeType = CARD_GROUP_obj.getString("ModeType");
                JSONArray markers = CARD_GROUP_obj.getJSONArray("Markers");
                for (int j = 0; j < markers.length(); ++j) {
                    card.card_group.markers[j] = markers.getInt(j);
                    card.card_group.num_valid_markers++;
                }
                final JSONArray markersSize = CARD_GROUP_obj
                        .getJSONArray("MarkersSize");
                for (int j = 0; j < markersSize.length(); ++j) {
                    card.card_group.markersSize[j] = markersSize
                            .getDouble(j);
                }
            } else {
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 读取 JSON 文件并返回信号
     *
     * @param context  上下文
     * @param filename 文件名
     * @return 信号
     */
    public static int setConfig(Context context, String filename) {
        byte[] buff = null;
        int result = -1;
        // A missing or unreadable asset returns -1 before any parsing.
        buff = FileUtility.getFileFromAsset(context, filename);
        if (buff == null) {
            return -1;
        }
        CardDefine card_param = new CardDefine();
        if (!parseConfig(buff, card_param)) {
            return -1;
        }

        // The calibration file path comes from the parsed JSON and is loaded from assets as well;
        // if it can't be read, the whole call fails with -1.
        if (card_param.is_single) {
            card_param.card_single.calibFilePtr = FileUtility
                    .getFileFromAsset(context,
                            card_param.card_single.calibFile);
            if (card_param.card_single.calibFilePtr == null) {
                LogCatHelper.LOGE(TAG,
                        "load card single clibra file  fail");
                return -1;
            } else {
                card_param.card_single.calibFileSize = card_param.card_single.calibFilePtr.length;
                result = 0;
            }
        } else {
            card_param.card_group.calibFilePtr = FileUtility
                    .getFileFromAsset(context,
                            card_param.card_group.calibFile);
            if (card_param.card_group.calibFilePtr == null) {
                LogCatHelper.LOGE(TAG,
                        "load card group clibra file  fail");
                return -1;
            }
            card_param.card_group.calibFileSize = card_param.card_group.calibFilePtr.length;
            // A group returns its GroupID, so a negative GroupID looks like failure to setParam,
            // which treats any result below 0 as an error.
            result = card_param.card_group.groupID;
        }
        return result;
    }

    /**
     * MarkerCardSetting and MarkerGroupSetting load a config and CameraParams reads the camera
     * file; these return -1 when a file can't be read. POS_SMOOTH and unknown ops return 0.
     */
    public static int setParam(Context context, int op, String filename,
                               int groupIds) {
        switch (op) {
            // The camera calibration bytes are read into a local CameraParam, and the call returns
            // 0 once they load.
            case XDeviceConstants.CameraParams:
                final CameraParam cameraParam = new CameraParam();
                cameraParam.calibFilePtr =
                        FileUtility.getFileFromAsset(context, filename);
                if (cameraParam.calibFilePtr == null) {
                    return -1;
                }
                cameraParam.calibFileSize = cameraParam.calibFilePtr.length;
                break;
            case XDeviceConstants.POS_SMOOTH:
                break;
            case XDeviceConstants.MarkerCardSetting:
            case XDeviceConstants.MarkerGroupSetting:
                // Returns setConfig's value unchanged: 0 for a single card, the group ID for a
                // group, or -1 after logging.
                int ret = setConfig(context, filename);
                if (ret < 0) {
                    LogCatHelper
                            .LOGE(TAG, "set " + filename + " fail");
                }
                return ret;
            default:
                return 0;
        }
        return 0;
    }
}
