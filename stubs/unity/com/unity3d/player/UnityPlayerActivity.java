// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (Unity's classes.jar is not available here).
// A plain Activity that creates the UnityPlayer view in onCreate, as Unity's activity does; no engine runs.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
