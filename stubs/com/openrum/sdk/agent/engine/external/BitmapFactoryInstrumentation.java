// Stand-in for the OpenRUM APM agent's BitmapFactory hooks (com.openrum.sdk.agent.engine.external): each call goes straight to BitmapFactory.
package com.openrum.sdk.agent.engine.external;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapFactoryInstrumentation {
    public static Bitmap decodeFile(String pathName) {
        return BitmapFactory.decodeFile(pathName);
    }

    public static Bitmap decodeStream(InputStream is) {
        return BitmapFactory.decodeStream(is);
    }
}
