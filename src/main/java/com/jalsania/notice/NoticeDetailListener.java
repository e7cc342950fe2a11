/*
 * Callbacks whose argument types match the v6 list and detail replies of NoticeBoardService; each
 * receives the whole reply envelope.
 */
package com.jalsania.notice;

import java.util.HashMap;
import java.util.List;

/**
 * Content-type and detail replies for a listener set in place of Unity. The data is null when the
 * request failed.
 */
public interface NoticeDetailListener {
    void onNoticeInfoResult(PopUpNetResultV6<HashMap<String, List<NoticeBoardItemV6>>> data);

    void onNoticeDetailResult(PopUpNetResultV6<NoticeBoardDetail> data);
}
