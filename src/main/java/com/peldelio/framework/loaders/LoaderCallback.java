/*
 * Empty marker interface shared by the simple and parameterized loader callback types in this
 * package.
 */
package com.peldelio.framework.loaders;

interface LoaderCallback {

}
