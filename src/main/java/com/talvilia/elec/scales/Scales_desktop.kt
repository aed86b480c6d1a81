/*
 * Desktop actual versions of openScale and closeScale; both bodies are empty.
 */
package com.talvilia.elec.scales

actual fun openScale(scaleBrand: String) {
}
actual fun closeScale(scaleBrand: String) {

}
