/*
 * Hands React Native the app's package list; every read of packages builds a new list with new
 * instances of both packages.
 */
package com.facebook.react

import android.app.Application

import com.facebook.react.shell.MainReactPackage

import online.dalvara.mobile.XrayTunnelPackage

/** The packages that React Native's autolinking would list: its core package and the app's own. */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage(), XrayTunnelPackage())
}
