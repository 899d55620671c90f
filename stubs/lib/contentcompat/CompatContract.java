package contentcompat;

import android.content.ClipData;
import android.view.ContentInfo;

/** A content item handed between views: its clip, flags, source, and the platform object. */
public interface CompatContract {
    ClipData getClip2();

    int getFlags2();

    int getSource2();

    ContentInfo getContentInfo();
}
