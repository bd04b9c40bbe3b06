/**
 * Every test class runs with native graphics, so all share one Robolectric sandbox and so one replacement server (the
 * upload site's port 443 can be held by one server only); the editor and screenshots need native graphics too.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.rentalio.umasou.app;

import org.robolectric.annotation.GraphicsMode;
