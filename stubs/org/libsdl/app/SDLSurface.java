// Stand-in for SDL's Java glue (SDLSurface): the surface SDL renders to. Nothing renders here.
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
