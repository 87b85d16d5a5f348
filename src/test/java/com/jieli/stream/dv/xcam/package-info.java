/** Real drawing and image decoding, so that tests can tell covers apart and the start can take a picture. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.jieli.stream.dv.xcam;

import org.robolectric.annotation.GraphicsMode;
