// Stand-in for the push-messaging service's Application base, which is not rebuilt here:
// a plain Application.
package com.Daltalin.NancyAjram;

import android.app.Application;

public class AirBopApplication extends Application {
}
