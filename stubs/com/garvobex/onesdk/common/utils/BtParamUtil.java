// Stand-in for the game SDK's parameter reader (com.garvobex.onesdk): the channel id from the meta-data "btChannelId".
package com.garvobex.onesdk.common.utils;

import android.content.Context;

public class BtParamUtil {
    public static final String CHANNEL_ID_KEY = "btChannelId";

    public static int getBtChannelId(Context context) {
        return ManifestUtil.getIntMetaData(context, CHANNEL_ID_KEY);
    }
}
