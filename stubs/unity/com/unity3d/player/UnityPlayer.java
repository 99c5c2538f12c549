// Stand-in for Unity's com.unity3d.player.UnityPlayer (Unity's classes.jar is not available here).
// A plain View whose context is the activity that created it; it renders nothing.
package com.unity3d.player;

import android.content.Context;
import android.view.View;

public class UnityPlayer extends View {
    public UnityPlayer(Context context) {
        super(context);
    }
}
