/*
 * An opaque handle compared by identity; the package-private constructor lets only this package
 * create tags.
 */
package com.ixtalio.networking.retrofit_support;

public final class RequestTag {

    RequestTag() {}

}
