/** Every test draws for real. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package jp.gr.java_conf.asatech.android.extraordinarysudokufree;

import org.robolectric.annotation.GraphicsMode;
