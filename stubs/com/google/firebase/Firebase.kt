// Stand-in for the Firebase SDK's entry point: it only needs to exist, as TorroRiaService looks
// for this class by name before it uses Firebase Analytics.
package com.google.firebase

object Firebase
