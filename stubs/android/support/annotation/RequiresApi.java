// Stand-in for the Android support library's annotation (not served here).
package android.support.annotation;

public @interface RequiresApi {
    /**
     * Unlike the library, api has no default and there is no value element.
     */
    int api();
}
