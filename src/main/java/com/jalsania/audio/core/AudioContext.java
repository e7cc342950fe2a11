/*
 * Static holder for one Service reference, null until something assigns it.
 */
package com.jalsania.audio.core;

import android.app.Service;

public class AudioContext {
    public static Service CurrentService;
}
