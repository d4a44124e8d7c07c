// Stand-in for the Google Cast SDK interface of this name, written for this app with only the
// members the app implements. CastContext instantiates the class named in the manifest meta-data
// com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME through its no-arg constructor.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
