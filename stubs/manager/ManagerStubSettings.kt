// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for what the settings screen calls.
package stubs.manager

internal fun ManagerStub.installSettings() {
}
