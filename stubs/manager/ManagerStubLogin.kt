// Part of the Manager stand-in (see ManagerStub.kt): the endpoints for users of an object and the device's user switch.
package stubs.manager

internal fun ManagerStub.installLogin() {
}
