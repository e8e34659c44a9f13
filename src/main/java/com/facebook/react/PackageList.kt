/*
 * Gives React Native the packages to load; each read of packages builds a new list with a new
 * MainReactPackage, so what a caller adds to one list never reaches the next.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * The packages of the React Native libraries that the app links. React Native's Gradle plugin
 * generates this class; this build has no Gradle, so it is written here. The app links no library
 * beyond React Native's own, so the list holds just its MainReactPackage.
 */
class PackageList(private val application: Application) {

  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
