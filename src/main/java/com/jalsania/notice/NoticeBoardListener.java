/*
 * Two callbacks: one for the board list reply, one for a game link string.
 */
package com.jalsania.notice;

/**
 * Board replies for a listener set in place of Unity. The entity is null when the request failed.
 */
public interface NoticeBoardListener {
    void onRequestResult(NoticeBoardEntity data);

    void onGameLink(String data);
}
