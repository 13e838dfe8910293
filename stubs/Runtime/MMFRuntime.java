package Runtime;

import android.app.Activity;

/**
 * Stand-in for the game engine's runtime activity, which is not part of this project: a plain
 * Activity, so that the app's launcher activity Main can start.
 */
public class MMFRuntime extends Activity
{
}
