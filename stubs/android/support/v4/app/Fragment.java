// Stand-in for the Android support library's Fragment (not served here): the platform's Fragment.
package android.support.v4.app;

/**
 * Unlike the library's Fragment, this one is the platform Fragment.
 */
public class Fragment extends android.app.Fragment {
}
