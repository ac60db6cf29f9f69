/*
 * Static helpers that wrap platform constructors and one field write behind single calls. They are
 * all overloads of the one name m, told apart only by parameter types.
 */
package androidx.transition;

import android.media.AudioFocusRequest;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class CanvasUtils$$ExternalSyntheticApiModelOutline0 {
    public static AudioFocusRequest.Builder m(int durationHint) {
        return new AudioFocusRequest.Builder(durationHint);
    }

    public static MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Takes no arguments and does nothing.
     */
    public static void m() {
    }

    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Assigns the caller's array reference as is; a null editorInfo throws
        // NullPointerException.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
