/*
 * Receives a profile install's result code and any accompanying error.
 */
package profile

import java.io.Serializable

interface InstallResultListener {
    fun onProfileInstallResult(resultCode: Int, throwable: Serializable?)
}
