/*
 * Registers a Glide app module using the default configuration.
 */
package ir.ac.zaldato.bookreader.tools;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
