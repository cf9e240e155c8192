/*
 * Fixed latitude and longitude exposed as shared static boxed Double constants.
 */
package com.syrelio.aist.app_pack;

public class DefaultLocation {

    public static final Double latitude = 50.22993;
    public static final Double longitude = 136.90217;

}
